/*
 * Logs the upload progress of a thumbnail file as a percentage under the thumbnail-image-sync tag.
 * uploadThumbnail passes the shared instance to ParseFile.saveInBackground.
 */
package com.elvotia.nanoapp.ui.messages;

import com.elvotia.nanoapp.utils.AppLogger;
import com.parse.ProgressCallback;

final class ThumbnailProgressCallback implements ProgressCallback {
    public static final ThumbnailProgressCallback INSTANCE;

    public final void logProgress(int progress) {
        AppLogger.Companion.logDebug("thumbnail-image-sync", progress + "%");
    }

    @Override
    public void done(Integer progress) {
        this.logProgress(progress);
    }

    static {
        INSTANCE = new ThumbnailProgressCallback();
    }
}
