/*
 * Groups four packed ARGB colour ints for text, background and highlight.
 */
package com.fendator.capacitor.util.system

import androidx.annotation.ColorInt

data class ColorSet(
    @ColorInt val text: Int,
    @ColorInt val background: Int,
    @ColorInt val highlight: Int,
    @ColorInt val textOnHighlight: Int,
)
