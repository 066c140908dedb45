/*
 * Bridges a JavaScript request for an image or video to either the system gallery picker or the
 * camera, and returns the chosen file's paths and MIME type. getMediaItem saves the call and sends
 * a request event to the view model. The view model emits actions, collected in load and handled
 * by performUiAction: showing a source prompt, asking for camera permission, starting a launcher,
 * or settling the saved call. Results from the prompt, the permission dialog and the launchers
 * return to the view model as events, so load must run before any request.
 */
package com.fendator.capacitor.plugin.filePicker

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.fendator.capacitor.plugin.filePicker.view.OptionListBottomSheetDialogFragment
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerAction
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerEvent
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerFactory
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerViewModel
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType

/**
 * The alias links the CAMERA permission to PERMISSION_CAMERA, the key that
 * cameraPermissionCallback and RequestCameraPermission both use.
 */
@CapacitorPlugin(
    name = "FendatorFilePicker", permissions = [
        Permission(
            strings = [Manifest.permission.CAMERA],
            alias = FendatorFilePicker.PERMISSION_CAMERA
        )
    ]
)
class FendatorFilePicker : Plugin() {

    companion object {
        // Action Sheet
        const val ACTION_SHEET_ID = "capacitorModalsActionSheet"

        // Permissions
        const val PERMISSION_CAMERA = "permissionCamera"
        const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionCallback"

        // Parameter keys
        const val KEY_MEDIA_TYPE = "requestedMediaType"
        const val KEY_SOURCE = "source"
        const val KEY_LABEL_HEADER = "promptLabelHeader"
        const val KEY_LABEL_PICK = "promptLabelPick"
        const val KEY_LABEL_RECORD = "promptLabelRecord"

        // Output parameter keys
        const val OUT_KEY_PATH = "path"
        const val OUT_KEY_WEB_PATH = "webPath"
        const val OUT_KEY_MIME_TYPE = "mimeType"
    }

    /**
     * Each launcher stays null until load assigns it; the safe calls in performUiAction then
     * launch nothing.
     */
    private var pickMediaItemLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null
    private var takePictureLauncher: ActivityResultLauncher<Uri>? = null
    private var takeVideoLauncher: ActivityResultLauncher<Uri>? = null

    /**
     * Lazy, so activity, bridge and context are read on first use after the plugin is loaded, not
     * at construction.
     */
    private val viewModel: FilePickerViewModel by lazy {
        FilePickerViewModel(
            deviceHasCamera = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
            mediaPortablePathCreator = FilePickerFactory.createMediaPortablePathCreator(bridge),
            tempFileProvider = FilePickerFactory.createTemporaryFileProvider(context)
        )
    }

    /**
     * One sheet instance is reused; each prompt only resets its title and options.
     */
    private val bottomDialogFragment: OptionListBottomSheetDialogFragment by lazy {
        bottomDialogFragmentInitializer()
    }

    /**
     * AndroidX needs result launchers registered before the host activity starts, so all three are
     * set up once here rather than per request.
     */
    override fun load() {
        super.load()
        // Prepare event receivers
        pickMediaItemLauncher = bridge.registerForActivityResult(
            ActivityResultContracts.PickVisualMedia()
        ) {
            // The picked Uri is null when the user leaves the picker without choosing.
            viewModel.onEvent(FilePickerEvent.MediaItemPicked(it))
        }

        // TakePicture writes to the Uri passed to launch and reports only whether it did.
        takePictureLauncher = bridge.registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { wasCaptured ->
            viewModel.onEvent(FilePickerEvent.NewMediaItemTaken(wasCaptured))
        }

        // CaptureVideo reports success the same way, so photos and videos share one event.
        takeVideoLauncher = bridge.registerForActivityResult(
            ActivityResultContracts.CaptureVideo()
        ) { successfullyCaptured ->
            viewModel.onEvent(FilePickerEvent.NewMediaItemTaken(successfullyCaptured))
        }

        // Observe the action flow
        bridge.launch {
            // Runs while the bridge scope lives; every emitted action is handled in order on this
            // collector.
            viewModel.actions.collect(::performUiAction)
        }
    }

