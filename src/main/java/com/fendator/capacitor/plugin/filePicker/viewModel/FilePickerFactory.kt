/*
 * Builds the file picker's path creator and temp file provider. Each call returns a new instance,
 * made from the given bridge or context.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel

import android.content.Context
import com.fendator.capacitor.plugin.filePicker.util.MediaPortablePathCreator
import com.fendator.capacitor.plugin.filePicker.util.TemporaryFileProvider
import com.getcapacitor.Bridge

object FilePickerFactory {
    fun createMediaPortablePathCreator(bridge: Bridge) = MediaPortablePathCreator(bridge)

    fun createTemporaryFileProvider(context: Context) = TemporaryFileProvider(context)
}
