/*
 * Shows the members of one chat group, read from the Parse "ChatGroupUser" class, and lets admins
 * add members, change roles or remove members. onCreate binds one shared Vector to MessagesAdapter
 * and reads the group from the intent. Each onResume then calls loadChatGroupUsers, which refills
 * that Vector in place, sorts it and decides whether the current user is an admin. Row actions
 * reach the activity through MessagesInterface (onConfigure, onDelete). A role change records the
 * pressed row first, then the context menu writes roleType and updateSelectedUserRole saves it.
 * New members come back from SelectChatUsersActivity through onActivityResult, and every
 * successful write reloads the list.
 */
package com.elvotia.nanoapp.ui.messages

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.extension.RxExtensions
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import com.orhanobut.logger.Logger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.util.Date
import java.util.Vector

class ChatGroupUsersActivity : BaseActivity(), MessagesInterface {
    /**
     * The same Vector instance is handed to the adapter in onCreate. Loads change it with clear
     * and addAll rather than replacing it, so the adapter always sees the current rows.
     */
    private var chatGroupUsers: MutableList<ParseObject>? = null
    protected lateinit var chatGroupUsersAdapter: MessagesAdapter
    /**
     * Set by onConfigure or by a long-press before the context menu opens. The menu handlers read
     * it, so it must be assigned before any role item is chosen.
     */
    private lateinit var selectedChatGroupUser: ParseObject
    private var chatGroup: ParseObject? = null
    /**
     * Reset to false at the start of every successful load. It is set to true only when the
     * current user's own row has roleType "admin".
     */
    private var hasAdminRole = false
    /**
     * Ties the SelectChatUsersActivity launch to its result in onActivityResult.
     */
    private val selectUserRequestCode = 1000

    override fun getLayoutId(): Int = R.layout.activity_chat_group_users

    /**
     * Saves the role that onContextItemSelected has already put on selectedChatGroupUser. On
     * failure, revert() drops the unsaved local change so the row does not keep a role the server
     * rejected. On success, the list reloads. When offline, no save is attempted and only a dialog
     * is shown.
     */
    private fun updateSelectedUserRole() {
        updateOnlineStatus()
        if (isOnline) {
            findViewById<View>(R.id.llProgressBar).visibility = View.VISIBLE
            selectedChatGroupUser.saveInBackground(object : SaveCallback {
                override fun done(e: ParseException?) {
                    findViewById<View>(R.id.llProgressBar).visibility = View.GONE
                    if (e == null) {
                        showShortToast("Updated successfully!")
                        loadChatGroupUsers(true)
                    } else {
                        selectedChatGroupUser.revert()
                        showErrorDialog("There was an error. Please try again!")
                    }
                }
            })
        } else {
            showDialog("Offline mode", "It looks like you lost your network connection. Before making changes to users, please make sure you are online!")
        }
    }

