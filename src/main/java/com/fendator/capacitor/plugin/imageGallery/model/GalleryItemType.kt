/*
 * Maps a stored type string back to its constant, falling back to IMAGE when nothing matches.
 */
package com.fendator.capacitor.plugin.imageGallery.model

enum class GalleryItemType(val value: String) {
    IMAGE("image"),
    GIF_IMAGE("gif");

    companion object {
        fun fromString(type: String): GalleryItemType {
            return values().firstOrNull { it.value == type } ?: IMAGE
        }
    }
}
