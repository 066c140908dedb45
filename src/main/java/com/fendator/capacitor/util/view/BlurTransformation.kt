/*
 * Coil transformation that blurs a bitmap through the blur extension, returning the unchanged
 * input when blur yields null.
 */
package com.fendator.capacitor.util.view

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation

class BlurTransformation(
    private val radius: Int = 25,
    private val scale: Float = 0.5f
) : Transformation {
    override val cacheKey: String = javaClass.name + "-" + radius + "-" + scale

    override suspend fun transform(input: Bitmap, size: Size) = input.blur(scale, radius) ?: input

    override fun equals(other: Any?): Boolean {
        // Equal radius and scale give equal cacheKey, and therefore equal instances.
        return (other as? BlurTransformation)?.cacheKey == cacheKey
    }

    override fun hashCode(): Int {
        return cacheKey.hashCode()
    }
}