    private fun launchSelectUserActivity() {
        // Gathers the user id of every loaded member so the picker can leave them out. This relies
        // on a load having filled chatGroupUsers with the user pointer included.
        val excludedUserIds = ArrayList<String>()
        for (chatGroupUser in chatGroupUsers!!) {
            val user = chatGroupUser.getParseUser("user")
            excludedUserIds.add(user!!.objectId)
        }

        updateOnlineStatus()
        if (isOnline) {
            val selectUserIntent = Intent(this, SelectChatUsersActivity::class.java)
            selectUserIntent.putExtra("type", "add-in")
            selectUserIntent.putExtra("excludedUserIds", excludedUserIds)
            startActivityForResult(selectUserIntent, selectUserRequestCode)
            overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation)
        } else {
            showDialog("Offline mode", "It looks like you lost your network connection. Before making changes to users, please make sure you are online!")
        }
    }

    val isAdminRole: Boolean
        get() = hasAdminRole

    /**
     * Queries the active ChatGroupUser rows of this group whose user is also active, capped at
     * 1000 results. The Parse callback is wrapped in an Observable and observed on the main
     * thread, so all view changes below run there. RxExtensions.addTo ties the subscription to
     * autoDisposable. chatGroup must already have been set by onCreate.
     */
    fun loadChatGroupUsers(displayProgressSpinner: Boolean) {
        if (displayProgressSpinner) {
            findViewById<View>(R.id.llProgressBar).visibility = View.VISIBLE
        }

        RxExtensions.addTo(Observable.create<List<ParseObject>> { emitter ->
            val userQuery = ParseUser.getQuery()
            userQuery.whereEqualTo("status", "active")
            val query = ParseQuery.getQuery<ParseObject>("ChatGroupUser")
            query.whereEqualTo("chatGroup", chatGroup!!)
            query.whereEqualTo("status", "active")
            // Keeps only rows whose user pointer matches the inner active-user query. A
            // deactivated account therefore drops out even when its membership row is still
            // active.
            query.whereMatchesQuery("user", userQuery)
            // Fetches each row's user together with the row, so the comparator's
            // getParseUser("user").getString("username") works without a separate fetch.
            query.include("user")
            query.setLimit(1000)
            query.findInBackground { chatGroupUsers, e ->
                if (e != null) {
                    emitter.onError(e)
                } else {
                    emitter.onNext(chatGroupUsers)
                }
                emitter.onComplete()
            }
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ objects ->
            findViewById<View>(R.id.llProgressBar).visibility = View.GONE
            this@ChatGroupUsersActivity.chatGroupUsers!!.clear()
            this@ChatGroupUsersActivity.chatGroupUsers!!.addAll(objects)
            for (chatGroupUser in objects) {
                val user = chatGroupUser.getParseUser("user")
                val strUser = user!!.getString("username")
            }
            // Sorts by username, ignoring case. For example, "bob", "Carol" and "dave" end up in
            // that order.
            this@ChatGroupUsersActivity.chatGroupUsers!!.sortWith(UserNameComparator)

            hasAdminRole = false
            for (chatGroupUser in objects) {
                val roleType = chatGroupUser.getString("roleType")
                val userId = chatGroupUser.getString("userId")

                // Admin status compares the row's userId string field, not the user pointer, with
                // the current user's objectId.
                if (userId == currentUser!!.objectId) {
                    if (roleType != null && roleType == "admin") {
                        hasAdminRole = true
                    }
                }
            }

            // The add-member button is visible only to admins of this group.
            if (!isAdminRole){
                val fabAddUser = findViewById<FloatingActionButton>(R.id.fab)
                fabAddUser.visibility = View.GONE
            } else {
                findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
            }

            chatGroupUsersAdapter.notifyDataSetChanged()

            // An empty result replaces the list with the no-data message. Any other result shows
            // the list again.
            if (this@ChatGroupUsersActivity.chatGroupUsers!!.size == 0) {
                findViewById<LinearLayout>(R.id.noDataMessage).visibility = View.VISIBLE
                findViewById<ListView>(R.id.listViewCompanyUser).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.noDataMessage).visibility = View.GONE
                findViewById<ListView>(R.id.listViewCompanyUser).visibility = View.VISIBLE
            }
        }) { throwable ->
            Logger.e("${throwable.message}")
            Logger.d(Log.getStackTraceString(throwable))

            // On a query error, the spinner is hidden and the exception's own message is shown in
            // the dialog.
            findViewById<View>(R.id.llProgressBar).visibility = View.GONE
            showErrorDialog("${throwable.message}")
        }, autoDisposable)
    }

    /**
     * Remembers the row, then opens the list's context menu. That menu is registered in onCreate
     * and inflated in onCreateContextMenu.
     */
    override fun onConfigure(chatGroupUser: ParseObject) {
        selectedChatGroupUser = chatGroupUser
        val userListView = findViewById<ListView>(R.id.listViewCompanyUser)
        userListView.showContextMenu()
    }

    /**
     * Removal is a soft delete. It sets status to "inactive" and saves, and the load query then
     * leaves the row out because it filters on status "active". Comparing the row's userId with
     * the current user's id picks the warning text. After a successful save, the same comparison
     * decides whether to finish the screen (the user left) or reload the list.
     */
    override fun onDelete(chatGroupUser: ParseObject) {
        updateOnlineStatus()
        if (isOnline) {
            val currentUser = ParseUser.getCurrentUser()
            val currentUserId = currentUser.objectId

            val chatGroupUserId = chatGroupUser.getString("userId")

            val message: String
            if (currentUserId.compareTo(chatGroupUserId!!) == 0) {
                message = "Are you sure you wish to leave this chat group? You will not be able to add yourself back without another user adding you!"
            } else {
                message = "Are you sure you wish to remove this user from the chat group?"
            }
            val alertDialog = MaterialAlertDialogBuilder(this)
            alertDialog.setTitle("Remove user")
            alertDialog.setMessage(message)

            alertDialog.setPositiveButton(android.R.string.yes) { dialog, which ->
                dialog.dismiss()

                chatGroupUser.put("status", "inactive")

                chatGroupUser.saveInBackground(object : SaveCallback {
                    override fun done(e: ParseException?) {
                        if (e == null) {
                            showShortToast("User has been removed successfully!")
                            if (currentUserId.compareTo(chatGroupUserId) == 0) {
                                finish()
                            } else {
                                loadChatGroupUsers(true)
                            }
                        } else {
                            showErrorDialog("There was an error. Please try again!")
                        }
                    }
                })
            }
            // A shared stateless listener, so no new object is built for each dialog.
            alertDialog.setNegativeButton(android.R.string.no, DismissClickListener)
            alertDialog.show()
        } else {
            showDialog("Offline mode", "It looks like you lost your connection to a network. Before changing app users, please make sure you are online!")
        }
    }

    /**
     * On RESULT_OK from the picker, this builds a new ChatGroupUser row that links the picked
     * user, this group and the company, with roleType "user". addUnique puts the user pointer into
     * the group's usersList without duplicating an existing entry. Both objects are saved in one
     * saveAllInBackground call, then the list reloads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Select company user
            if (requestCode == selectUserRequestCode) {
                findViewById<View>(R.id.llProgressBar).visibility = View.VISIBLE

                val selectedUserId = data!!.getStringExtra("selectedUserId")!!
                // Builds a pointer from the objectId alone. No fetch is needed to store it as a
                // reference.
                val selectedUser = ParseObject.createWithoutData(ParseUser::class.java, selectedUserId)

                val newChatGroupUser = ParseObject("ChatGroupUser")
                newChatGroupUser.put("user", selectedUser!!)
                newChatGroupUser.put("userId", data.getStringExtra("selectedUserId")!!)
                newChatGroupUser.put("chatGroup", chatGroup!!)
                newChatGroupUser.put("chatGroupId", this.getObjectIdOf(chatGroup!!))
                newChatGroupUser.put("company", company!!)
                newChatGroupUser.put("companyId", company!!.objectId)
                newChatGroupUser.put("status", "active")
                newChatGroupUser.put("timestamp", Date())
                newChatGroupUser.put("roleType", "user")
                // The group's usersList also lists its members.
                chatGroup!!.addUnique("usersList", selectedUser)
                ParseObject.saveAllInBackground(listOf(newChatGroupUser, chatGroup!!), object : SaveCallback {
                    override fun done(e: ParseException?) {
                        if (e == null) {
                            findViewById<View>(R.id.llProgressBar).visibility = View.GONE
                            loadChatGroupUsers(true)
                        } else {
                            findViewById<View>(R.id.llProgressBar).visibility = View.GONE
                            showErrorDialog("There was an issue registering this company. Please try again!")
                        }
                    }
                })
            }
        } else {
            // Any result other than RESULT_OK, such as a cancel, is only logged.
            Log.e("Contacts", "There was an issue selecting this person!")
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaves the screen below unanimated while this screen slides out downward.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
    }

    /**
     * Handles home as well as the two role items. The admin and user items change roleType on
     * selectedChatGroupUser locally before updateSelectedUserRole saves it.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (itemId == R.id.menu_item_admin) {
            selectedChatGroupUser.put("roleType", "admin")
            updateSelectedUserRole()
            return true
        } else if (itemId == R.id.menu_item_user) {
            selectedChatGroupUser.put("roleType", "user")
            updateSelectedUserRole()
            return true
        } else {
            return super.onContextItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            val actionBarTitle = SpannableStringBuilder("Chat Users")
            // "Chat Users" has 10 characters, so the span from 0 to 10 bolds the whole title. If
            // the text changes, the end index must change with it, because setSpan throws when the
            // end is past the text length.
            actionBarTitle.setSpan(boldTypeface, 0, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            supportActionBar!!.title = actionBarTitle
        }

        val fabAddUser = findViewById<FloatingActionButton>(R.id.fab)
        fabAddUser.setOnClickListener { launchSelectUserActivity() }

        // The adapter holds this same list. The cast holds because the value was just assigned a
        // Vector.
        chatGroupUsers = Vector<ParseObject>()
        chatGroupUsersAdapter = MessagesAdapter(this, chatGroupUsers as Vector<ParseObject>, this)
        val companyUserListView = findViewById<ListView>(R.id.listViewCompanyUser)
        companyUserListView.setAdapter(chatGroupUsersAdapter)
        registerForContextMenu(findViewById(R.id.listViewCompanyUser))
        // A long-press opens the same role menu for the pressed row.
        companyUserListView.setOnItemLongClickListener { _, _, position, _ -> selectedChatGroupUser = chatGroupUsers!![position]; false }

        // Later code force-unwraps chatGroup, so the launching code must pass it under this key.
        chatGroup = intent.getParcelableExtra(CHAT_GROUP_EXTRA)

        val lblGetStarted = findViewById<TextView>(R.id.getStartedMessage)
        lblGetStarted.typeface = regularTypeface
    }

    override fun onCreateContextMenu(contextMenu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(contextMenu, view, menuInfo)
        // Only the member list gets the role menu.
        if (view.id == R.id.listViewCompanyUser) {
            val menuInflater = menuInflater
            menuInflater.inflate(R.menu.context_menu_role_option, contextMenu)

            val info = menuInfo as AdapterView.AdapterContextMenuInfo?
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads whenever the screen comes to the front, including the return from the picker. When
     * offline, the screen closes instead.
     */
    override fun onResume() {
        super.onResume()
        updateOnlineStatus()
        if (isOnline) {
            loadChatGroupUsers(true)
        } else {
            finish()
        }
    }

    companion object {
        private const val CHAT_GROUP_EXTRA = "chatGroup"
    }

    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Orders rows by the included user's username, ignoring case. It throws if a row lacks its
     * included user or that user has no username.
     */
    private object UserNameComparator : Comparator<ParseObject> {
        override fun compare(obj1: ParseObject, obj2: ParseObject): Int {
            val user1 = obj1.getParseUser("user")
            val username1 = user1!!.getString("username")

            val user2 = obj2.getParseUser("user")
            val username2 = user2!!.getString("username")

            return username1!!.compareTo(username2!!, ignoreCase = true)
        }
    }
}
