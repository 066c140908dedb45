/*
 * Checks and requests the POST_NOTIFICATIONS runtime permission through the host activity. The
 * result callback is empty, so firePermissionRequest shows the system prompt but reports nothing
 * back, and callers learn the outcome only by calling isPermissionGranted later.
 */
package com.fendator.capacitor.plugin.parse.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class Api33NotificationPermissionRequester(val activity: AppCompatActivity) :
    NotificationPermissionRequester {

    /**
     * Registered during construction because AndroidX requires registerForActivityResult before
     * the activity reaches STARTED; building this object later makes the call throw.
     */
    private val requestPermissionLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }

    override fun isPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity, Manifest.permission.POST_NOTIFICATIONS
        ) ==
              PackageManager.PERMISSION_GRANTED

    }

    override fun firePermissionRequest() {
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

}
