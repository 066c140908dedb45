/*
 * Builds the sheet in code, with no layout resource, from a title and options that are stored
 * beforehand. setTitle and setOptions only store values, and onCreateView reads them once while it
 * builds the views. Values set after the sheet's views exist therefore do not change what is on
 * screen.
 */
package com.fendator.capacitor.plugin.filePicker.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet with a header and one row per option; picking a row dismisses the sheet and
 * reports its index, while dismissing it any other way reports a cancel.
 */
class OptionListBottomSheetDialogFragment : BottomSheetDialogFragment() {
    private var title: String = ""
    private var options: List<String> = emptyList()
    /**
     * These callbacks are no-ops by default, so a sheet shown without setOptions does nothing when
     * it is picked or cancelled.
     */
    private var onSelected: (Int) -> Unit = {}
    private var onCancelled: () -> Unit = {}

    fun setTitle(title: String) {
        this.title = title
    }

    fun setOptions(options: List<String>, onSelected: (Int) -> Unit, onCancelled: () -> Unit) {
        this.options = options
        this.onSelected = onSelected
        this.onCancelled = onCancelled
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // This is 16 dp converted to pixels: at density 2.0 it is 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = title
                setPadding(padding, padding, padding, padding)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            options.forEachIndexed { index, option ->
                addView(TextView(context).apply {
                    text = option
                    setPadding(padding, padding, padding, padding)
                    setOnClickListener {
                        // dismiss() does not go through onCancel, so a picked row reports only
                        // onSelected and never a cancel as well.
                        dismiss()
                        onSelected(index)
                    }
                })
            }
        }
    }

    /**
     * Runs only when the dialog is cancelled, not when dismiss() closes it.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelled()
    }
}
