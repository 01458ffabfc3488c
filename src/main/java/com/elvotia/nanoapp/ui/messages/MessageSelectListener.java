/*
 * Callback that receives a chat message object when one is selected.
 */
package com.elvotia.nanoapp.ui.messages;

import com.parse.ParseObject;

public interface MessageSelectListener {
    void onMessageSelected(ParseObject message);
}
