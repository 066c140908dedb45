/*
 * Lists the messages an image overlay handles: three carry a new title or button visibility, while
 * the other four are payload-free notices of presses or a finished download.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

sealed class ImageOverlayEvent {
    data class SetTitle(val title: String): ImageOverlayEvent()
    data class SetShowDownloadButton(val isEnabled: Boolean): ImageOverlayEvent()
    data class SetShowShareButton(val isEnabled: Boolean): ImageOverlayEvent()
    object BackButtonPressed: ImageOverlayEvent()
    object ShareButtonPressed: ImageOverlayEvent()
    object DownloadButtonPressed: ImageOverlayEvent()
    object DownloadFinished: ImageOverlayEvent()
}
