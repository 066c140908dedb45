/*
 * Fades a view out over 300 ms, then removes it from layout.
 */
package com.fendator.capacitor.util.view

import android.view.View

private const val HIDE_ANIMATION_MILLIS = 300L

fun View.hideWithAnimation() {
    animate().alpha(0f).setDuration(HIDE_ANIMATION_MILLIS).withEndAction { visibility = View.GONE }
}
