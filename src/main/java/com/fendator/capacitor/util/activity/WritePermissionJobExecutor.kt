/*
 * Runs a job only once writing to external storage is allowed, asking the user first when needed.
 * On API 29 and later no request is made and jobs run at once. Below that, the constructor
 * registers a permission launcher, and perform either runs the job directly or stores it and
 * launches the request. The stored job runs from the result callback only if the user grants it,
 * and a denial shows a toast.
 */
package com.fendator.capacitor.util.activity

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.fendator.capacitor.util.system.SystemCallUtils

class WritePermissionJobExecutor(val activity: AppCompatActivity) {
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null
    private var onWritePermissionGranted: (() -> Unit)? = null

    /**
     * AndroidX requires this registration before the activity reaches STARTED, so this object must
     * be built early, such as in onCreate.
     */
    init {
        if (!SystemCallUtils.isMinSdk29) {
            requestPermissionLauncher =
                activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                    if (isGranted) {
                        onWritePermissionGranted?.invoke()
                    } else {
                        activity.toast("Permission not granted.")
                    }
                }
        }

    }

    fun hasWritePermission(): Boolean {
        return when {
            SystemCallUtils.isMinSdk29 -> true
            ContextCompat.checkSelfPermission(
                activity,
                WRITE_PERMISSION
            ) == PackageManager.PERMISSION_GRANTED -> true

            else -> false
        }
    }

    fun perform(jobUnit: () -> Unit) {
        if (hasWritePermission()) {
            jobUnit()
            return
        }
        // Only one pending job is kept, so a second call before the result arrives replaces the
        // first.
        onWritePermissionGranted = jobUnit
        requestPermissionLauncher?.launch(WRITE_PERMISSION)
    }

    companion object {
        const val WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
}
