/*
 * Shows the current user's message threads, both post conversations and chat groups, in one list
 * backed by a shared Vector. onResume checks online status and, if online, starts loadPosts.
 * loadPosts replaces the list with PostChatUser rows and then chains loadGroups. loadGroups
 * appends ChatGroupUser rows, stamps every row with a lastMessageDate, sorts the rows newest first
 * and switches between the list and the empty message. Tapping a row opens PostMessagesActivity or
 * GroupMessagesActivity, depending on which listener callback the adapter fires.
 */
package com.elvotia.nanoapp.ui.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.extension.RxExtensions
import com.elvotia.nanoapp.ui.common.BaseFragment
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.orhanobut.logger.Logger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.functions.Consumer
import java.util.ArrayList
import java.util.Date
import java.util.Vector

class MessageGroupsFragment : BaseFragment(), MessageSelectListener, ChatGroupsListener {
    /**
     * The adapter reads the same list object as groups, so changes to groups followed by
     * notifyDataSetChanged are what refresh the ListView.
     */
    protected lateinit var chatGroupsAdapter: ChatGroupsAdapter
    /**
     * Holds post rows and chat-group rows mixed together; it stays null until onViewCreated, and
     * the loaders dereference it with !!.
     */
    private var groups: MutableList<ParseObject>? = null

    override fun getRootLayoutRes(): Int = R.layout.fragment_messages

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val messagesTitle = requireView().findViewById<TextView>(R.id.getStartedMessage)
        messagesTitle.typeface = regularTypeface

        // It must be a Vector, because the next line casts groups to Vector when building the
        // adapter.
        groups = Vector()

