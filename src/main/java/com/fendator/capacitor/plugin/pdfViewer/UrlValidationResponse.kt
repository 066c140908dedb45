/*
 * Pairs a validity flag with the message used when rejecting the call.
 */
package com.fendator.capacitor.plugin.pdfViewer

class UrlValidationResponse(val response: Boolean, val msg: String) {
}
