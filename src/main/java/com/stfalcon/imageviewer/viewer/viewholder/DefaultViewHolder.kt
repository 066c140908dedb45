/*
 * Binds a pager position to its PhotoView. bind stores the position and passes the image to
 * imageLoader, and nothing loads while imageLoader is null. isScaled and resetScale read and reset
 * the zoom.
 */
package com.stfalcon.imageviewer.viewer.viewholder

import android.view.View
import android.widget.ImageView
import com.github.chrisbanes.photoview.PhotoView
import com.stfalcon.imageviewer.common.extensions.resetScale
import com.stfalcon.imageviewer.common.pager.RecyclingPagerAdapter
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.adapter.ImagesPagerAdapter

/**
 * Image loading ViewHolder that loads the image into the provided
 * [com.github.chrisbanes.photoview.PhotoView] through its [ImageLoader].
 */
@SuppressWarnings("LeakingThis")
open class DefaultViewHolder<T>(itemView: View) : RecyclingPagerAdapter.ViewHolder(itemView) {
    /**
     * Uses the item view itself when it is a PhotoView, and otherwise looks up the child with
     * ImagesPagerAdapter.photoViewId.
     */
    private var photoView: PhotoView? = (itemView as? PhotoView)
        ?: itemView.findViewById(ImagesPagerAdapter.photoViewId)

    /**
     * True only when zoomed past scale 1, and false when photoView is null.
     */
    open val isScaled: Boolean
        get() = photoView?.run { scale > 1f } ?: false

    internal var imageLoader: ImageLoader<T>? = null

    open fun resetScale() = photoView?.resetScale(true)

    open fun bind(position: Int, image: T) {
        this.position = position
        imageLoader?.loadImage(photoView as ImageView, image)
    }

    open fun onDialogClosed() {

    }

    open fun setIsVisible(isVisible: Boolean) {

    }
}
