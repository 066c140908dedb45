/*
 * Starts the Capacitor bridge with the app's six plugins, then adjusts the WebView and the window.
 * The plugins are registered before super.onCreate because BridgeActivity builds the bridge from
 * the registered list there, and every later step needs that bridge or the created window. New
 * intents go on to the tabs plugin. The status bar height and the screen density are stored on
 * FendatorSystem, and a notification permission request is fired only when the permission is not
 * yet granted.
 */
package com.fendator.capacitor

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.plugin.biometrics.FendatorBiometrics
import com.fendator.capacitor.plugin.filePicker.FendatorFilePicker
import com.fendator.capacitor.plugin.parse.permission.Api33NotificationPermissionRequester
import com.fendator.capacitor.plugin.parse.permission.LegacyNotificationPermissionRequester
import com.fendator.capacitor.plugin.pdfViewer.FendatorPdfViewer
import com.fendator.capacitor.plugin.podcast.FendatorPodcast
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.fendator.capacitor.plugin.tabs.FendatorTabs
import com.fendator.capacitor.plugin.tabs.getTabsPlugin
import com.fendator.capacitor.util.system.SystemCallUtils
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(FendatorSystem::class.java)
        registerPlugin(FendatorTabs::class.java)
        registerPlugin(FendatorFilePicker::class.java)
        registerPlugin(FendatorPdfViewer::class.java)
        registerPlugin(FendatorBiometrics::class.java)
        registerPlugin(FendatorPodcast::class.java)
        super.onCreate(savedInstanceState)

        // This can only run after super.onCreate, because the bridge and its WebView do not exist
        // before that call.
        bridge.webView.webChromeClient = AppWebChromeClient(bridge)
        FendatorSystem.updateSecureFlag(this)
        recordStatusBarHeight()
        requestNotificationPermission()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        bridge?.getTabsPlugin()?.onNewIntent(intent)
    }

    /**
     * The status bar height is recorded in dp, the unit the web page lays out in.
     */
    private fun recordStatusBarHeight() {
        val density = resources.displayMetrics.density
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        FendatorSystem.screenDensity = density
        // getIdentifier returns 0 when the resource is missing, so null is stored then. Otherwise
        // the pixel height is divided by the density and truncated: for example, 72 px at density
        // 3.0 is recorded as 24.
        FendatorSystem.statusBarHeight = if (id > 0) (resources.getDimensionPixelSize(id) / density).toInt() else null
    }

    private fun requestNotificationPermission() {
        // From API 33 the requester is built on this activity. Below that, the legacy requester is
        // used, which takes no arguments.
        val requester = if (SystemCallUtils.isMinSdk33) {
            Api33NotificationPermissionRequester(this)
        } else {
            LegacyNotificationPermissionRequester()
        }
        if (!requester.isPermissionGranted()) {
            requester.firePermissionRequest()
        }
    }

    /**
     * Lets the web page draw behind the status bar.
     */
    fun setLayoutFullscreen() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
}
