/*
 * Shows web content's fullscreen custom view, such as fullscreen video, over the whole activity
 * window and hides the system bars, then restores the previous state when that view is dismissed.
 * onShowCustomView stores the view, its callback and the prior system UI flags in fields.
 * onHideCustomView uses those fields to undo the change, so the two calls work as a pair.
 */
package com.fendator.capacitor.app

import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

@Keep
class AppWebChromeClient(val bridge: Bridge) : BridgeWebChromeClient(bridge) {

    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var originalSystemUiVisibility: Int = 0

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        val decorView = bridge.activity.window.decorView

        // A second show while one view is already active, or a view that is not a FrameLayout,
        // leads to a teardown instead of a show.
        if (customView != null || view !is FrameLayout) {
            onHideCustomView()
            return
        }

        customView = view
        customViewCallback = callback
        // Saved so onHideCustomView can put back exactly the flags that were set before.
        originalSystemUiVisibility = decorView.systemUiVisibility

        (decorView as? FrameLayout)?.addView(customView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Hide the system bars while the custom view is shown in fullscreen
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = (decorView.systemUiVisibility
                or (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN))
    }

    override fun onHideCustomView() {
        val decorView = bridge.activity.window.decorView

        if (decorView is FrameLayout) {
            decorView.removeView(customView)
            decorView.systemUiVisibility = originalSystemUiVisibility
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            bridge.webView.clearFocus()
        }
        // Cleared even when the decor view is not a FrameLayout, so a later show is not refused.
        customView = null
    }

}
