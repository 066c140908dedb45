/*
 * Builds a modal dialog with a full-size pdf view under a small centered spinner, then fills the
 * pdf view from downloaded bytes. open must run on the main thread before load, because load does
 * nothing until open has attached the pdf view to its wrapper. The first render hides the spinner
 * and reveals the pages, and close dismisses the dialog.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.app.Activity
import android.graphics.Color.GRAY
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.fendator.capacitor.util.view.ModalAlertDialog
import com.fendator.capacitor.util.view.hideWithAnimation

class PdfViewer(val hostActivity: Activity) {

    companion object {
        private const val PDF_VIEW_SPACING = 5
        private const val PROGRESS_BAR_WIDTH = 80
        private const val PROGRESS_BAR_HEIGHT = 80
        private const val PROGRESS_BAR_MARGIN = 40

    }

    /**
     * These views are created with the activity but attached only by open.
     */
    private val pdfView = PDFView(hostActivity, null)
    private val progressBar = ProgressBar(hostActivity, null, android.R.attr.progressBarStyleSmall)
    private val wrapperLayout = FrameLayout(hostActivity)
    private val modalAlertDialog = ModalAlertDialog()

    fun open() {
        with(wrapperLayout) {
            addView(pdfView)
        }

        with(pdfView) {
            setBackgroundColor(GRAY)
            gravity = Gravity.CENTER
            // The view stays hidden until the first render, so only the spinner shows while
            // downloading.
            visibility = View.INVISIBLE
            // The cast relies on addView having just given the view FrameLayout's default params;
            // before addView, layoutParams is null.
            layoutParams = (layoutParams as FrameLayout.LayoutParams).apply {
                width = FrameLayout.LayoutParams.MATCH_PARENT
                height = FrameLayout.LayoutParams.MATCH_PARENT
            }
        }

        with(wrapperLayout) {
            addView(progressBar)
        }

        with(progressBar) {
            isIndeterminate = true
            visibility = View.VISIBLE
            layoutParams = FrameLayout.LayoutParams(PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT).apply {
                setMargins(
                    PROGRESS_BAR_MARGIN,
                    PROGRESS_BAR_MARGIN,
                    PROGRESS_BAR_MARGIN,
                    PROGRESS_BAR_MARGIN
                )
                gravity = Gravity.CENTER
            }
        }

        modalAlertDialog.open(wrapperLayout, hostActivity)
    }

    fun load(byteArray: ByteArray) {
        // The parent is set only by open, so bytes arriving before open, or with no open at all,
        // are dropped without rendering.
        if (pdfView.parent == null) return

        pdfView.fromBytes(byteArray)
            .spacing(PDF_VIEW_SPACING)
            .onRender {
                progressBar.hideWithAnimation()
                pdfView.visibility = View.VISIBLE
            }.load()
    }

    fun close() {
        modalAlertDialog.close()
    }
}
