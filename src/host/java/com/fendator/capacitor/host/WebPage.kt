// The web page's side of the bridge under Robolectric: posts plugin calls the way the page does
// and collects what the bridge sends back to the WebView. Used by AppHost and by the tests.
package com.fendator.capacitor.host

import android.content.pm.PackageInfo
import android.os.Looper
import com.fendator.capacitor.MainActivity
import com.getcapacitor.MessageHandler
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Wraps one launched activity. Call ids count up from 1 for each page, so the first call is "1".
 */
class WebPage(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val bridge get() = activity.bridge
    private var callbackId = 0
    private var lastSeen: String? = null

    /**
     * Posts {"pluginId","methodName","options"} with the next callbackId; answers and events that
     * reach the WebView until the bridge settles come back as JSON texts.
     */
    fun post(call: String): List<String> {
        // The bridge answers under this callbackId, sent as a string; "type" marks the message as
        // a plugin call, the same way the page's own messages are.
        val message = JSONObject(call).put("callbackId", "${++callbackId}").put("type", "message")
        // The bridge registers its MessageHandler on the WebView as "androidBridge", and the
        // shadow keeps the registered object.
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(message.toString())
        return settle()
    }

    fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()) = post(
        JSONObject().put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString()
    )

    /**
     * The answer to this call: {"success", "data"} or {"success":false, "error":{"message"}}.
     */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject {
        val messages = post(pluginId, methodName, options).toMutableList()
        // post() has just taken this id, so it belongs to this call.
        val id = "$callbackId"
        fun answer() = messages.map(::JSONObject).lastOrNull { it.optString("callbackId") == id }
        // The answer may come later from another thread; messages keeps collecting until it does.
        settleUntil(messages) { answer() != null }
        // Not null here: settleUntil throws when the time runs out.
        return answer()!!
    }

    /**
     * Adds a listener as the page does; the plugin's events then come with the returned callbackId.
     */
    fun listen(pluginId: String, eventName: String): String {
        post(pluginId, "addListener", JSONObject().put("eventName", eventName))
        // Events for this listener come with the callbackId of the addListener call.
        return "$callbackId"
    }

    /**
     * Lets the plugin thread and the main looper run until neither has work left.
     */
    fun settle(): List<String> {
        val seen = mutableListOf<String>()
        val main = shadowOf(Looper.getMainLooper())
        do {
            // A no-op queued on the plugin thread runs only after every call queued before it; the
            // wait is capped at 10 seconds.
            val drained = CountDownLatch(1)
            bridge.execute { drained.countDown() }
            drained.await(10, TimeUnit.SECONDS)
            // Loop again only if the main looper had work, because that work may have queued more
            // on the plugin thread.
            val hadWork = !main.isIdle
            while (!main.isIdle) {
                main.runOneTask()
                // Collected after every task, since only the latest evaluated script is kept.
                collect(seen)
            }
        } while (hadWork)
        // Catches scripts evaluated without running a main task.
        collect(seen)
        return seen
    }

    /**
     * Settles until [condition] holds, for work that other threads (a player, a download) finish;
     * what reaches the WebView meanwhile is added to [seen].
     */
    fun settleUntil(seen: MutableList<String> = mutableListOf(), condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MILLIS
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            // Robolectric's clock moves only when told; a player's threads wait on it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            seen += settle()
        }
    }

    private fun collect(seen: MutableList<String>) {
        val js = shadowOf(bridge.webView).lastEvaluatedJavascript ?: return
        // An identity check. The same object means nothing new was evaluated, while an equal but
        // new script, such as the same event twice, is still kept.
        if (js === lastSeen) return
        lastSeen = js
        // Leaves only the JSON argument, e.g. "window.Capacitor.fromNative({...})" becomes
        // "{...}".
        seen += js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")
    }

    companion object {
        const val ANSWER_TIMEOUT_MILLIS = 10_000L

        /**
         * Launches MainActivity; [beforeCreate] runs on it before onCreate.
         */
        fun start(beforeCreate: MainActivity.() -> Unit = {}): WebPage {
            // Bridge.isMinimumWebViewInstalled() reads the WebView package; Robolectric has none
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "124.0.6367.0"
            })
            val controller = Robolectric.buildActivity(MainActivity::class.java)
            // Runs on the activity before it is created, so it can set state that onCreate reads.
            controller.get().beforeCreate()
            // setup() takes the activity through onCreate, onStart and onResume.
            return WebPage(controller.setup())
        }
    }
}
