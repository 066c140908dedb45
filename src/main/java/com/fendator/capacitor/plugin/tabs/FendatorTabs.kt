/*
 * Opens in-app modal web views and login Custom Tabs for the web layer, sends their events to
 * JavaScript listeners, and requests camera and location permissions for allow-listed URL
 * prefixes. `open` creates a ModalView keyed by the call's callbackId, and `close`, `setTitle`,
 * `openUrl` and `setRightButton` later find it through a "tabId" argument matching that id. A
 * companion instance, set on each start, lets static code emit events without holding a plugin
 * reference. Permissions are chained: camera first for a matching URL, then location from the
 * camera callback. A login tab's return reaches `onNewIntent` and is reported as a closed event
 * carrying the incoming URI.
 */
@file:JvmName("FendatorTabsKt")

package com.fendator.capacitor.plugin.tabs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.activity.result.ActivityResult
import androidx.browser.customtabs.CustomTabsIntent

import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.WeakHashMap

/**
 * The fine-location alias covers both coarse and fine; `requestLocationPermission` asks for both
 * aliases together.
 */
@CapacitorPlugin(
    name = FendatorTabs.PLUGIN_NAME,
    permissions = arrayOf(
        Permission(
            alias = FendatorTabs.PERMISSION_FINE_LOCATION,
            strings = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        ),
        Permission(alias = FendatorTabs.PERMISSION_COARSE_LOCATION, strings = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)),
        Permission(alias = FendatorTabs.PERMISSION_CAMERA, strings = arrayOf(Manifest.permission.CAMERA))
    )
)
class FendatorTabs : Plugin() {
    // Set from the url most recently passed to `requestPermissionsIfNeeded` and read later in
    // `cameraPermissionsCallback`.
    var needsLocationPermission = false
    // Keys are held weakly, so an entry can drop out once its key string has no other strong
    // reference; `getTabModal` then rejects.
    val modalViews = WeakHashMap<String, ModalView>()

    // The callbackId of the latest `openLoginTab` call; `onNewIntent` emits nothing while this is
    // null.
    var loginTabId: String? = null

    override fun handleOnStart() {
        super.handleOnStart()

        // Refreshed on every start, so the companion `instance` points at the most recently
        // started plugin object.
        _instance = this
    }

    @ActivityCallback
    fun pickFileResult(call: PluginCall, result: ActivityResult) {
        Logger.info("Got file upload intent result.")

        // The result goes to `ModalView.instance`, not to an entry of `modalViews`; when that is
        // null the result is dropped.
        if (ModalView.instance == null) {
            Logger.info("onActivityResult: ModalView.instance is null (already closed)")
            return
        }

        // A cancelled or empty result passes null, so the modal can finish its pending upload with
        // no file.
        if (result.data != null && result.resultCode == Activity.RESULT_OK) {
            ModalView.instance?.onFileUploadSelected(result.data?.data)
        } else {
            ModalView.instance?.onFileUploadSelected(null)
        }
    }

    fun requestPermissionsIfNeeded(url: String, call: PluginCall) {
        // A url starting with a listed prefix sets this to true; any other url resets it to false.
        needsLocationPermission = URL_PREFIX_ALLOW_LIST_LOCATION_PERM.firstOrNull { url.startsWith(it) } != null

        // `requestCameraPermission` returns Unit, which is non-null, so the `run` block runs only
        // for a url outside the camera list. Because that list is the location list,
        // `needsLocationPermission` is then false and nothing is requested.
        URL_PREFIX_ALLOW_LIST_CAMERA_PERM.firstOrNull { url.startsWith(it) }
            ?.let { requestCameraPermission(call) } ?: run {
            // Request permission right away if the url does not require camera permission
            if (needsLocationPermission) {
                requestLocationPermission(call)
            }
        }
    }

    fun requestPermissions(aliases: Array<String>, call: PluginCall, callbackName: String) {
        requestPermissionForAliases(aliases, call, callbackName)
    }

    @PermissionCallback
    fun cameraPermissionsCallback(call: PluginCall) {
        // The camera result is not checked here; location is requested only when the last url
        // matched the location list.
        if (!needsLocationPermission) return
        requestLocationPermission(call)
    }

    fun requestCameraPermission(call: PluginCall) {
        requestPermissions(arrayOf(PERMISSION_CAMERA), call, CAMERA_CALLBACK_FUNCTION_NAME)
    }

    fun requestLocationPermission(call: PluginCall) {
        requestPermissions(
            arrayOf(PERMISSION_FINE_LOCATION, PERMISSION_COARSE_LOCATION),
            call,
            LOCATION_CALLBACK_FUNCTION_NAME
        )
    }

    private fun getTabModal(call: PluginCall): ModalView? {
        // A missing or unknown tabId rejects the call and yields null, so callers only return on
        // null.
        val tabId = call.getString("tabId") ?: run {
            call.reject("`tabId` not provided")
            return null
        }
        return modalViews[tabId] ?: run {
            call.reject("No tab found with tabId: $tabId")
            return null
        }
    }

    fun onNewIntent(intent: Intent?) {
        val callbackFunctionName = Event.CLOSED.eventName
        val ret = JSObject()
        // The elvis `return` leaves quietly when no login tab was opened.
        ret.put("tabId", loginTabId ?: return)
        val result = JSObject()
        // The string template writes "null" when the intent or its data is null.
        result.put("url", "${intent?.data}")
        result.put("userCancelled", false)
        ret.put("result", result)
        notifyListenersWrapper(callbackFunctionName, ret)
    }

