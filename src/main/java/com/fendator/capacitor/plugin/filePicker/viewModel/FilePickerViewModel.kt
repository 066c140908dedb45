/*
 * Turns picker events into a stream of actions for the UI to carry out. A MediaItemRequested event
 * sets the requested media type that later branches read, then leads to a gallery request, a
 * camera path or a prompt. Camera capture passes through a permission step, after which a temp
 * file is created and its URI is kept for NewMediaItemTaken. Flows end in ForwardResult: Success
 * with path, portable path and MIME type, or Error with a message.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import android.net.Uri

import androidx.lifecycle.ViewModel

import com.fendator.capacitor.plugin.filePicker.util.MediaPortablePathCreator
import com.fendator.capacitor.plugin.filePicker.util.TemporaryFileProvider
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerAction.ForwardResult
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerAction.Init
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerAction.RequestMedia
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerAction.RequestMedia.RequestCameraPermission
import com.fendator.capacitor.plugin.filePicker.viewModel.FilePickerAction.ShowPicker
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.CameraSource
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.CameraSource.CAMERA
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.CameraSource.GALLERY
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.CameraSource.PROMPT
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType.IMAGE
import com.fendator.capacitor.plugin.filePicker.viewModel.dto.MediaItemType.VIDEO
import com.fendator.capacitor.util.dateFormatter.CommonDateFormatter.longFormat

import java.io.File
import java.io.IOException
import java.util.Date

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FilePickerViewModel(
	private val deviceHasCamera: Boolean,
	private val mediaPortablePathCreator: MediaPortablePathCreator,
	private val tempFileProvider: TemporaryFileProvider,
) : ViewModel() {
	private val _actions = MutableStateFlow<FilePickerAction>(Init)
	val actions: StateFlow<FilePickerAction> = _actions.asStateFlow()
	/**
	 * Set only by MediaItemRequested, so branches that read it depend on that event having been
	 * handled first.
	 */
	private lateinit var requestedMediaItemType: MediaItemType
	/**
	 * Assigned when camera permission is granted and read back by NewMediaItemTaken on success.
	 */
	private lateinit var currentUri: Uri

	fun onEvent(event: FilePickerEvent) {
		when (event) {
			is FilePickerEvent.MediaItemRequested -> {
				// When fromValue returns null the type defaults to IMAGE, and likewise a null
				// source below defaults to PROMPT.
				requestedMediaItemType = MediaItemType.fromValue(event.mediaItemType) ?: IMAGE

				_actions.tryEmit(
					when (CameraSource.fromValue(event.cameraSource) ?: PROMPT) {
						GALLERY -> {
							RequestMedia.FromGallery(requestedMediaItemType)
						}
						CAMERA -> {
							requestMediaFromCameraAction()
						}
						PROMPT -> {
							showPickerAction(event.headerLabel, event.pickLabel, event.recordLabel)
						}
					}
				)
			}
			is FilePickerEvent.MediaItemPicked -> {
				val uri = event.uri
				if (uri == null) {
					// A null URI means the picker returned nothing, reported as the dismissal
					// error for the requested type.
					_actions.tryEmit(notifyUserDismissedAction())
				} else {
					// The URI string serves both as the path and as input for the portable path;
					// the MIME type is looked up from the URI itself.
					_actions.tryEmit(
						ForwardResult.Success(
							path = uri.toString(),
							portablePath = mediaPortablePathCreator.createFrom(uri.toString()),
							mimeType = tempFileProvider.getMimeTypeFromUri(uri)
						)
					)
				}
			}
			is FilePickerEvent.CameraPermissionDenied -> {
				_actions.tryEmit(ForwardResult.Error(ERROR_CAMERA_NOT_AVAILABLE))
			}
			is FilePickerEvent.CameraPermissionGranted -> {
				_actions.tryEmit(
					try {
						// Creating the file can throw IOException, which becomes the
						// camera-not-available error instead of a camera request.
						val createdFile = createMediaFile(requestedMediaItemType)
						currentUri = tempFileProvider.getUriFromFile(createdFile)

						RequestMedia.FromCamera(requestedMediaItemType, currentUri)
					} catch (ioe: IOException) {
						ForwardResult.Error(ERROR_CAMERA_NOT_AVAILABLE)
					}
				)
			}
			is FilePickerEvent.NewMediaItemTaken -> {
				// A failed capture is passed on as a null URI, so it ends as the user-dismissed
				// error rather than a success.
				val mediaItemURI = if (event.success) currentUri else null
				onEvent(FilePickerEvent.MediaItemPicked(mediaItemURI))
			}
			is FilePickerEvent.Prompt -> {
				_actions.tryEmit(
					when (event) {
						is FilePickerEvent.Prompt.SourceSelected.Camera -> requestMediaFromCameraAction()
						is FilePickerEvent.Prompt.SourceSelected.Gallery -> {
							RequestMedia.FromGallery(requestedMediaItemType)
						}
						FilePickerEvent.Prompt.Cancelled -> {
							notifyUserDismissedAction()
						}
					}
				)
			}
		}
	}

	@Throws(IOException::class)
	private fun createMediaFile(mediaItemType: MediaItemType): File {
		val prefix = when (mediaItemType) {
			IMAGE -> "JPEG"
			VIDEO -> "VIDEO"
		}
		val timeStamp = longFormat.format(Date())

		// The prefix ends with an underscore and the suffix is chosen by the same type, so images
		// get JPEG_<timestamp>_ with .jpg and videos VIDEO_<timestamp>_ with .mp4.
		return tempFileProvider.createTempFile(
			"${prefix}_${timeStamp}_",
			when (mediaItemType) {
				IMAGE -> ".jpg"
				VIDEO -> ".mp4"
			},
		)
	}

	/**
	 * Each null label is replaced by the type's default; e.g. VIDEO with only headerLabel set
	 * keeps that header and uses From Videos and Record video.
	 */
	private fun showPickerAction(headerLabel: String?, pickLabel: String?, recordLabel: String?): ShowPicker = when (requestedMediaItemType) {
		IMAGE -> {
			ShowPicker(
				headerLabel = headerLabel ?: DEFAULT_VALUE_HEADER_IMAGE,
				pickLabel = pickLabel ?: DEFAULT_VALUE_PICK_IMAGE,
				recordLabel = recordLabel ?: DEFAULT_VALUE_TAKE_PICTURE
			)
		}
		VIDEO -> {
			ShowPicker(
				headerLabel = headerLabel ?: DEFAULT_VALUE_HEADER_VIDEO,
				pickLabel = pickLabel ?: DEFAULT_VALUE_PICK_VIDEO,
				recordLabel = recordLabel ?: DEFAULT_VALUE_RECORD_VIDEO
			)
		}
	}

	/**
	 * Without a camera the flow ends at once with an error; otherwise the UI must ask for
	 * permission and reply with a permission event.
	 */
	private fun requestMediaFromCameraAction(): FilePickerAction = if (deviceHasCamera) {
		RequestCameraPermission
	} else {
		ForwardResult.Error(ERROR_CAMERA_NOT_AVAILABLE)
	}

	/**
	 * Shared by a null picker result, a failed capture and a cancelled prompt.
	 */
	private fun notifyUserDismissedAction() = ForwardResult.Error(
		when (requestedMediaItemType) {
			IMAGE -> ERROR_USER_DISMISSED_PHOTOS
			VIDEO -> ERROR_USER_DISMISSED_VIDEOS
		}
	)

	companion object {
		const val DEFAULT_VALUE_HEADER_IMAGE = "Photo"
		const val DEFAULT_VALUE_HEADER_VIDEO = "Video"
		const val DEFAULT_VALUE_PICK_IMAGE = "From Photos"
		const val DEFAULT_VALUE_PICK_VIDEO = "From Videos"
		const val DEFAULT_VALUE_TAKE_PICTURE = "Take picture"
		const val DEFAULT_VALUE_RECORD_VIDEO = "Record video"
		const val ERROR_CAMERA_NOT_AVAILABLE = "Device doesn't have a camera available"
		const val ERROR_USER_DISMISSED_PHOTOS = "User cancelled photos app"
		const val ERROR_USER_DISMISSED_VIDEOS = "User cancelled videos app"
	}
}
