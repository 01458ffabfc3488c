package com.elvotia.nanoapp.ui.posts;

import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Taps on a post row: another user's name or avatar, edit, your own name or avatar, check-in,
 * messages and delete.
 */
public interface PostCallbacks {
    void onUserClicked(ParseUser user);

    void onEditClicked(ParseObject post);

    void onOwnUserClicked();

    void onCheckInClicked(ParseObject post);

    void onMessagesClicked(ParseObject post);

    void onDeleteClicked(ParseObject post);
}
