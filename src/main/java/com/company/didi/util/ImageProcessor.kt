package com.company.didi.util

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageProcessor {

    /**
     * Returns the bitmap as JPEG of at most maxSizeKb kilobytes: the quality drops by steps of 10,
     * and below 10 the picture is halved until it fits.
     */
    fun compressImage(bitmap: Bitmap, maxSizeKb: Int): ByteArray {
        var image = bitmap
        var quality = 100
        while (true) {
            val stream = ByteArrayOutputStream()
            image.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            if (stream.size() <= maxSizeKb * 1024) return stream.toByteArray()
            if (quality > 10) {
                quality -= 10
            } else {
                image = Bitmap.createScaledBitmap(image, maxOf(1, image.width / 2), maxOf(1, image.height / 2), true)
            }
        }
    }
}
