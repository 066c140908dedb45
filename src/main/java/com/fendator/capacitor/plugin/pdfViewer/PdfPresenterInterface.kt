/*
 * Contract for validating a pdf url and showing the pdf; the callback is optional.
 */
package com.fendator.capacitor.plugin.pdfViewer

interface PdfPresenterInterface {
    fun isValidUrl(url: String): UrlValidationResponse

    fun showPdf(url: String, pdfViewer: PdfViewer, callback: ((result: Boolean) -> Unit)? = null)
}
