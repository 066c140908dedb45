/*
 * Where a picture comes from. fromValue matches names ignoring case and returns null for anything
 * else.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel.dto

enum class CameraSource {
    CAMERA,
    GALLERY,
    PROMPT;

    companion object {
        fun fromValue(value: String?): CameraSource? = entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
