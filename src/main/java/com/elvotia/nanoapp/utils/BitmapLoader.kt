/*
 * Decodes image files in two passes: first reading only the dimensions, then decoding at a
 * power-of-two subsample, and finally scaling down to fit the bounds with the aspect ratio kept.
 */
package com.elvotia.nanoapp.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

class BitmapLoader {
    /** Decodes an image file to a Bitmap no larger than maxWidth x maxHeight; null if it is no image. */
    @JvmOverloads
    fun loadBitmap(path: String, maxWidth: Int = 1080, maxHeight: Int = 1920): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        // Doubles the sample while one more halving would still reach a bound. Example: 4000x3000
        // with bounds 1080x1920 stops at 2, since 4000/4=1000 is below 1080 and 3000/4=750 below
        // 1920.
        while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth || bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2
        }
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        // For the resulting bitmap of about 2000x1500, scale is min(1, 0.54, 1.28)=0.54, giving
        // 1080x810.
        val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        if (scale == 1f) return bitmap
        // maxOf(1, ...) keeps at least one pixel on a side that would otherwise round to zero.
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
    }

    companion object {
        @JvmField
        val instance = BitmapLoader()
    }
}
