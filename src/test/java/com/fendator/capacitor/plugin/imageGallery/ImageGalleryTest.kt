/*
 * Checks the image gallery's building blocks without the plugin bridge: GalleryItem parsing from
 * JSON and parcels, ImageSavePresenter's file naming, MediaStore values and JPEG output, and the
 * image viewer's DefaultViewHolder binding and zoom reset. Native graphics mode makes bitmap
 * creation and compression run real graphics code.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Parcel
import android.provider.MediaStore.Images.ImageColumns
import android.widget.ImageView
import com.fendator.capacitor.plugin.imageGallery.download.ImageSavePresenter
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType
import com.github.chrisbanes.photoview.PhotoView
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageGalleryTest {

    @Test
    fun galleryItemsFromJsonAndParcels() {
        // An uppercase .GIF extension still yields GIF_IMAGE, so the type check ignores case.
        val gif = GalleryItem(JSONObject("""{"url":"https://x/a.GIF","width":4,"height":3,"title":"A"}"""))
        assertEquals(GalleryItem("https://x/a.GIF", 4, 3, GalleryItemType.GIF_IMAGE, "A"), gif)
        // Leaving out width makes the JSON constructor throw.
        assertThrows(JSONException::class.java) { GalleryItem(JSONObject("""{"url":"a.png","height":1}""")) }

        // Writing then rewinding the parcel to 0 lets createFromParcel read the same bytes back.
        val parcel = Parcel.obtain().apply { gif.writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(gif, GalleryItem.createFromParcel(parcel))
        val blank = Parcel.obtain().apply {
            // Values are written in the order url, width, height, type, title.
            writeString(null); writeInt(1); writeInt(2); writeString("video"); writeString(null); setDataPosition(0)
        }
        // Null strings come back as empty strings, and the type string video gives IMAGE.
        assertEquals(GalleryItem("", 1, 2, GalleryItemType.IMAGE, ""), GalleryItem.createFromParcel(blank))
    }

    @Test
    fun imageSaveNamesTheFileAndWritesAJpeg() {
        val before = System.currentTimeMillis()
        // A quoted literal pattern makes the timestamp part a fixed t, so the name is predictable.
        val presenter = ImageSavePresenter(SimpleDateFormat("'t'"))
        assertEquals("IMG_t.jpg", presenter.fileName)
        val values = presenter.contentValuesMap
        // DATE_TAKEN is milliseconds at creation, bracketed by the clock read before and after.
        val taken = values.getValue(ImageColumns.DATE_TAKEN) as Long
        assertTrue(taken in before..System.currentTimeMillis())
        // DATE_ADDED is the same instant in seconds, e.g. 1700000123456 ms gives 1700000123.
        assertEquals(taken / 1000, values[ImageColumns.DATE_ADDED])
        // IS_PENDING 1 marks the MediaStore row as still being written.
        assertEquals(1, values[ImageColumns.IS_PENDING])
        assertEquals("Pictures", values[ImageColumns.RELATIVE_PATH])

        var closed = false
        // Overriding close records that saveImageToStream closes the stream it is given.
        val stream = object : ByteArrayOutputStream() {
            override fun close() {
                closed = true
            }
        }
        presenter.saveImageToStream(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), stream)
        // FF D8 is the JPEG start-of-image marker; and 0xFF undoes the sign extension of each
        // byte.
        assertEquals(listOf(0xFF, 0xD8), stream.toByteArray().take(2).map { it.toInt() and 0xFF })
        assertTrue(closed)
        // A null stream must be accepted without throwing.
        presenter.saveImageToStream(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null)
    }

    @Test
    fun viewHolderLoadsIntoItsPhotoViewAndResetsTheScale() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val photoView = PhotoView(activity).apply { setImageDrawable(ColorDrawable(Color.RED)) }
        activity.setContentView(photoView)
        // Runs pending main-thread work, such as layout, before the holder is bound.
        shadowOf(Looper.getMainLooper()).idle()
        val loaded = mutableListOf<Pair<ImageView, String>>()
        // The loader records each call instead of fetching anything.
        val holder = DefaultViewHolder<String>(photoView).apply { imageLoader = ImageLoader { view, image -> loaded += view to image } }
        holder.bind(3, "https://x/a.png")
        assertEquals(listOf(photoView to "https://x/a.png"), loaded)
        assertEquals(3, holder.position)

        // Setting scale directly puts the view into a zoomed state.
        photoView.scale = 2f
        assertTrue(holder.isScaled)
        holder.resetScale()
        Thread.sleep(300) // the zoom animation is timed by the wall clock
        // Idling then runs the animation frames posted during the sleep, until isScaled is false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(holder.isScaled)
    }
}
