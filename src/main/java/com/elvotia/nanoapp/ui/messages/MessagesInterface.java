package com.elvotia.nanoapp.ui.messages;

import com.parse.ParseObject;

/**
 * Callbacks for the configure and delete icons on a message row.
 */
public interface MessagesInterface {

    void onConfigure(final ParseObject chatGroupUser);

    void onDelete(final ParseObject chatGroupUser);
}
