package com.elvotia.nanoapp.ui.messages;

import com.elvotia.nanoapp.utils.AppLogger;
import com.parse.ProgressCallback;

/**
 * Logs full image upload progress as a percentage, for example "80%", under the full-image-sync
 * tag.
 */
final class FullImageProgressCallback implements ProgressCallback {
    public static final FullImageProgressCallback INSTANCE = new FullImageProgressCallback();

    FullImageProgressCallback() {
    }

    @Override
    public final void done(final Integer percentDone) {
        final AppLogger instance = AppLogger.instance;
        final StringBuilder sb = new StringBuilder();
        sb.append((int) percentDone);
        sb.append("%");
        instance.logDebug("full-image-sync", sb.toString());
    }
}
