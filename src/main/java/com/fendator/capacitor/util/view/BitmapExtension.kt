package com.fendator.capacitor.util.view

import android.graphics.Bitmap
import kotlin.math.roundToInt

/**
 * A box blur of a copy scaled by [scale]: each channel of a pixel becomes the mean of the pixels
 * within [radius] of it, first along the rows, then along the columns. Null when the scaled copy
 * would be empty.
 */
fun Bitmap.blur(scale: Float, radius: Int): Bitmap? {
    // E.g. 1000 x 600 at scale 0.1 gives 100 x 60.
    val width = (width * scale).roundToInt()
    val height = (height * scale).roundToInt()
    if (width <= 0 || height <= 0) return null

    // The copy is a mutable ARGB_8888 bitmap, which setPixels needs and whose byte layout the blur
    // reads.
    val bitmap = Bitmap.createScaledBitmap(this, width, height, true).copy(Bitmap.Config.ARGB_8888, true)
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    // Rows: consecutive pixels are 1 apart and rows start width apart. Columns then swap the two.
    val rows = boxBlur(pixels, width, height, 1, width, radius)
    val blurred = boxBlur(rows, height, width, width, 1, radius)
    bitmap.setPixels(blurred, 0, width, 0, 0, width, height)
    return bitmap
}

/**
 * Blurs [lineCount] lines of [length] pixels; [step] is the distance between two pixels of a line
 * and [lineStep] the distance between the starts of two lines.
 */
private fun boxBlur(pixels: IntArray, length: Int, lineCount: Int, step: Int, lineStep: Int, radius: Int): IntArray {
    // A separate output, so every mean reads only unblurred input.
    val out = IntArray(pixels.size)
    for (line in 0 until lineCount) {
        val start = line * lineStep
        for (i in 0 until length) {
            // At the edges the window is cut short and the mean covers only the pixels inside it,
            // e.g. radius 2 at i = 0 averages pixels 0 to 2.
            val from = (i - radius).coerceAtLeast(0)
            val to = (i + radius).coerceAtMost(length - 1)
            val sums = IntArray(4)
            for (j in from..to) {
                val pixel = pixels[start + j * step]
                // Channel 0 is the lowest byte (blue) and channel 3 the highest (alpha).
                for (channel in 0..3) sums[channel] += (pixel ushr (channel * 8)) and 0xFF
            }
            val count = to - from + 1
            // Integer division truncates, e.g. a sum of 10 over 3 pixels gives 3.
            out[start + i * step] = (0..3).fold(0) { color, channel -> color or ((sums[channel] / count) shl (channel * 8)) }
        }
    }
    return out
}
