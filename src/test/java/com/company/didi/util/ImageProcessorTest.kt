/*
 * Runs ImageProcessor.compressImage on real JPEG encoding: native graphics mode makes
 * Bitmap.compress produce actual bytes under Robolectric.
 */
package com.company.didi.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageProcessorTest {

    @Test
    fun compressesNoiseToAJpegOfAtMostTheGivenSize() {
        val random = Random(1)
        // Seeded random colours; OR-ing 0xFF shl 24 makes every pixel opaque.
        val noise = IntArray(800 * 800) { random.nextInt() or (0xFF shl 24) }
        val bitmap = Bitmap.createBitmap(noise, 800, 800, Bitmap.Config.ARGB_8888)
        val jpeg = ImageProcessor.compressImage(bitmap, 20)
        // 20 KB is 20 × 1024 = 20480 bytes, the same bound compressImage tests.
        assertTrue(jpeg.size <= 20 * 1024)
        // The bytes must also decode back into a bitmap.
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size))
    }
}
