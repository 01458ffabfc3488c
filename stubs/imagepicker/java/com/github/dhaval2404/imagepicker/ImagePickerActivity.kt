// Stand-in for the dhaval2404 ImagePicker library's picker screen: it shows nothing itself, starts
// the system picker (ACTION_GET_CONTENT, image/*) for result and copies the returned image into a
// file in the cache dir, scaled down (aspect ratio kept) when it is larger than the max result size.
// Finishes with RESULT_OK and the file path, RESULT_CANCELED on a cancel, or
// ImagePicker.RESULT_ERROR and a message on any failure.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileOutputStream

/**
 * Reads only the mime-type and max width and height extras, sends the user to the system picker
 * alone, and scales without cropping. The library's picker also offers the camera, cropping and
 * compression to a size limit, and none of these happens in this stub.
 */
class ImagePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            val mimeTypes = intent.getStringArrayExtra(ImagePicker.EXTRA_MIME_TYPES)
            if (mimeTypes != null && mimeTypes.isNotEmpty()) {
                pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
            try {
                startActivityForResult(pick, PICK_REQUEST)
            } catch (e: Exception) {
                finishWithError("No app to pick an image: ${e.message}")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_REQUEST) {
            return
        }
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val uri = data?.data
        if (uri == null) {
            finishWithError("The picker returned no image")
            return
        }
        try {
            val file = copyImage(uri)
            setResult(RESULT_OK, Intent().putExtra(ImagePicker.EXTRA_FILE_PATH, file.absolutePath))
            finish()
        } catch (e: Exception) {
            finishWithError("Could not read the picked image: ${e.message}")
        }
    }

    private fun copyImage(uri: Uri): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) {
            throw IllegalArgumentException("not an image: $uri")
        }
        val maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0)
        var scale = 1.0
        if (maxWidth > 0) scale = minOf(scale, maxWidth.toDouble() / width)
        if (maxHeight > 0) scale = minOf(scale, maxHeight.toDouble() / height)

        val png = bounds.outMimeType == "image/png"
        val file = File.createTempFile("image_picker_", if (png) ".png" else ".jpg", cacheDir)
        try {
            if (scale >= 1.0) {
                // Small enough already: the picked bytes are kept as they are.
                openStream(uri).use { input -> FileOutputStream(file).use { input.copyTo(it) } }
            } else {
                writeScaled(uri, file, png, width, height, scale)
            }
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        return file
    }

    private fun writeScaled(uri: Uri, file: File, png: Boolean, width: Int, height: Int, scale: Double) {
        val targetWidth = maxOf(1, (width * scale).toInt())
        val targetHeight = maxOf(1, (height * scale).toInt())
        // Decode at the largest power-of-two reduction that is still at least the target size.
        var sampleSize = 1
        while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2
        }
        val decoded = openStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: throw IllegalArgumentException("could not decode $uri")
        val scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)
        FileOutputStream(file).use {
            val format = if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            if (!scaled.compress(format, 90, it)) {
                throw IllegalStateException("could not write $file")
            }
        }
    }

    private fun openStream(uri: Uri) =
        contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("cannot open $uri")

    private fun finishWithError(message: String) {
        setResult(ImagePicker.RESULT_ERROR, Intent().putExtra(ImagePicker.EXTRA_ERROR, message))
        finish()
    }

    companion object {
        private const val PICK_REQUEST = 1
    }
}
