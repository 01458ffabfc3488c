// Stand-in for the dhaval2404 ImagePicker library (1.x API): start() opens the stand-in
// ImagePickerActivity, which lets the system picker (ACTION_GET_CONTENT) choose an image and copies
// it, scaled down to maxResultSize, into a file in the app's cache dir. crop() only records the
// flag: there is no crop screen and no camera.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import java.io.File

class ImagePicker {
    companion object {
        const val RESULT_ERROR = 64

        internal const val EXTRA_MIME_TYPES = "imagepicker.extra.mime_types"
        internal const val EXTRA_MAX_WIDTH = "imagepicker.extra.max_width"
        internal const val EXTRA_MAX_HEIGHT = "imagepicker.extra.max_height"
        internal const val EXTRA_FILE_PATH = "imagepicker.extra.file_path"
        internal const val EXTRA_ERROR = "imagepicker.extra.error"

        fun with(activity: Activity): Builder = Builder(activity)

        fun getFilePath(data: Intent?): String? = data?.getStringExtra(EXTRA_FILE_PATH)

        fun getFile(data: Intent?): File? = getFilePath(data)?.let { File(it) }

        fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown error"
    }

    /**
     * The library's Builder also offers compress, cameraOnly and galleryOnly; this one has none of
     * them, and its start always picks from the gallery.
     */
    class Builder(private val activity: Activity) {
        private var crop = false
        private var mimeTypes = arrayOf<String>()
        private var maxWidth = 0
        private var maxHeight = 0

        fun crop(): Builder {
            crop = true
            return this
        }

        fun galleryMimeTypes(mimeTypes: Array<String>): Builder {
            this.mimeTypes = mimeTypes
            return this
        }

        /** 0 (the default) means no limit. */
        fun maxResultSize(width: Int, height: Int): Builder {
            maxWidth = width
            maxHeight = height
            return this
        }

        fun start(reqCode: Int) {
            val intent = Intent(activity, ImagePickerActivity::class.java)
                .putExtra(EXTRA_MIME_TYPES, mimeTypes)
                .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                .putExtra(EXTRA_MAX_HEIGHT, maxHeight)
            activity.startActivityForResult(intent, reqCode)
        }
    }
}