        chatGroupsAdapter = ChatGroupsAdapter(getMContext(), groups as Vector<ParseObject>, this, this)
        val chatsList = requireView().findViewById<ListView>(R.id.listViewChats)
        chatsList.adapter = chatGroupsAdapter
    }

    override fun onResume() {
        super.onResume()
        updateOnlineStatus()

        // When offline nothing is reloaded, and the list keeps whatever it last showed.
        if (onlineStatus) {
            loadPosts()
        }
    }

    override fun onMessageSelected(chatItem: ParseObject) {
        updateOnlineStatus()
        if (onlineStatus) {
            val intent = Intent(getMContext(), PostMessagesActivity::class.java)
            // The post and its createdUser are available here because loadPosts includes both
            // "post" and "post.createdUser" in its query.
            intent.putExtra(PostMessagesActivity.Companion.postKey, chatItem.getParseObject("post")!!)
            intent.putExtra(PostMessagesActivity.Companion.postUserKey, chatItem.getParseObject("post")!!.getParseUser("createdUser"))

            startActivity(intent)

            activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation)
        } else {
            showErrorDialog("It looks like you have lost your network connection. Please connect to a network and try again!")
        }
    }

    override fun onChatGroupSelected(chatItem: ParseObject) {
        updateOnlineStatus()
        if (onlineStatus) {
            val group = chatItem.getParseObject("chatGroup")!!

            var otherUser: ParseUser? = null
            // Picks a member whose objectId differs from the current user; with several such
            // members the last one wins, and if none differ otherwise stays null.
            for (user in group.getList<ParseUser>("usersList")!!) {
                if (user.objectId != currentUser!!.objectId) {
                    otherUser = user
                }
            }

            // If no other member was found, the tap does nothing and shows no error.
            if (otherUser != null) {
                val intent = Intent(getMContext(), GroupMessagesActivity::class.java)
                intent.putExtra(GroupMessagesActivity.CHAT_KEYS.chatGroupKey, group)
                intent.putExtra(GroupMessagesActivity.CHAT_KEYS.otherUserKey, otherUser)

                startActivity(intent)

                activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation)
            }
        } else {
            showErrorDialog("It looks like you have lost your network connection. Please connect to a network and try again!")
        }
    }

    private fun loadPosts() {
        requireView().findViewById<View>(R.id.llProgressBar).visibility = View.VISIBLE

        val createObservable = Observable.create(ObservableOnSubscribe<List<ParseObject>> { emitter ->
            val posts = ParseQuery.getQuery<ParseObject>("Post")
            // Limits the results to posts with at least one message, so PostChatUser rows for
            // silent posts are left out.
            posts.whereGreaterThan("messageCount", 0)

            val query = ParseQuery.getQuery<ParseObject>("PostChatUser")
            query.whereEqualTo("company", getCurrentCompany())
            query.whereEqualTo("user", currentUser)
            query.whereEqualTo("status", "active")
            query.whereMatchesQuery("post", posts)
            // The included post and post creator are used later by onMessageSelected and by the
            // date stamping in loadGroups.
            query.include("post")
            query.include("post.createdUser")
            // This order is not kept, because loadGroups re-sorts the whole list by
            // lastMessageDate.
            query.orderByDescending("updatedAt")

            // The find runs in the background, which is why the subscription below uses observeOn
            // to switch back to the main thread before touching views.
            query.findInBackground(PostsFindCallback(emitter))
        })

        val postsSubscription = createObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<ParseObject>> { parseObjects ->
                    requireView().findViewById<View>(R.id.llProgressBar).visibility = View.GONE

                    // Clearing first drops both the old post rows and the chat-group rows from the
                    // previous load, so repeated onResume calls do not pile up duplicates.
                    groups!!.clear()

                    groups!!.addAll(parseObjects)
                    chatGroupsAdapter.notifyDataSetChanged()

                    // Chat groups load only after posts succeed; if the post query fails, the
                    // group rows are never fetched.
                    loadGroups()
                }, Consumer<Throwable> { throwable ->
                    Logger.e(throwable.message.toString())
                    Logger.d(Log.getStackTraceString(throwable))

                    requireView().findViewById<View>(R.id.llProgressBar).visibility = View.GONE

                    showErrorDialog(throwable.message.toString())
                })



        // Registers the subscription with the fragment's autoDisposable container instead of
        // leaving it unmanaged.
        RxExtensions.addTo(postsSubscription, autoDisposable)
    }

    private fun loadGroups() {
        requireView().findViewById<View>(R.id.llProgressBar).visibility = View.VISIBLE

        val createObservable = Observable.create(ObservableOnSubscribe<List<ParseObject>> { emitter ->
            val chatGroups = ParseQuery.getQuery<ParseObject>("ChatGroup")
            // With a single-element list, this matches only groups whose usersList contains the
            // current user.
            chatGroups.whereContainsAll("usersList", ArrayList(mutableListOf<ParseUser>(currentUser!!)))
            chatGroups.whereEqualTo("status", "active")

            val query = ParseQuery.getQuery<ParseObject>("ChatGroupUser")
            query.whereEqualTo("company", getCurrentCompany())
            query.whereEqualTo("user", currentUser)
            query.whereEqualTo("status", "active")
            query.whereMatchesQuery("chatGroup", chatGroups)
            query.include("chatGroup")
            // Fetches the member users with the group, so onChatGroupSelected can compare their
            // objectIds.
            query.include("chatGroup.usersList")
            query.orderByDescending("updatedAt")

            query.findInBackground(GroupsFindCallback(emitter))
        })

        val groupsSubscription = createObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<ParseObject>> { parseObjects ->
                    requireView().findViewById<View>(R.id.llProgressBar).visibility = View.GONE

                    // Appends rather than clears, so the post rows from loadPosts stay and both
                    // kinds end up in one list.
                    groups!!.addAll(parseObjects)

                    // Every row is stamped, post rows included, so the comparator has one field to
                    // read. For example, a post row whose post has day 3 and a group row whose
                    // chatGroup has day 5 sort with the group row first.
                    for (parseObj in groups!!) {
                        if (parseObj.getParseObject("post") != null) {
                            parseObj.put("lastMessageDate", parseObj.getParseObject("post")!!.getDate("lastMessageDate")!!)
                        } else if (parseObj.getParseObject("chatGroup") != null) {
                            parseObj.put("lastMessageDate", parseObj.getParseObject("chatGroup")!!.getDate("lastMessageDate")!!)
                        } else {
                            // A row with neither a post nor a chatGroup gets the current time,
                            // which puts it at the top after sorting.
                            parseObj.put("lastMessageDate", Date())
                        }
                    }
                    if (groups!!.size > 1) {
                        groups!!.sortWith(GroupsComparator())
                    }

                    chatGroupsAdapter.notifyDataSetChanged()

                    // The empty-state and list visibility are switched only here, after both loads
                    // have finished.
                    if (groups!!.size > 0) {
                        requireView().findViewById<LinearLayout>(R.id.noDataMessage).visibility = View.GONE
                        requireView().findViewById<ListView>(R.id.listViewChats).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.noDataMessage).visibility = View.VISIBLE
                        requireView().findViewById<ListView>(R.id.listViewChats).visibility = View.GONE
                    }
                }, Consumer<Throwable> { throwable ->
                    Logger.e(throwable.message.toString())
                    Logger.d(Log.getStackTraceString(throwable))

                    requireView().findViewById<View>(R.id.llProgressBar).visibility = View.GONE

                    // On failure the list keeps the post rows that loadPosts already added, and
                    // they remain unsorted.
                    showErrorDialog(throwable.message.toString())
                })



        RxExtensions.addTo(groupsSubscription, autoDisposable)
    }
}
