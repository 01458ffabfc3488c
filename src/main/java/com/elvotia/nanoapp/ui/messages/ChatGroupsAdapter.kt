/*
 * Binds each Parse row to a list item with a title and a detail line, laying out the text by
 * whether the row points to a post. Tapping a post row goes to messageSelectListener and a group
 * row to chatGroupsListener, each with the whole row. The date pattern spells out the month name,
 * then day, year and a 12-hour time with AM or PM.
 */
package com.elvotia.nanoapp.ui.messages

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elvotia.nanoapp.R
import com.parse.ParseObject
import com.parse.ParseUser
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The Messages tab's rows: post chats (PostChatUser rows with their "post") and chat groups
 * (ChatGroupUser rows with their "chatGroup"), each with the date of its last message.
 */
class ChatGroupsAdapter(context: Context, private val rows: List<ParseObject>,
                        private val messageSelectListener: MessageSelectListener,
                        private val chatGroupsListener: ChatGroupsListener) : ArrayAdapter<ParseObject>(context, R.layout.item_chat_group, rows) {
    /**
     * Loaded once per adapter and reused for every row instead of on each getView call.
     */
    private val typeface = Typeface.createFromAsset(context.assets, "SourceSansPro-Regular.ttf")
    private val dateFormat = SimpleDateFormat("MMMM dd, yyyy h:mm a", Locale.US)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when given one, so every text and listener below is set again each
        // time to overwrite the old row's values.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_chat_group, parent, false)
        val title = view.findViewById<TextView>(R.id.lblChatTitle)
        val detail = view.findViewById<TextView>(R.id.lblChatDetail)
        title.typeface = typeface
        detail.typeface = typeface
        val row = rows[position]
        // A non-null post marks a post chat; otherwise the row must carry chatGroup, or the !!
        // below throws.
        val post = row.getParseObject("post")
        val lastMessageDate = row.getDate("lastMessageDate")?.let { dateFormat.format(it) } ?: ""
        if (post != null) {
            title.text = post.getString("post")
            detail.text = lastMessageDate
            view.setOnClickListener { messageSelectListener.onMessageSelected(row) }
        } else {
            // When name is null, the title is the username of the first listed member other than
            // the current user; with no such member it is null and the title shows empty.
            val group = row.getParseObject("chatGroup")!!
            // A named group shows its name; a one-to-one chat shows the other member.
            title.text = group.getString("name") ?: group.getList<ParseUser>("usersList")
                    ?.firstOrNull { it.objectId != ParseUser.getCurrentUser().objectId }?.username
            // listOfNotNull drops a missing lastMessage, so a row without message text shows only
            // the date.
            detail.text = listOfNotNull(group.getString("lastMessage"), lastMessageDate).joinToString(" · ")
            view.setOnClickListener { chatGroupsListener.onChatGroupSelected(row) }
        }
        return view
    }
}
