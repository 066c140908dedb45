package com.fendator.capacitor.plugin.filePicker.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Temp files for camera captures, shared with the camera app through the app's FileProvider.
 */
class TemporaryFileProvider(private val context: Context) {
    /**
     * Created in the cache dir, which the system may clear. The prefix must be at least three
     * characters, or createTempFile throws.
     */
    fun createTempFile(prefix: String, suffix: String): File = File.createTempFile(prefix, suffix, context.cacheDir)

    /**
     * The authority must match the FileProvider the manifest declares as "<package>.fileprovider".
     */
    fun getUriFromFile(file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /**
     * Null when the resolver does not know the type.
     */
    fun getMimeTypeFromUri(uri: Uri): String? = context.contentResolver.getType(uri)
}
