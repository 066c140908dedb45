/*
 * Holds one gallery entry, built from JSON or a Parcel and written back to a Parcel; its kind
 * comes from the url, so "photo.GIF" becomes GIF_IMAGE and "a.png" becomes IMAGE.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale
import org.json.JSONObject

data class GalleryItem(var url: String, val width: Int, val height: Int, val type: GalleryItemType, val title: String) : Parcelable {

    /**
     * Width and height must be present, since getInt throws JSONException otherwise; a missing url
     * or title becomes an empty string.
     */
    constructor(imageObject: JSONObject) : this(
        imageObject.optString("url"),
        imageObject.getInt("width"),
        imageObject.getInt("height"),
        if(imageObject.optString("url").lowercase(Locale.getDefault()).endsWith(".gif")) { GalleryItemType.GIF_IMAGE } else { GalleryItemType.IMAGE },
        imageObject.optString("title", "")
    )

    /**
     * Must read fields in the order writeToParcel writes them; null strings become empty and
     * unknown types become IMAGE.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readInt(),
        source.readInt(),
        GalleryItemType.fromString(source.readString() ?: ""),
        source.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(url)
        writeInt(width)
        writeInt(height)
        writeString(type.value)
        writeString(title)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<GalleryItem> {
        override fun createFromParcel(source: Parcel): GalleryItem = GalleryItem(source)
        override fun newArray(size: Int): Array<GalleryItem?> = arrayOfNulls(size)
    }
}
