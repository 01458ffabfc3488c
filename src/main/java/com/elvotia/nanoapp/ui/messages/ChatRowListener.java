package com.elvotia.nanoapp.ui.messages;

import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Callbacks for interactions with chat rows
 */
public interface ChatRowListener {
    /**
     * Called with the sender when the profile image of a "post" row is tapped.
     */
    void onProfileClicked(ParseUser user);

    /**
     * Called on long press only for messages the current user created.
     */
    void onMessageLongClicked(ParseObject message);
}
