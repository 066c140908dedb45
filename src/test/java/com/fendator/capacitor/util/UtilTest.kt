/*
 * Robolectric tests, with native graphics so pixel values are real, cover two utilities. One
 * checks that BlurTransformation shrinks and blurs a bitmap, hands back the input when scaling
 * leaves too little, and compares and keys itself by its settings. The other checks that
 * WritePermissionJobExecutor runs a job at once by default, but with SDK_INT forced to 28 asks for
 * storage permission first and runs the job only if it is granted.
 */
package com.fendator.capacitor.util

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import coil.size.Size
import com.fendator.capacitor.host.WebPage
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor
import com.fendator.capacitor.util.view.BlurTransformation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UtilTest {

    @Test
    fun blurAveragesAScaledCopy() {
        val input = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply {
            // The left half stays transparent black (red 0) and the right half becomes white, so
            // the halves meet at x = 10.
            for (x in 10 until 20) for (y in 0 until 20) setPixel(x, y, Color.WHITE)
        }
        val output = runBlocking { BlurTransformation(radius = 2).transform(input, Size.ORIGINAL) }
        assertEquals(10, output.width)
        val edge = Color.red(output.getPixel(5, 5))
        // Source x = 10 maps to output x = 5, so a blurred edge mixes both halves into a red
        // strictly between 0 and 255.
        assertTrue(edge in 1..254)

        val tooSmall = BlurTransformation(scale = 0.01f)
        // 20 × 0.01 gives 0.2 pixel, and the same input instance is expected back.
        assertSame(input, runBlocking { tooSmall.transform(input, Size.ORIGINAL) })
        assertNotEquals(BlurTransformation(radius = 5), BlurTransformation(radius = 5, scale = 0.3f))
        assertNotEquals(BlurTransformation(radius = 5).cacheKey, BlurTransformation(radius = 6).cacheKey)
    }

    @Test
    fun writeJobsRunAtOnceFromApi29AndAfterThePermissionBelow() {
        var runs = 0
        WritePermissionJobExecutor(WebPage.start().activity).perform { runs++ }
        assertEquals(1, runs)

        // The runs counter carries over from the first job, so a denial leaves it at 1 and a grant
        // raises it to 2.
        listOf(PackageManager.PERMISSION_DENIED to 1, PackageManager.PERMISSION_GRANTED to 2).forEach { (result, expectedRuns) ->
            lateinit var executor: WritePermissionJobExecutor
            val activity = WebPage.start {
                shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
                executor = WritePermissionJobExecutor(this)
            }.activity
            executor.perform { runs++ }
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            assertEquals(expectedRuns, runs)
        }
        // After the granted case, the latest toast is still the message from the denial.
        assertEquals("Permission not granted.", ShadowToast.getTextOfLatestToast())
    }
}
