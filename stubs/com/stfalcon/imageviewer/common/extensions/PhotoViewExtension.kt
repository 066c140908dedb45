// Stand-in for the image viewer library's extension (the library is not served): only what
// DefaultViewHolder calls.
package com.stfalcon.imageviewer.common.extensions

import com.github.chrisbanes.photoview.PhotoView

fun PhotoView.resetScale(animate: Boolean) = setScale(minimumScale, animate)
