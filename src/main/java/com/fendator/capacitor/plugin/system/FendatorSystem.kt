/*
 * Exposes native Android helpers to the web layer as a Capacitor plugin: dialing telephone URLs,
 * loosening or restoring a portrait lock, reporting the status bar height and blocking
 * screenshots. The orientation calls act only when `load` found the activity locked to portrait.
 * Dialing tries an ACTION_DIAL intent first and then a second intent, and reports success as a
 * boolean instead of rejecting. The screenshot choice is saved through a preference wrapper and
 * applied by `updateSecureFlag`, which also checks the biometrics state, so the secure flag
 * reflects both settings together.
 */
package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.biometrics.FendatorBiometrics
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import com.fendator.capacitor.util.androidx.PreferenceWrapper

@CapacitorPlugin(name = "FendatorSystem")
class FendatorSystem : Plugin() {
    /**
     * Set once in `load`; while false, `allowAnyOrientation` and `forcePortrait` resolve without
     * changing the orientation.
     */
    var isPortraitDevice = false

    override fun load() {
        super.load()
        // Any other requested orientation at load time, such as unspecified or sensor, leaves this
        // false.
        isPortraitDevice = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    @PluginMethod
    fun disableScrolling(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun openTelephoneUrl(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("Must provide a url to open")
            return
        }
        // Only the "tel:" scheme is accepted: "tel:555" passes, while an https URL is rejected
        // before any intent is built.
        if (!url.startsWith("tel:")) {
            call.reject("Must provide a telephone url")
            return
        }
        // "completed" is false only when both the dial intent and the fallback threw; the call is
        // resolved in either case.
        val completed = fireDialerIntent(url)
        val ret = JSObject()
        ret.put("completed", completed)
        call.resolve(ret)
    }

    fun fireDialerIntent(url: String): Boolean {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
        // Any exception from starting the dialer, such as no activity handling ACTION_DIAL, sends
        // control to the fallback.
        return try {
            fireIntentFromActivity(intent)
            true
        } catch (err: Exception) {
            fireFallbackIntent(url)
        }
    }

    fun fireFallbackIntent(url: String): Boolean {
        val intent = getLaunchIntentForPackage(url)
        // Exceptions from starting this intent become false instead of propagating to
        // `openTelephoneUrl`.
        return try {
            fireIntentFromActivity(intent)
            true
        } catch (err: Exception) {
            false
        }
    }

    fun fireIntentFromActivity(intent: Intent?) {
        activity.startActivity(intent)
    }

    fun getLaunchIntentForPackage(url: String): Intent? {
        val intent = activity.packageManager.getLaunchIntentForPackage(url)
        // The safe call attaches the url as data only when the package manager returned a launch
        // intent.
        intent?.data = Uri.parse(url)
        return intent
    }

    @PluginMethod
    fun allowAnyOrientation(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        call.resolve()
    }

    @PluginMethod
    fun forcePortrait(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        call.resolve()
    }

    @PluginMethod
    fun getStatusBarInfo(call: PluginCall) {
        // The cached companion value is resolved as is, so JavaScript can receive a null height;
        // fullscreen layout is requested only when a height is known.
        call.resolve(JSObject().put("height", statusBarHeight))
        if (statusBarHeight != null) {
            val mainActivity = bridge.activity as MainActivity
            // `setLayoutFullscreen` is posted to the UI thread.
            mainActivity.runOnUiThread { mainActivity.setLayoutFullscreen() }
        }
    }

    @PluginMethod
    fun setScreenshotsEnabled(call: PluginCall) {
        // A missing "enable" counts as false, so omitting it turns blocking on; the preference
        // stores the inverse, e.g. enable=true saves false.
        val enable = call.getBoolean(KEY_SCREENSHOT_ENABLED) ?: false
        val context = activity
        getPreferenceWrapper(context).putBool(PREF_DISABLE_SCREENSHOTS, !enable)
        // Reapplied at once so the window follows the new preference without a restart.
        updateSecureFlag(context)
        call.resolve()
    }

    companion object {
        const val KEY_SCREENSHOT_ENABLED = "enable"
        const val PREF_DISABLE_SCREENSHOTS = "PREF_DISABLE_SCREENSHOTS"

        var screenDensity: Float? = null
        /**
         * Shared by every plugin instance; `getStatusBarInfo` reads it and never assigns it.
         */
        var statusBarHeight: Int? = null

        fun getPreferenceWrapper(context: Context): PreferenceWrapper = DefaultSharedPreferenceWrapper(context)

        /**
         * FLAG_SECURE is added when either screenshots are disabled or biometrics are enabled, so
         * enabling screenshots has no effect while biometrics are on (disable=false,
         * biometrics=true adds the flag). Both values are read on the calling thread and only the
         * window change is posted to the UI thread.
         */
        fun updateSecureFlag(activity: AppCompatActivity) {
            val isDisableScreenshotsEnabled = getPreferenceWrapper(activity).getBool(PREF_DISABLE_SCREENSHOTS, false)
            val isBiometricsEnabled = FendatorBiometrics.biometricsEnabled(activity)
            activity.runOnUiThread {
                if (isDisableScreenshotsEnabled || isBiometricsEnabled) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
    }
}
