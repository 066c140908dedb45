/*
 * Exposes one Capacitor method that takes a url from the JS call and rejects it if it is missing
 * or fails PdfPresenter's checks. Otherwise it loads cookies and has the presenter open a new
 * viewer and download the file. The call is then handed to the callback built by
 * fendatorPdfViewerLaunchCallback.
 */
package com.fendator.capacitor.plugin.pdfViewer

import com.fendator.capacitor.util.cookies.loadCookies
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
  name = "FendatorPdfViewer"
)
class FendatorPdfViewer : Plugin() {
    val presenter: PdfPresenter = PdfPresenter()

    @PluginMethod
    fun launch(call: PluginCall) {
        val url = call.getString("url")
        // Only a missing or null url key lands here; a blank string goes on to isValidUrl, which
        // rejects it with the same message.
        if (url == null) {
            call.reject("Must provide a url to open")
            return
        }

        val validUrlResponse = presenter.isValidUrl(url)
        if (!validUrlResponse.response) {
            call.reject(validUrlResponse.msg)
            return
        }

        // The download sends the WebView's current session cookie
        loadCookies()
        // A new PdfViewer is built for each launch, bound to the bridge's current activity.
        presenter.showPdf(url, PdfViewer(bridge.activity), fendatorPdfViewerLaunchCallback(call))
    }
}
