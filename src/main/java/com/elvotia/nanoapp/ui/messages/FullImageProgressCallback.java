/*
 * Logs the upload progress of a full-size image file as a percentage under the full-image-sync
 * tag. uploadFullImage passes the shared instance to ParseFile.saveInBackground.
 */
package com.elvotia.nanoapp.ui.messages;

import com.elvotia.nanoapp.utils.AppLogger;
import com.parse.ProgressCallback;

final class FullImageProgressCallback implements ProgressCallback {
    public static final FullImageProgressCallback INSTANCE;

    public final void logProgress(int progress) {
        AppLogger.Companion.logDebug("full-image-sync", progress + "%");
    }

    @Override
    public void done(Integer progress) {
        this.logProgress(progress);
    }

    static {
        INSTANCE = new FullImageProgressCallback();
    }
}
