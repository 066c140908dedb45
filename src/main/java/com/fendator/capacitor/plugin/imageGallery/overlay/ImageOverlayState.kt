/*
 * Holds what an image overlay shows: which parts are visible, the title text, and two heights.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

data class ImageOverlayState(val showTitle: Boolean = false,
                             val showDownloadButton: Boolean = false,
                             val showShareButton: Boolean = false,
                             val titleText: String = "",
                             val statusBarHeight: Int = -1,
                             val containerHeight: Int = -1)
