/*
 * Calls the system plugin through the bridge and checks its effects on the activity: dialing
 * telephone urls, orientation locks, the status bar height and layout, the FLAG_SECURE screenshot
 * rule that biometrics overrides, and the chrome client's full-screen video. call returns the
 * plugin's whole reply and error picks out its rejection message.
 */
package com.fendator.capacitor.plugin.system

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.host.WebPage
import com.fendator.capacitor.plugin.biometrics.FendatorBiometrics
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorSystemTest {
    private val page = WebPage.start()
    private val activity = page.activity

    private fun call(method: String, options: String = "{}") = page.call("FendatorSystem", method, JSONObject(options))

    private fun error(method: String, options: String = "{}") = call(method, options).getJSONObject("error").getString("message")

    /**
     * True while the window carries FLAG_SECURE, which blocks screenshots.
     */
    private val isSecure get() = activity.window.attributes.flags and FLAG_SECURE != 0

    @Test
    fun openTelephoneUrlDialsTheNumber() {
        val answer = call("openTelephoneUrl", """{"url":"tel:+4930123"}""")
        assertTrue(answer.getJSONObject("data").getBoolean("completed"))
        // The number opens in the dialer with ACTION_DIAL rather than being called directly.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals(Uri.parse("tel:+4930123"), intent.data)
    }

    @Test
    fun openTelephoneUrlRejectsMissingAndNonTelephoneUrls() {
        assertEquals("Must provide a url to open", error("openTelephoneUrl"))
        assertEquals("Must provide a telephone url", error("openTelephoneUrl", """{"url":"https://x"}"""))
    }

    @Test
    fun orientationChangesOnlyForAPortraitLockedActivity() {
        call("allowAnyOrientation")
        // The default activity is not portrait-locked, so allowAnyOrientation does not switch it
        // to SENSOR.
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)

        // The start lambda runs on the activity first, locking it to portrait.
        val portrait = WebPage.start { requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
        portrait.call("FendatorSystem", "allowAnyOrientation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, portrait.activity.requestedOrientation)
        portrait.call("FendatorSystem", "forcePortrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, portrait.activity.requestedOrientation)
    }

    @Test
    @Suppress("DEPRECATION")
    fun getStatusBarInfoAnswersTheMeasuredHeightThenGoesFullscreen() {
        val answer = call("getStatusBarInfo")
        // The answered height equals the static value recorded when the page started.
        assertEquals(FendatorSystem.statusBarHeight, answer.getJSONObject("data").getInt("height"))
        // After answering, the layout extends under the status bar.
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)
    }

    @Test
    fun screenshotsFollowThePreferenceUnlessBiometricsIsOn() {
        call("setScreenshotsEnabled", """{"enable":false}""")
        assertTrue(isSecure)
        call("setScreenshotsEnabled", """{"enable":true}""")
        assertFalse(isSecure)
        // The choice is stored as PREF_DISABLE_SCREENSHOTS, so enable true stores false.
        assertFalse(FendatorSystem.getPreferenceWrapper(activity).getBool(FendatorSystem.PREF_DISABLE_SCREENSHOTS, true))
        call("setScreenshotsEnabled")
        assertTrue("a missing value counts as false", isSecure)

        // With biometrics enabled, the window stays secure even when screenshots are enabled.
        page.call("FendatorBiometrics", "setBiometricsEnabled", JSONObject("""{"enable":true}"""))
        assertTrue(FendatorBiometrics.biometricsEnabled(activity))
        call("setScreenshotsEnabled", """{"enable":true}""")
        assertTrue(isSecure)
        // disableScrolling only has to report success.
        assertTrue(call("disableScrolling").getBoolean("success"))
    }

    @Test
    @Suppress("DEPRECATION")
    fun fullscreenVideoCoversTheDecorViewUntilHidden() {
        val decorView = activity.window.decorView as FrameLayout
        val client = shadowOf(page.bridge.webView).webChromeClient as AppWebChromeClient
        val video = FrameLayout(activity)
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        // Saved to check that hiding the video restores the original flags.
        val flagsBefore = decorView.systemUiVisibility

        client.onShowCustomView(video, callback)
        // The video is added straight to the decor view, and full-screen flags are set.
        assertEquals(decorView, video.parent)
        assertTrue(decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)

        // Showing another view while one is shown hides the first: it is removed, the callback
        // fires once and the flags return to their saved value.
        client.onShowCustomView(FrameLayout(activity), callback)
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(flagsBefore, decorView.systemUiVisibility)

        val notAFrame = View(activity)
        // A view that is not a FrameLayout is not attached.
        client.onShowCustomView(notAFrame, callback)
        assertNull(notAFrame.parent)
    }
}
