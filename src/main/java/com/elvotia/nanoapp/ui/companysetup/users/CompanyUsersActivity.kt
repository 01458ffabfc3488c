/*
 * Loads the current company's active members into a list and lets the user add members, change a
 * member's role through a context menu, or mark a member inactive. onResume reloads the list
 * whenever the device is online and closes the screen otherwise. loadCompanyUsers wraps a Parse
 * query in an Observable and refills the companyUsers vector on the main thread, then tells the
 * adapter, which holds that same vector. Row actions come back from the adapter through the
 * CompanyUsersInterface callbacks. selectedCompanyUser must be set by onConfigure or a long press
 * before a role item is picked, and each successful save reloads the list.
 */
package com.elvotia.nanoapp.ui.companysetup.users

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.extension.RxExtensions
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.elvotia.nanoapp.ui.messages.GroupMessagesActivity
import com.elvotia.nanoapp.ui.myaccount.MyAccountActivity
import com.elvotia.nanoapp.utils.AppPreferences
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.orhanobut.logger.Logger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import kotlinx.android.synthetic.main.activity_company_users.*
import java.util.Vector

class CompanyUsersActivity : BaseActivity(), CompanyUsersInterface {

    /**
     * The adapter gets this very Vector at construction, so the list must be changed in place with
     * clear and addAll; assigning a new list here would leave the adapter showing the old rows.
     */
    private lateinit var companyUsers: MutableList<ParseObject>
    protected lateinit var companyUsersAdapter: CompanyUsersAdapter
    private var isAdmin: Boolean = false
    /**
     * Reading this before onConfigure or a long press has set it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedCompanyUser: ParseObject

    override fun getLayoutId(): Int = R.layout.activity_company_users

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = SpannableStringBuilder("Group Users").apply {
                // The span runs from 0 to 11, exactly the length of "Group Users", so a shorter
                // title would make setSpan throw.
                setSpan(boldTypeface, 0, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
        }

        // Set add button visibility
        val role = AppPreferences(this).getCompanyRole()
        // Only the exact string "admin" shows the add button and sets isAdmin for the adapter; any
        // other role, or null, hides it.
        if (role == "admin") {
            fab.visibility = View.VISIBLE
            fab.setOnClickListener {
                addUser()
            }
            isAdmin = true
        } else {
            fab.visibility = View.GONE
            isAdmin = false
        }

        // Init variables
        companyUsers = Vector()
        // The cast holds only because companyUsers was assigned a Vector on the line above.
        companyUsersAdapter = CompanyUsersAdapter(this, companyUsers as Vector<ParseObject>, this, isAdmin)

        // Set up list view
        listViewCompanyUser.adapter = companyUsersAdapter
        // The long-click listener below returns false, so the press is not consumed and this
        // registration still opens the menu from onCreateContextMenu.
        registerForContextMenu(listViewCompanyUser)
        // A long-press opens the same role menu for the pressed row.
        listViewCompanyUser.setOnItemLongClickListener { _, _, position, _ -> selectedCompanyUser = companyUsers[position]; false }

        // Set typefaces
        getStartedMessage.typeface = regularTypeface
    }

    private fun addUser() {
        updateOnlineStatus()
        // updateOnlineStatus runs first so isOnline is current before it is read.
        if (isOnline) {
            // No reload is needed here, because onResume refreshes the list when this screen comes
            // back.
            val intent = Intent(this, SignUpUserActivity::class.java)
            startActivity(intent)
            this.overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation)
        } else {
            showDialog("Offline mode", "It looks like you lost your network connection. Before making changes to users, please make sure you are online!")
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            // Both role items change roleType only on the local object; saveUserRole then saves it
            // and reverts it if the save fails.
            R.id.menu_item_admin -> {
                selectedCompanyUser.put("roleType", "admin")
                saveUserRole()
                return true
            }

            R.id.menu_item_user -> {
                selectedCompanyUser.put("roleType", "user")
                saveUserRole()
                return true
            }

            else -> {
            }
        }

        return super.onContextItemSelected(item)
    }

    /**
     * Runs on first start and on every return from another screen, so the list is re-fetched each
     * time.
     */
    public override fun onResume() {
        super.onResume()

        // Check if has company
        updateOnlineStatus()

        if (isOnline) {
            loadCompanyUsers(true)
        } else {
            finish()
        }
    }

