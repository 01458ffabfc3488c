package com.elvotia.nanoapp.ui.messages;

import com.elvotia.nanoapp.utils.AppLogger;
import com.parse.ProgressCallback;

/**
 * Logs thumbnail upload progress as a percentage, for example "45%", under the
 * thumbnail-image-sync tag.
 */
final class ThumbnailProgressCallback implements ProgressCallback {
    public static final ThumbnailProgressCallback INSTANCE = new ThumbnailProgressCallback();

    ThumbnailProgressCallback() {
    }

    @Override
    public final void done(final Integer percentDone) {
        final AppLogger instance = AppLogger.instance;
        final StringBuilder sb = new StringBuilder();
        sb.append((int) percentDone);
        sb.append("%");
        instance.logDebug("thumbnail-image-sync", sb.toString());
    }
}
