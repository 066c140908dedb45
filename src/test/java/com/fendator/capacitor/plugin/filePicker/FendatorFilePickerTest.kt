/*
 * Exercises the file picker plugin's getMediaItem call end to end: the prompt sheet, the gallery
 * pick, the camera capture and its refusals. Each test calls start to build a fresh page,
 * optionally with the camera feature, then posts getMediaItem and answers the started activity
 * through Robolectric's shadow, reading the plugin's reply from the last settled message.
 * Rejections are read through the errorMessage extension.
 */
package com.fendator.capacitor.plugin.filePicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.fendator.capacitor.host.WebPage
import com.fendator.capacitor.plugin.filePicker.view.OptionListBottomSheetDialogFragment
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorFilePickerTest {
    private lateinit var page: WebPage
    private val activity get() = page.activity

    private fun start(hasCamera: Boolean = false) {
        // FileProvider caches roots across tests; each test has its own data dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        page = WebPage.start {
            // The feature is set in the start lambda, before the page is running; hasCamera
            // defaults to false.
            shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, hasCamera)
            // Android asks one permission set at a time
            shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Returns the messages settled so far; the reply can come later, after a sheet choice or an
     * activity result.
     */
    private fun getMediaItem(options: String) = page.post("FendatorFilePicker", "getMediaItem", JSONObject(options))

    /** Answers the last activity started for a result. */
    private fun answer(resultCode: Int, data: Intent? = null): JSONObject {
        // nextStartedActivityForResult consumes the entry, so each started activity is answered
        // once.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        // last() takes the newest message, which is the plugin's reply to this result.
        return JSONObject(page.settle().last())
    }

    /**
     * Rejections carry their text at error.message.
     */
    private val JSONObject.errorMessage get() = getJSONObject("error").getString("message")

    @Test
    fun promptShowsTheLabelsAndItsOptionsLeadToGalleryOrCancel() {
        start()
        getMediaItem("""{"requestedMediaType":"VIDEO","promptLabelPick":"Pick one"}""")
        val sheet = activity.supportFragmentManager.findFragmentByTag(FendatorFilePicker.ACTION_SHEET_ID) as OptionListBottomSheetDialogFragment
        val rows = sheet.requireView() as LinearLayout
        // The rows are the title for the media type, then the promptLabelPick text, then the
        // camera option; for VIDEO this reads Video, Pick one, Record video.
        assertEquals(listOf("Video", "Pick one", "Record video"), (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text })

        // Row 1 is the pick row; settle lets the click's work reach the started activity.
        rows.getChildAt(1).performClick()
        page.settle()
        // peek leaves the request in place so answer can consume it.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        // Cancelling the picker rejects with wording that names the video app.
        assertEquals("User cancelled videos app", answer(Activity.RESULT_CANCELED).errorMessage)

        getMediaItem("""{"requestedMediaType":"IMAGE","source":"PROMPT"}""")
        // onCancel is called on the sheet found earlier, and the IMAGE request rejects with the
        // photos wording.
        sheet.onCancel(sheet.requireDialog())
        assertEquals("User cancelled photos app", JSONObject(page.settle().last()).errorMessage)
    }

    @Test
    fun galleryResolvesThePickedItem() {
        start()
        getMediaItem("""{"requestedMediaType":"IMAGE","source":"GALLERY"}""")
        assertEquals("image/*", shadowOf(activity).peekNextStartedActivityForResult().intent.type)
        val file = File(activity.cacheDir, "pic.jpg").apply { writeText("jpeg") }
        // The authority must match the app's FileProvider declaration, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "com.fendator.capacitor.fileprovider", file)

        // The picked uri is handed back as the result intent's data.
        val data = answer(Activity.RESULT_OK, Intent().setData(uri)).getJSONObject("data")
        assertEquals(uri.toString(), data.getString("path"))
        // webPath points under the bridge's local url with the _capacitor_ prefix, so the web page
        // can load it; only the prefix is checked.
        assertTrue(data.getString("webPath").startsWith(page.bridge.localUrl + "/_capacitor_"))
        // The mime type follows from the picked .jpg file.
        assertEquals("image/jpeg", data.getString("mimeType"))
    }

    @Test
    fun cameraCapturesIntoATempFileAfterThePermission() {
        start(hasCamera = true)
        // Camera permission is granted up front so no request comes before the capture.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        getMediaItem("""{"requestedMediaType":"VIDEO","source":"CAMERA"}""")
        val capture = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.action)
        // The capture intent carries the target uri as EXTRA_OUTPUT; reading it without a class
        // argument is deprecated, hence the suppression.
        @Suppress("DEPRECATION") val output = capture.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The file name is VIDEO_, eight digits, an underscore and six digits, then an optional
        // number and .mp4, e.g. VIDEO_12345678_123456_7.mp4.
        assertTrue(output.toString(), output.lastPathSegment!!.matches(Regex("VIDEO_\\d{8}_\\d{6}_\\d*\\.mp4")))

        // the camera app writes to the uri
        activity.contentResolver.openOutputStream(output)!!.use { it.write("mp4".toByteArray()) }
        // No data intent is passed: the reply's path is the uri the plugin handed to the camera.
        val data = answer(Activity.RESULT_OK).getJSONObject("data")
        assertEquals(output.toString(), data.getString("path"))
        assertEquals("video/mp4", data.getString("mimeType"))

        // Without requestedMediaType the cancel wording uses photos.
        getMediaItem("""{"source":"CAMERA"}""")
        assertEquals("User cancelled photos app", answer(Activity.RESULT_CANCELED).errorMessage)
    }

    @Test
    fun cameraRejectsWithoutACameraOrPermission() {
        start()
        // Without the camera feature the rejection is already among the messages post returns.
        assertEquals("Device doesn't have a camera available", JSONObject(getMediaItem("""{"source":"CAMERA"}""").last()).errorMessage)

        // start replaces page with one that has a camera but no granted camera permission.
        start(hasCamera = true)
        getMediaItem("""{"source":"CAMERA"}""")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // Denying the request gives the same message as having no camera.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Device doesn't have a camera available", JSONObject(page.settle().last()).errorMessage)
    }
}