    @PluginMethod
    fun getMediaItem(call: PluginCall) {
        // Kept so the later asynchronous result can settle it through savedLastCall; a newer saved
        // call replaces it.
        saveCall(call)
        with(call) {
            viewModel.onEvent(
                FilePickerEvent.MediaItemRequested(
                    mediaItemType = getString(KEY_MEDIA_TYPE),
                    cameraSource = getString(KEY_SOURCE),
                    headerLabel = getString(KEY_LABEL_HEADER),
                    pickLabel = getString(KEY_LABEL_PICK),
                    recordLabel = getString(KEY_LABEL_RECORD)
                )
            )
        }
    }

    @PermissionCallback
    fun cameraPermissionCallback(call: PluginCall) {
        // The grant is read by alias from the plugin's state, not from the returned call.
        viewModel.onEvent(
            if (getPermissionState(PERMISSION_CAMERA) == PermissionState.GRANTED) {
                FilePickerEvent.CameraPermissionGranted
            } else {
                FilePickerEvent.CameraPermissionDenied
            }
        )
    }

    fun performUiAction(action: FilePickerAction) {
        @Suppress("IMPLICIT_CAST_TO_ANY", "KotlinConstantConditions")
        when (action) {
            FilePickerAction.Init -> {}

            is FilePickerAction.ShowPicker -> {
                showMediaPickPrompt(
                    action.headerLabel,
                    action.pickLabel,
                    action.recordLabel,
                    {
                        viewModel.onEvent(FilePickerEvent.Prompt.Cancelled)
                    },
                    { i ->
                        when (i) {
                            0 -> viewModel.onEvent(FilePickerEvent.Prompt.SourceSelected.Gallery)
                            1 -> viewModel.onEvent(FilePickerEvent.Prompt.SourceSelected.Camera)
                        }
                    }
                )
            }

            FilePickerAction.RequestMedia.RequestCameraPermission -> {
                // The saved call is passed so Capacitor can route the dialog's outcome to
                // cameraPermissionCallback.
                requestPermission(
                    arrayOf(PERMISSION_CAMERA),
                    savedLastCall,
                    CAMERA_CALLBACK_FUNCTION_NAME
                )
            }

            is FilePickerAction.RequestMedia.FromCamera -> {
                when (action.type) {
                    // For IMAGE, action.uri is where the camera app writes the photo; VIDEO
                    // follows the same rule.
                    MediaItemType.IMAGE -> takePictureLauncher?.launch(action.uri)
                    MediaItemType.VIDEO -> takeVideoLauncher?.launch(action.uri)
                }
            }

            is FilePickerAction.RequestMedia.FromGallery -> {
                // The picker only offers the item type the request asked for.
                pickMediaItemLauncher?.launch(
                    PickVisualMediaRequest(
                        mediaType = when (action.type) {
                            MediaItemType.IMAGE -> ActivityResultContracts.PickVisualMedia.ImageOnly
                            MediaItemType.VIDEO -> ActivityResultContracts.PickVisualMedia.VideoOnly
                        }
                    )
                )
            }

            is FilePickerAction.ForwardResult.Success -> {
                // Both the path and the portable path are returned so JavaScript gets one of each
                // form.
                val response = JSObject()
                    .apply {
                        put(OUT_KEY_PATH, action.path)
                        put(OUT_KEY_WEB_PATH, action.portablePath)
                        put(OUT_KEY_MIME_TYPE, action.mimeType)
                    }
                savedLastCall.resolve(response)
            }

            is FilePickerAction.ForwardResult.Error -> {
                // The action's description becomes the rejection message.
                savedLastCall.reject(action.description)
            }
        }
    }

    private fun bottomDialogFragmentInitializer() = OptionListBottomSheetDialogFragment()

    private fun showMediaPickPrompt(
        title: String,
        optionPickTitle: String,
        optionRecordTitle: String,
        onCancelled: () -> Unit,
        onIndexSelected: (Int) -> Unit,
    ) {
        // The title and options are set before show, so every prompt shows the current request's
        // labels.
        bottomDialogFragment.apply {
            setTitle(title)
            setOptions(
                listOf(
                    optionPickTitle,
                    optionRecordTitle
                ),
                { onIndexSelected(it) },
                { onCancelled() }
            )
            // With no activity attached, the sheet is not shown and no prompt event follows.
            this@FendatorFilePicker.activity?.apply {
                show(this.supportFragmentManager, ACTION_SHEET_ID)
            }
        }

    }

    fun requestPermission(aliases: Array<String>, call: PluginCall, callbackName: String) {
        requestPermissionForAliases(aliases, call, callbackName)
    }

}
