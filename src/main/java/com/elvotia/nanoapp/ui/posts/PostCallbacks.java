package com.elvotia.nanoapp.ui.posts;

import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Callbacks for post events: author resolved, loaded, cancelled, updated, saved and deleted.
 */
public interface PostCallbacks {
    void onUserResolved(ParseUser user);

    void onPostLoaded(ParseObject post);

    void onCancelled();

    void onPostUpdated(ParseObject post);

    void onPostSaved(ParseObject post);

    void onPostDeleted(ParseObject post);
}
