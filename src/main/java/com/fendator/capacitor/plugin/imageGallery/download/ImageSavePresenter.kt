package com.fendator.capacitor.plugin.imageGallery.download

import android.graphics.Bitmap
import android.provider.MediaStore
import com.fendator.capacitor.util.system.SystemCallUtils
import com.fendator.capacitor.util.system.TimeHelper
import java.io.File
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The timestamp is captured once at construction, so the file name and the date columns always
 * agree; create a new presenter for each save.
 */
class ImageSavePresenter(timestampFormat: DateFormat= SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())) {

    private val timestampMillisNow = TimeHelper.getNow()

    private val timestamp = timestampFormat.format(timestampMillisNow)

    val fileName = "IMG_$timestamp.jpg"

    /**
     * DATE_TAKEN is in milliseconds; DATE_ADDED is in seconds, e.g. 1700000000123 ms becomes
     * 1700000000.
     * IS_PENDING is 1 so the entry stays hidden until it is cleared.
     */
    val contentValuesMap: Map<String, Any>
        get() = mapOf(
            MediaStore.Images.ImageColumns.MIME_TYPE to "image/jpeg",
            MediaStore.Images.ImageColumns.DATE_TAKEN to timestampMillisNow,
            MediaStore.Images.ImageColumns.DATE_ADDED to timestampMillisNow / 1000, // seconds
            MediaStore.Images.ImageColumns.RELATIVE_PATH to SystemCallUtils.picturesDirectory,
            MediaStore.Images.ImageColumns.IS_PENDING to 1,
            MediaStore.Images.ImageColumns.DISPLAY_NAME to fileName
        )

    fun getContentValuesCompat(file: File): Map<String, String> = mapOf(
        MediaStore.Images.Media.DATA to file.absolutePath
    )

    /**
     * A null stream is ignored. Failures are printed and answered with false; the stream is closed
     * either way.
     */
    fun saveImageToStream(bitmap: Bitmap, outputStream: OutputStream?): Boolean {
        if (outputStream != null) {
            try {
                return outputStream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }
}
