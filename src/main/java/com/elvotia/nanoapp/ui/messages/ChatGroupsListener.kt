/*
 * Callback the chat list adapter calls with the tapped group row.
 */
package com.elvotia.nanoapp.ui.messages

import com.parse.ParseObject

interface ChatGroupsListener {
    /** A chat group row (a ChatGroupUser with its "chatGroup") was tapped. */
    fun onChatGroupSelected(chatItem: ParseObject)
}
