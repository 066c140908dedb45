/*
 * Image or video. fromValue matches the name ignoring case, and returns null otherwise.
 */
package com.fendator.capacitor.plugin.filePicker.viewModel.dto

enum class MediaItemType {
    IMAGE,
    VIDEO;

    companion object {
        fun fromValue(value: String?): MediaItemType? = entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
