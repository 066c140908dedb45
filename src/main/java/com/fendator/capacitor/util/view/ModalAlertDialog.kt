package com.fendator.capacitor.util.view

import android.app.Activity
import android.app.AlertDialog
import android.view.View

/**
 * A full-screen dialog that shows one view until it is closed.
 */
class ModalAlertDialog {
    private var dialog: AlertDialog? = null

    fun open(view: View, activity: Activity) {
        // The black no-title full-screen theme makes the dialog cover the whole screen.
        dialog = AlertDialog.Builder(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            .setView(view)
            .show()
    }

    fun close() {
        dialog?.dismiss()
        // Clearing the reference makes a second close, or a close before open, do nothing.
        dialog = null
    }
}
