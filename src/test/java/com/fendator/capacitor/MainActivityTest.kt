/*
 * Starts the host page once and checks the whole startup result: the activity reaches RESUMED, all
 * six listed plugins are registered on the bridge, the custom chrome client is installed, a
 * status-bar height is recorded and notifications are requested.
 */
package com.fendator.capacitor

import android.Manifest
import androidx.lifecycle.Lifecycle
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.host.WebPage
import com.fendator.capacitor.plugin.system.FendatorSystem
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersEveryPluginAndAsksForNotifications() {
        val page = WebPage.start()
        val activity = page.activity
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // The plugin name is also the assertion message, so a failure names the missing plugin.
        listOf("FendatorSystem", "FendatorTabs", "FendatorFilePicker", "FendatorPdfViewer", "FendatorBiometrics", "FendatorPodcast")
            .forEach { assertNotNull(it, page.bridge.getPlugin(it)) }
        assertTrue(shadowOf(page.bridge.webView).webChromeClient is AppWebChromeClient)
        assertNotNull(FendatorSystem.statusBarHeight)
        // single() fails if the last request asked for more than one permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
