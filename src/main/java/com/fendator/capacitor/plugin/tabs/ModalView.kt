package com.fendator.capacitor.plugin.tabs

import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.fendator.capacitor.plugin.tabs.FendatorTabs.Event

/**
 * A full-screen modal: a bar with a close button, a title and an optional right button over a
 * WebView. Page loads, the right button and the user's close are reported as FendatorTabs events
 * with the tabId of the open call.
 */
class ModalView(private val plugin: FendatorTabs, private val fileChooserCallbackName: String) {
    private val activity = plugin.activity
    /**
     * Set by openModal; every other method assumes openModal has run.
     */
    private lateinit var call: PluginCall
    /**
     * The page's file input that is waiting for a pick; there is at most one at a time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var dialog: Dialog
    private lateinit var titleView: TextView
    private lateinit var rightButton: Button
    lateinit var webView: WebView
        private set

    /**
     * Views are made on the main thread, when the modal opens.
     */
    private fun createViews() {
        // A full-screen theme without a title bar; the bar below takes its place.
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        titleView = TextView(activity).apply { textSize = 18f }
        rightButton = Button(activity)
        webView = WebView(activity)
        val closeButton = Button(activity).apply {
            text = "Close"
            setOnClickListener { dialog.cancel() }
        }
        // Hidden until setRightButton is called.
        rightButton.visibility = Button.GONE
        rightButton.setOnClickListener { notify(Event.BUTTON_PRESSED, JSObject()) }
        val bar = LinearLayout(activity).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(closeButton)
            // Width 0 with weight 1: the title takes whatever space the two buttons leave.
            addView(titleView, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(rightButton)
        }
        dialog.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Height 0 with weight 1: the WebView fills whatever the bar leaves.
            addView(webView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        // Back and the close button both cancel: that is the user's close
        dialog.setOnCancelListener {
            close()
            notify(Event.CLOSED, JSObject())
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) =
                notify(Event.LOAD_STARTED, JSObject().put("url", url))

            override fun onPageFinished(view: WebView, url: String) =
                notify(Event.LOAD_FINISHED, JSObject().put("url", url))

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors in subresources are not reported, only errors in the page itself.
                if (request.isForMainFrame) {
                    notify(Event.LOAD_ERROR, JSObject().put("url", request.url.toString()).put("message", error.description))
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // A chooser that is still open gets null first, so its input is not left waiting.
                this@ModalView.filePathCallback?.onReceiveValue(null)
                this@ModalView.filePathCallback = filePathCallback
                // The result comes back to the plugin method named by fileChooserCallbackName,
                // with the modal's call.
                plugin.startActivityForResult(call, fileChooserParams.createIntent(), fileChooserCallbackName)
                return true
            }
        }
    }

    /**
     * Runs on the main thread: shows the modal, loads the call's url and answers with the tabId.
     */
    fun openModal(call: PluginCall, userAgent: String) {
        this.call = call
        createViews()
        // Without a url the call is rejected after the views were made but before the dialog is
        // shown.
        val url = call.getString("url") ?: run {
            call.reject("`url` not provided")
            return
        }
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            userAgentString = userAgent
        }
        dialog.show()
        // Becomes the open modal only once it is shown; close() clears it only while it is still
        // this modal.
        instance = this
        webView.loadUrl(url)
        // Kept until the modal closes: the permission callbacks and the file chooser answer to it
        call.setKeepAlive(true)
        // Any permission request made here answers through the kept call.
        plugin.requestPermissionsIfNeeded(url, call)
        // The tabId is the call's callbackId, so events and later calls refer to this modal by it.
        call.resolve(JSObject().put("tabId", call.callbackId))
    }

    /**
     * Posted to the UI thread, so it can be called from the plugin thread.
     */
    fun setTitle(title: String) = activity.runOnUiThread { titleView.text = title }

    fun setRightButton(button: JSObject) {
        // Shows the title, or the icon name when there is no title.
        rightButton.text = button.getString("title") ?: button.getString("icon")
        rightButton.visibility = Button.VISIBLE
    }

    /**
     * Dismissing does not cancel, so a close from code sends no CLOSED event.
     */
    fun close() = activity.runOnUiThread {
        dialog.dismiss()
        plugin.bridge.releaseCall(call)
        // A modal opened since then is left in place.
        if (instance == this) instance = null
    }

    /**
     * The page's file input gets the picked uri, or null when nothing was picked.
     */
    fun onFileUploadSelected(uri: Uri?) {
        // Each callback is answered once and then dropped; null tells the WebView that nothing was
        // picked.
        filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        filePathCallback = null
    }

    /**
     * Every event carries the open call, so it arrives with the modal's tabId.
     */
    private fun notify(event: Event, data: JSObject) = FendatorTabs.notifyListeners(call, event, data)

    companion object {
        /**
         * The modal that is open, null once it is closed.
         */
        var instance: ModalView? = null
            private set
    }
}