    fun notifyListenersWrapper(eventName: String, data: JSObject) {
        notifyListeners(eventName, data)
    }

    @PluginMethod
    fun open(call: PluginCall) {
        // The callback name lets the modal's file picker results come back through
        // `pickFileResult`.
        val modal = ModalView(this, "pickFileResult")
        // The call's callbackId becomes the tabId; the call itself is passed on to `openModal`
        // rather than resolved here.
        modalViews[call.callbackId] = modal
        bridge.executeOnMainThread { modal.openModal(call, getTabUserAgent(call)) }
    }

    @PluginMethod
    fun openLoginTab(call: PluginCall) {
        when (call.getString("url")?.trim().isNullOrBlank()) {
            true -> call.reject("url parameter of call is missing")
            false -> {
                val url = call.getString("url")
                // Replaces any earlier id, so only the latest login tab receives the `onNewIntent`
                // event.
                loginTabId = call.callbackId
                val builder = CustomTabsIntent.Builder()
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(activity, Uri.parse(url))
                // Resolves right after launch; the final URL arrives later as a closed event.
                call.resolve(JSObject().put("tabId", call.callbackId))
            }
        }
    }

    @PluginMethod
    fun close(call: PluginCall) {
        // A null from `getTabModal` means the call was already rejected, so `return` skips
        // `resolve`.
        getTabModal(call)?.close() ?: return
        call.resolve()
    }

    @PluginMethod
    fun setTitle(call: PluginCall) {
        val modal = getTabModal(call) ?: return
        val title = call.getString("title") ?: run {
            call.reject("`title` not provided")
            return
        }

        modal.setTitle(title)
        call.resolve()
    }

    @PluginMethod
    fun openUrl(call: PluginCall) {
        val url = call.getString("url") ?: run {
            call.reject("`url` not provided")
            return
        }

        val modal = getTabModal(call) ?: return
        // Resolves once loading has started, not when the page finishes.
        bridge.executeOnMainThread {
            modal.webView.loadUrl(url)
            call.resolve()
        }
    }

    @PluginMethod
    fun setRightButton(call: PluginCall) {
        val modal = getTabModal(call) ?: return
        val title = call.getString("title")
        val icon = call.getString("icon")

        // One value is enough; the other is stored as null in the button object.
        if (title == null && icon == null) {
            call.reject("`title` or `icon` should be provided")
            return
        }

        val buttonRight = JSObject().apply {
            put("title", title)
            put("icon", icon)
        }
        bridge.executeOnMainThread {
            modal.setRightButton(buttonRight)
            call.resolve()
        }
    }

    fun getTabUserAgent(call: PluginCall): String {
        val customUserAgent = call.getString("customUserAgent")
        // Without "customUserAgent", the main bridge WebView's user agent is used.
        return customUserAgent ?: bridge.webView.settings.userAgentString
    }

    @PermissionCallback
    fun locationPermissionsCallback(call: PluginCall) {
    }

    // Each eventName is the listener name JavaScript subscribes to.
    enum class Event(val eventName: String) {
        CLOSED("closed"),
        BUTTON_PRESSED("buttonPressed"),
        LOAD_STARTED("loadStarted"),
        LOAD_FINISHED("loadFinished"),
        LOAD_ERROR("loadError")
    }

    companion object {
        const val PLUGIN_NAME = "FendatorTabs"

        const val PERMISSION_FINE_LOCATION = "permissionFineLocation"
        const val PERMISSION_COARSE_LOCATION = "permissionCoarseLocation"
        const val PERMISSION_CAMERA = "permissionCamera"

        const val LOCATION_CALLBACK_FUNCTION_NAME = "locationPermissionsCallback"
        const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionsCallback"

        /**
         * Matching is a plain `startsWith` on the raw url, so scheme, host and trailing slash must
         * match exactly.
         */
        val URL_PREFIX_ALLOW_LIST_LOCATION_PERM = listOf(
            "https://app.greatdayhr.com/",
        )

        /**
         * This is the same list instance, so camera and location matching always agree.
         */
        val URL_PREFIX_ALLOW_LIST_CAMERA_PERM = URL_PREFIX_ALLOW_LIST_LOCATION_PERM

        private var _instance: FendatorTabs? = null

        /**
         * Throws when read before any `handleOnStart`; `requireNotNull` only narrows the type
         * after the check.
         */
        val instance: FendatorTabs
            get() {
                if (_instance == null) {
                    throw Exception("TabsPlugin not initialized!")
                }
                return requireNotNull(_instance)
            }

        /**
         * Uses the same tabId/result shape as `onNewIntent`, with the call's callbackId as tabId,
         * and throws through `instance` if the plugin has not started.
         */
        fun notifyListeners(call: PluginCall, event: Event, data: JSObject) {
            val ret = JSObject().apply {
                put("tabId", call.callbackId)
                put("result", data)
            }
            instance.notifyListeners(event.eventName, ret)
        }
    }
}

/**
 * Returns null when the registered plugin is missing or is not a FendatorTabs.
 */
fun Bridge.getTabsPlugin() = this.getPlugin(FendatorTabs.PLUGIN_NAME)?.instance as? FendatorTabs
