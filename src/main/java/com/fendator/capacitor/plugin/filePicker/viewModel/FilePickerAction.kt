/*
 * Declares the closed set of file picker actions: user requests to initialise, show the picker or
 * request media, and forwarded success or error results.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType

sealed interface FilePickerAction {
    //UserActions
    data object Init : FilePickerAction

    data class ShowPicker(val headerLabel: String,
                             val pickLabel: String,
                             val recordLabel: String) : FilePickerAction

    sealed interface RequestMedia : FilePickerAction {
        /**
         * Camera requests carry a Uri besides the media type; gallery requests carry only the
         * type.
         */
        data class FromCamera(val type: MediaItemType, val uri: Uri) : RequestMedia
        data class FromGallery(val type: MediaItemType) : RequestMedia
        data object RequestCameraPermission : RequestMedia
    }

    //Results
    sealed interface ForwardResult : FilePickerAction {
        /**
         * Only path is required; portablePath and mimeType may be null.
         */
        data class Success(val path: String, val portablePath: String?, val mimeType: String?) : ForwardResult
        data class Error(val description: String) : ForwardResult
    }
}
