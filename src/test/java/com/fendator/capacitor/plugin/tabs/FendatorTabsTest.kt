/*
 * Opens in-app tabs through the tabs plugin and checks the modal dialog, its WebView and the
 * events sent back to the page. open returns the new tab id and its ModalView from the plugin's
 * modalViews map; listeners registers one listener per event, and events filters settled messages
 * by that listener's callback id. Other tests cover argument rejections, the file chooser bridge,
 * permission prompts for allow-listed hosts and the external login tab that closes on an app link.
 */
package com.fendator.capacitor.plugin.tabs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.Button
import android.widget.TextView
import com.fendator.capacitor.host.WebPage
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FendatorTabsTest {
    /**
     * Granted at start, since only one permission set is asked at a time and later tests check the
     * last request made.
     */
    private val page = WebPage.start { shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    private val activity = page.activity
    private val plugin = page.bridge.getPlugin("FendatorTabs").instance as FendatorTabs

    private fun call(method: String, options: JSONObject = JSONObject()) = page.call("FendatorTabs", method, options)

    private fun open(options: String): Pair<String, ModalView> {
        val tabId = call("open", JSONObject(options)).getJSONObject("data").getString("tabId")
        // getValue throws if the plugin did not record a ModalView for the returned id.
        return tabId to plugin.modalViews.getValue(tabId)
    }

    /**
     * Lazy so each test chooses when to register; a test that touches it before opening a tab
     * receives every event after that.
     */
    private val listeners by lazy { FendatorTabs.Event.entries.associateWith { page.listen("FendatorTabs", it.eventName) } }

    private fun List<String>.events(event: FendatorTabs.Event) =
        map(::JSONObject).filter { it.getString("callbackId") == listeners[event] }.map { it.getJSONObject("data") }

    /**
     * Flattens the view tree depth-first, each view before its children.
     */
    private fun ViewGroup.views(): List<View> = (0 until childCount).map { getChildAt(it) }.flatMap { listOf(it) + ((it as? ViewGroup)?.views() ?: emptyList()) }

    /**
     * All views in the newest dialog's window.
     */
    private val modalViews get() = (ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup).views()

    @Test
    fun openShowsTheModalAndReportsItsEvents() {
        // Touching listeners registers them before the tab opens, so no event is missed.
        listeners
        val (tabId, modal) = open("""{"url":"https://localhost/a","customUserAgent":"agent"}""")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("https://localhost/a", shadowOf(modal.webView).lastLoadedUrl)
        assertEquals("agent", modal.webView.settings.userAgentString)

        val client = shadowOf(modal.webView).webViewClient
        // Calling the WebViewClient by hand simulates a page load.
        client.onPageStarted(modal.webView, "https://localhost/a", null)
        client.onPageFinished(modal.webView, "https://localhost/a")
        val loaded = page.settle()
        assertEquals(tabId, loaded.events(FendatorTabs.Event.LOAD_STARTED).single().getString("tabId"))
        // LOAD_STARTED reports the tab id, and LOAD_FINISHED reports the url under result.
        assertEquals("https://localhost/a", loaded.events(FendatorTabs.Event.LOAD_FINISHED).single().getJSONObject("result").getString("url"))

        call("setTitle", JSONObject().put("tabId", tabId).put("title", "Hello"))
        assertTrue(modalViews.any { it is TextView && it.text == "Hello" })
        call("openUrl", JSONObject().put("tabId", tabId).put("url", "https://localhost/b"))
        assertEquals("https://localhost/b", shadowOf(modal.webView).lastLoadedUrl)
        call("setRightButton", JSONObject().put("tabId", tabId).put("title", "Save"))
        // single fails unless exactly one button shows the title.
        modalViews.single { it is Button && it.text == "Save" }.performClick()
        assertEquals(tabId, page.settle().events(FendatorTabs.Event.BUTTON_PRESSED).single().getString("tabId"))

        // Cancelling the dialog emits CLOSED and clears the static ModalView.instance.
        ShadowDialog.getLatestDialog().cancel()
        assertEquals(tabId, page.settle().events(FendatorTabs.Event.CLOSED).single().getString("tabId"))
        assertNull(ModalView.instance)
    }

    @Test
    fun callsWithoutAUsableTabOrValueAreRejected() {
        val (tabId, _) = open("""{"url":"https://localhost/a"}""")
        // Each entry pairs a method and its options with the expected rejection; pairs are used as
        // keys so setTitle can appear twice.
        mapOf(
            "close" to JSONObject() to "`tabId` not provided",
            "setTitle" to JSONObject().put("tabId", "nope").put("title", "x") to "No tab found with tabId: nope",
            "setTitle" to JSONObject().put("tabId", tabId) to "`title` not provided",
            "openUrl" to JSONObject().put("tabId", tabId) to "`url` not provided",
            "setRightButton" to JSONObject().put("tabId", tabId) to "`title` or `icon` should be provided",
            "openLoginTab" to JSONObject().put("url", " ") to "url parameter of call is missing",
        ).forEach { (request, message) ->
            assertEquals(message, call(request.first, request.second).getJSONObject("error").getString("message"))
        }
    }

    @Test
    fun aFileInputInThePageGetsThePickedUri() {
        val (tabId, modal) = open("""{"url":"https://localhost/a"}""")
        // Without customUserAgent, the tab uses the bridge WebView's user agent.
        assertEquals(page.bridge.webView.settings.userAgentString, modal.webView.settings.userAgentString)
        val received = mutableListOf<Array<Uri>?>()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Each call opens a chooser through the tab's chrome client and answers the started
        // GET_CONTENT activity.
        fun choose(resultCode: Int, data: Intent?) {
            shadowOf(modal.webView).webChromeClient!!.onShowFileChooser(modal.webView, ValueCallback { received += it }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            shadowOf(activity).receiveResult(chooser.intent, resultCode, data)
        }
        val picked = Uri.parse("content://media/1")
        choose(Activity.RESULT_OK, Intent().setData(picked))
        choose(Activity.RESULT_CANCELED, null)
        // An OK result passes the picked uri in an array; a cancel passes null.
        assertEquals(listOf(picked), received[0]!!.toList())
        assertNull(received[1])

        assertTrue(call("close", JSONObject().put("tabId", tabId)).getBoolean("success"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A chooser is opened and answered again after the tab closed.
        choose(Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("a result after the modal closed is dropped", 2, received.size)
    }

    @Test
    fun allowListedUrlsAskForCameraThenLocation() {
        open("""{"url":"https://localhost/a"}""")
        // An ordinary url asks for no permission.
        assertNull(shadowOf(activity).lastRequestedPermission)

        // Camera is granted first so the last request shows the location pair asked after it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // This host makes the tab request permissions on opening.
        open("""{"url":"https://app.greatdayhr.com/x"}""")
        assertEquals(
            setOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        )
    }

    @Test
    fun loginTabReportsTheAppLinkItReturnsWith() {
        listeners
        val tabId = call("openLoginTab", JSONObject().put("url", "https://localhost/login")).getJSONObject("data").getString("tabId")
        // The login url opens outside the app with ACTION_VIEW.
        val launched = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, launched.action)
        assertEquals(Uri.parse("https://localhost/login"), launched.data)

        // Delivering the app-link intent to the activity closes the login tab and reports the link
        // as its result.
        page.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.fendator.capacitor://login?code=1")))
        val event = page.settle().events(FendatorTabs.Event.CLOSED).single()
        assertEquals(tabId, event.getString("tabId"))
        assertEquals("com.fendator.capacitor://login?code=1", event.getJSONObject("result").getString("url"))
        // userCancelled is false because the tab ended with a link.
        assertFalse(event.getJSONObject("result").getBoolean("userCancelled"))
    }
}
