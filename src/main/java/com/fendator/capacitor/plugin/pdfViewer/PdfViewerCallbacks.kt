package com.fendator.capacitor.plugin.pdfViewer

import android.os.Handler
import android.os.Looper
import com.getcapacitor.PluginCall

/**
 * Resolves the call when the pdf was shown and rejects it when the download failed.
 */
fun fendatorPdfViewerLaunchCallback(call: PluginCall): (Boolean) -> Unit = { result ->
    if (result) call.resolve() else call.reject("Could not download the pdf")
}

/**
 * On the main thread, hands the downloaded bytes to the viewer, or closes it when the download
 * failed, and reports which one happened.
 */
fun showPdfDownloadCallback(callback: ((result: Boolean) -> Unit)?, pdfViewer: PdfViewer): (ByteArray?) -> Unit = { bytes ->
    Handler(Looper.getMainLooper()).post {
        if (bytes != null) {
            pdfViewer.load(bytes)
        } else {
            pdfViewer.close()
        }
        // Called after load or close, on the main thread; with no callback, only the viewer is
        // updated.
        callback?.invoke(bytes != null)
    }
}
