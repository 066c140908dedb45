/*
 * Closed set of inputs that FilePickerViewModel.onEvent handles: a media request with optional
 * labels, a picked or captured result, camera permission outcomes and source-prompt choices.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri

sealed interface FilePickerEvent {
    data class MediaItemRequested(
        val mediaItemType: String?,
        val cameraSource: String?,
        val headerLabel: String?,
        val pickLabel: String?,
        val recordLabel: String?
    ) : FilePickerEvent

    data class MediaItemPicked(val uri: Uri?) : FilePickerEvent
    data object CameraPermissionGranted : FilePickerEvent
    data object CameraPermissionDenied : FilePickerEvent
    /**
     * Carries only a flag; the view model supplies the file URI it created before the capture.
     */
    data class NewMediaItemTaken(val success: Boolean) : FilePickerEvent

    sealed interface Prompt : FilePickerEvent {
        sealed interface SourceSelected : Prompt {
            data object Camera : SourceSelected
            data object Gallery : SourceSelected
        }

        data object Cancelled : Prompt
    }
}
