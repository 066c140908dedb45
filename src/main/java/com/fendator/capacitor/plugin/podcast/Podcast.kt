/*
 * Describes one audio episode and converts it into the forms the media stack needs. It becomes a
 * Parcelable stored in a Bundle under a fixed key, or a media3 MediaItem with metadata. The title
 * is stripped of audio file extensions in init, so instances built by copy() or read from a Parcel
 * also hold the cleaned title.
 */
package com.fendator.capacitor.plugin.podcast

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes

data class Podcast(
    val audioUrl: String,
    val imageUrl: String,
    var title: String,
    val subtitle: String,
) : Parcelable {
    companion object {
        const val MEDIA_ID = "podcast"
        const val BUNDLE_KEY = MEDIA_ID

        @JvmField
        val CREATOR: Parcelable.Creator<Podcast> = object : Parcelable.Creator<Podcast> {
            override fun createFromParcel(parcel: Parcel): Podcast {
                return Podcast(parcel)
            }

            override fun newArray(size: Int): Array<Podcast?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null when extras are null, lack the key, or hold a Parcelable of another type.
         */
        fun fromBundle(extras: Bundle?): Podcast? {
            return if (extras != null && extras.containsKey(BUNDLE_KEY)) {
                extras.getParcelable<Parcelable>(BUNDLE_KEY) as? Podcast
            } else {
                null
            }
        }
    }

    /**
     * init runs after the primary constructor has assigned title, so it sees the raw value and
     * overwrites it.
     */
    init {
        title = stripOutFileTypeFromTitle()
    }

    /**
     * The reads must follow the order used by writeToParcel: audioUrl, imageUrl, title, subtitle.
     * A null string becomes empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
    )

    private fun stripOutFileTypeFromTitle(): String {
        // Each extension is removed anywhere in the title, not only at the end: "Intro.mp3
        // notes.wav" becomes "Intro notes".
        return title.replace(".mp3", "")
            .replace(".wav", "")
            .replace(".m4a", "")
            .replace(".ogg", "")
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putParcelable(BUNDLE_KEY, this@Podcast)
        }
    }

    fun toMediaItem(): MediaItem {
        return MediaItem.Builder().apply {
            // Every item gets the same media id, whichever episode it holds.
            setMediaId(MEDIA_ID)
            setUri(Uri.parse(audioUrl))
            // The mime type is fixed to MPEG audio whatever audioUrl points to.
            setMimeType(MimeTypes.AUDIO_MPEG)
            setMediaMetadata(toMetadata())
        }.build()
    }

    private fun toMetadata(): MediaMetadata {
        return MediaMetadata.Builder().apply {
            setTitle(title)
            setSubtitle(subtitle)
            // subtitle is also used as the artist.
            setArtist(subtitle)

            // An empty imageUrl leaves the artwork unset instead of parsing an empty uri.
            if (imageUrl.isNotEmpty()) {
                setArtworkUri(Uri.parse(imageUrl))
            }

            setIsPlayable(true)
        }.build()
    }

    /**
     * The field order here sets the read order in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(audioUrl)
        parcel.writeString(imageUrl)
        parcel.writeString(title)
        parcel.writeString(subtitle)
    }

    override fun describeContents(): Int {
        return 0
    }
}
