/*
 * Validates pdf urls and drives showing one. On a worker thread, opening the viewer dialog is
 * posted to the main thread and the download is started. The result is routed through
 * showPdfDownloadCallback with the same viewer.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.os.Handler
import android.os.Looper
import com.fendator.capacitor.api.FileDownloader
import java.util.concurrent.Executors

class PdfPresenter : PdfPresenterInterface {

    override fun isValidUrl(url: String) : UrlValidationResponse {
        val lowerCaseUrl = url.lowercase()
        // The blank check uses the trimmed url, but the later checks use the untrimmed one.
        if (url.trim().isEmpty()) {
            return UrlValidationResponse(false, "Must provide a url to open")
        }

        if (!lowerCaseUrl.endsWith(".pdf") && !lowerCaseUrl.contains(".pdf?token=")) {
            return UrlValidationResponse(false, "Must provide a valid pdf link")
        }

        if (!url.startsWith("https://")) {
            return UrlValidationResponse(false, "Cannot handle unsecure (http) urls")
        }

        return UrlValidationResponse(true, "Vaild url")
    }

    override fun showPdf(url: String, pdfViewer: PdfViewer, callback: ((result: Boolean) -> Unit)?) {
        // Each call gets its own single-thread executor; shutdown right after execute lets the
        // queued task run and then releases the thread.
        val executorService = Executors.newSingleThreadExecutor()
        executorService.execute {
            // Views must be touched on the UI thread. The post is not awaited, so opening the
            // dialog and starting the download happen concurrently.
            Handler(Looper.getMainLooper()).post {
                pdfViewer.open()
            }
            FileDownloader.downloadFile(url, showPdfDownloadCallback(callback, pdfViewer))
        }
        executorService.shutdown()
    }

}
