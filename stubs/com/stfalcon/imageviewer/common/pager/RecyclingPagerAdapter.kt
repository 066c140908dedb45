// Stand-in for the image viewer library's pager adapter (the library is not served): only the
// view holder that DefaultViewHolder extends.
package com.stfalcon.imageviewer.common.pager

import android.view.View

abstract class RecyclingPagerAdapter {
    abstract class ViewHolder(val itemView: View) {
        var position: Int = -1
    }
}
