/*
 * Makes thumbnails by reusing BitmapLoader with 320 as both bounds, so the result fits a 320
 * square with its aspect ratio kept.
 */
package com.elvotia.nanoapp.utils

import android.graphics.Bitmap

class ThumbnailLoader {
    companion object {
        private const val THUMBNAIL_SIZE = 320

        /** Decodes an image file to a thumbnail of at most 320 x 320. */
        @JvmStatic
        fun loadThumbnail(path: String): Bitmap? = BitmapLoader.instance.loadBitmap(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE)
    }
}