    /**
     * Both the system back key and the up arrow end here, so the screen slides down in either
     * case.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
    }

    private fun saveUserRole() {
        updateOnlineStatus()
        if (isOnline) {
            llProgressBar.visibility = View.VISIBLE

            // The progress bar is hidden whatever the outcome, but only a successful save reloads
            // the list; a failed one drops the unsaved role.
            selectedCompanyUser.saveInBackground(SaveCallback { e ->
                llProgressBar.visibility = View.GONE

                if (e == null) {
                    showShortToast("Updated successfully!")
                    loadCompanyUsers(true)
                } else {
                    selectedCompanyUser.revert()
                    showErrorDialog("There was an error. Please try again!")
                }

            })
        } else {
            showDialog("Offline mode", "It looks like you lost your network connection. Before making changes to users, please make sure you are online!")
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        // The role menu is inflated only for the user list, the one view registered for a context
        // menu.
        if (v.id == R.id.listViewCompanyUser) {
            val inflater = menuInflater
            inflater.inflate(R.menu.context_menu_role_option, menu)
            val info = menuInfo as AdapterView.AdapterContextMenuInfo?
        }
    }

    fun loadCompanyUsers(shouldShowProgressBar: Boolean) {
        if (shouldShowProgressBar) {
            llProgressBar.visibility = View.VISIBLE
        }
        val companyUsersTask: Observable<List<ParseObject>> = Observable.create { emitter: ObservableEmitter<List<ParseObject>> ->
            val userQuery = ParseUser.getQuery()
            // Through whereMatchesQuery below, a CompanyUser row is kept only if its linked user
            // is also active, even when the row itself is active.
            userQuery.whereEqualTo("status", "active")

            val companyUsersQuery = ParseQuery.getQuery<ParseObject>("CompanyUser")
            // If company is null, the !! throws inside the create block, and Observable.create
            // routes that to the error handler, which shows a dialog.
            companyUsersQuery.whereEqualTo("company", company!!)
            companyUsersQuery.whereEqualTo("status", "active")
            companyUsersQuery.whereMatchesQuery("user", userQuery)
            // Including user and company brings those objects along with each row, so the
            // subscriber can read user fields without another fetch.
            companyUsersQuery.include("company")
            companyUsersQuery.include("user")
            // At most 1000 rows are loaded; any beyond that are not shown.
            companyUsersQuery.limit = 1000

            companyUsersQuery.findInBackground(FindEmitterCallback(emitter))
        }

        // Results are observed on the main thread because the success handler touches views and
        // the adapter.
        val subscription = companyUsersTask.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ objects ->
                    llProgressBar.visibility = View.GONE
                    companyUsers.clear()
                    companyUsers.addAll(objects)
                    // A user without a username gets "firstName lastName" on the loaded object,
                    // e.g. "Ana" and "Ruiz" give "Ana Ruiz", so the comparator below has a
                    // non-null key.
                    for (record in objects) {
                        if (record.getParseUser("user").getString("username") == null) {
                            val username = record.getParseUser("user").getString("firstName") + " " + record.getParseUser("user").getString("lastName")
                            record.getParseUser("user").put("username", username)
                        }
                    }
                    companyUsers.sortWith(UsernameComparator)
                    companyUsersAdapter.notifyDataSetChanged()

                    // An empty result shows the no-data message in place of the list.
                    if (companyUsers.size == 0) {
                        noDataMessage.visibility = View.VISIBLE
                        listViewCompanyUser.visibility = View.GONE
                    } else {
                        noDataMessage.visibility = View.GONE
                        listViewCompanyUser.visibility = View.VISIBLE
                    }
                }, { throwable ->
                    Logger.e(throwable.message.toString())
                    Logger.d(Log.getStackTraceString(throwable))
                    llProgressBar.visibility = View.GONE
                    showErrorDialog(throwable.message.toString())
                })

        // The subscription goes into BaseActivity's autoDisposable container so that it can be
        // disposed with the rest.
        RxExtensions.addTo(subscription, autoDisposable)
    }

    /**
     * The selection is set before the menu opens so that the role items act on this row.
     */
    override fun onConfigure(companyUser: ParseObject) {
        selectedCompanyUser = companyUser
        listViewCompanyUser.showContextMenu()
    }

    /**
     * Removal is a soft delete: status becomes "inactive", and the reload drops the row because
     * the query keeps only active rows.
     */
    override fun onDelete(companyUser: ParseObject) {
        updateOnlineStatus()
        if (isOnline) {

            val currentUser = ParseUser.getCurrentUser()
            val currentUserObjectId = currentUser.objectId

            val companyUserId = companyUser.getString("userId")
            // The current user's objectId is compared with the row's "userId" string; 0 means the
            // user is removing themselves, and compareValues also gives 0 when both are null.
            val compareResult = compareValues(currentUserObjectId, companyUserId)

            val message: String
            if (compareResult == 0) {
                message = "Are you sure you wish to leave this company? You will not be able to add yourself back without another user adding you!"
            } else {
                message = "Are you sure you wish to remove this user from your company?"
            }

            MaterialAlertDialogBuilder(this).apply {
                setTitle("Delete user")
                setMessage(message)
                setPositiveButton(android.R.string.yes) { dialog, which ->
                    dialog.dismiss()
                    companyUser.put("status", "inactive")
                    companyUser.saveInBackground(SaveCallback { e ->
                        if (e == null) {
                            showShortToast("User has been removed successfully!")
                            loadCompanyUsers(true)
                        } else {
                            showErrorDialog("There was an error. Please try again!")
                        }
                    })
                }
                setNegativeButton(android.R.string.no, DismissClickListener)
                show()
            }

        } else {
            showDialog("Offline mode", "It looks like you lost your connection to a network. Before changing app users, please make sure you are online!")
        }
    }

    /**
     * Tapping your own row opens your account screen, not a chat.
     */
    override fun onSelfSelected() {
        startActivity(Intent(this@CompanyUsersActivity, MyAccountActivity::class.java))
    }

    override fun onUserSelected(companyUser: ParseObject) {
        val user = companyUser.getParseUser("user")
        val intent = Intent(this@CompanyUsersActivity, GroupMessagesActivity::class.java)
        // The other party is passed to the chat screen as the ParseUser from this row.
        intent.putExtra(GroupMessagesActivity.CHAT_KEYS.getOtherUserKey(), user)
        startActivity(intent)
    }

    /**
     * The up arrow goes through onBackPressed so it gets the same slide-down exit as the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
