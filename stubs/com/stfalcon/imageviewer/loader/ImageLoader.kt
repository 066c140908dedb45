// Stand-in for the image viewer library's loader interface (the library is not served): the
// caller supplies how an image is loaded into a view.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
