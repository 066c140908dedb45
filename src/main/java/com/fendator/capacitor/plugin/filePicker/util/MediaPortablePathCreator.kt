package com.fendator.capacitor.plugin.filePicker.util

import android.net.Uri
import com.getcapacitor.Bridge
import com.getcapacitor.FileUtils

/**
 * Turns a picked item's uri into the path the web page can load it from.
 */
class MediaPortablePathCreator(private val bridge: Bridge) {
    /**
     * The path is rooted at the bridge's local url; null when the uri cannot be mapped to a path.
     */
    fun createFrom(path: String): String? = FileUtils.getPortablePath(bridge.context, bridge.localUrl, Uri.parse(path))
}
