// Stand-in for the image viewer library's pager adapter (the library is not served): only the id
// that an item's PhotoView carries.
package com.stfalcon.imageviewer.viewer.adapter

import android.view.View

abstract class ImagesPagerAdapter {
    companion object {
        val photoViewId = View.generateViewId()
    }
}
