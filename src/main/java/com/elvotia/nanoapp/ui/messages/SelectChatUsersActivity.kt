/*
 * Lets the user pick a colleague from the current company, either to open a one-to-one
 * GroupMessagesActivity or, when started with type "add-in", to send the chosen user's id back as
 * the activity result. onCreate sets up the toolbar, builds the adapter over a shared Vector and
 * turns the excluded ids into user pointers. onResume then calls loadCompanyUsers, which wraps a
 * Parse query in an Observable through FindUsersCallback. Results are handled on the main thread:
 * they refill the Vector in place and switch between the list and the empty-state message.
 * excludedUsers must be filled before any load runs, because the query reads it when it is built.
 */
package com.elvotia.nanoapp.ui.messages

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.extension.RxExtensions
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.elvotia.nanoapp.ui.companysetup.users.CompanyUsersActivity
import com.elvotia.nanoapp.utils.AppPreferences
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.orhanobut.logger.Logger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.util.Vector

class SelectChatUsersActivity : BaseActivity(), UserSelectListener {
    private var chatType: String? = null
    /**
     * Filled only in "add-in" mode, and then from the intent extra.
     */
    private var excludedUserIds: ArrayList<String> = arrayListOf()
    val excludedUsers: ArrayList<ParseObject> = arrayListOf()
    lateinit var prefManager: AppPreferences
    private lateinit var companyUsers: Vector<ParseObject>
    protected lateinit var selectFromUsersAdapter: CompanyUserAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_select_chat_users
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the normal back handling and gives the closing screen a downward slide.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbarSelectChatUsers)
        setSupportActionBar(toolbar)
        val spannableString = SpannableStringBuilder("Select Chat User")
        // "Select Chat User" has 16 characters, so the span 0..16 makes the whole title bold.
        spannableString.setSpan(boldTypeface, 0, 16, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = spannableString
        }

        this.prefManager = AppPreferences(this)

        // Throws if no company name is stored, so the screen cannot open without one.
        prefManager.companyName!!

        companyUsers = Vector()
        // The adapter keeps this same Vector, so later loads must change its contents rather than
        // replace it.
        selectFromUsersAdapter = CompanyUserAdapter(this, companyUsers, this)

        val resultsListView = findViewById<ListView>(R.id.listViewCompanyUser)
        resultsListView.setAdapter(selectFromUsersAdapter)
        chatType = intent.getStringExtra("type")
        // A null type gives false here, so the screen falls back to plain chat mode.
        if (chatType.equals("add-in")) {
            // The !! makes "add-in" callers required to pass this list.
            excludedUserIds = intent.getStringArrayListExtra("excludedUserIds")!!
            for (userId in excludedUserIds) {
                // A pointer that holds only the objectId is enough for the whereNotContainedIn
                // filter below.
                val excludedUser = ParseObject.createWithoutData(ParseUser::class.java, userId)
                excludedUsers.add(excludedUser)
            }
        }

        val txtNoCompanyUsers = findViewById<TextView>(R.id.getStartedMessage)
        txtNoCompanyUsers.typeface = regularTypeface
        txtNoCompanyUsers.text =
            "Once you invite people to Orbitly, you can create private chat groups here."
        val lblAddUsers = findViewById<TextView>(R.id.addUsersMessage)
        lblAddUsers.typeface = regularTypeface
        lblAddUsers.setOnClickListener {
            val intent = Intent(
                this@SelectChatUsersActivity,
                CompanyUsersActivity::class.java
            )
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation)
            // Closing this picker means back navigation from the invite screen skips it.
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.no_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    public override fun onResume() {
        super.onResume()
        updateOnlineStatus()
        // Users are reloaded on every resume, and going offline closes the screen.
        if (isOnline) {

            loadCompanyUsers(true)

        } else {
            finish()
        }
    }

    override fun onUserSelected(companyUser: ParseObject) {
        // In "add-in" mode the picked user's id goes back to ChatGroupUsersActivity.
        if (chatType == "add-in") {
            setResult(RESULT_OK, Intent().putExtra("selectedUserId", companyUser.getParseUser("user")!!.objectId))
            finish()
            return
        }
        val selectedUser = companyUser.getParseUser("user")
        val intent = Intent(this, GroupMessagesActivity::class.java)
        intent.putExtra(GroupMessagesActivity.CHAT_KEYS.otherUserKey, selectedUser)
        startActivity(intent)
    }

    fun loadCompanyUsers(showTransition: Boolean) {
        updateOnlineStatus()
        if (isOnline) {

            val progressBar = findViewById<View>(R.id.llProgressBar)
            progressBar.visibility = View.VISIBLE
            // The query starts only when the Observable is subscribed to. The callback emits the
            // list, or an error, and then completes.
            val listObservable = Observable.create<List<ParseObject>> { emitter ->
                val userQuery = ParseUser.getQuery()
                userQuery.whereEqualTo("status", "active")

                val companyUserQuery = ParseQuery.getQuery<ParseObject>("CompanyUser")
                companyUserQuery.whereEqualTo("company", company)
                companyUserQuery.whereEqualTo("status", "active")
                // Keeps only active company members other than the current user whose user account
                // is also active and not already excluded.
                companyUserQuery.whereNotEqualTo("user", currentUser)
                companyUserQuery.whereMatchesQuery("user", userQuery)
                companyUserQuery.whereNotContainedIn("user", excludedUsers)
                companyUserQuery.include("company")
                companyUserQuery.include("user")
                // At most 1000 members are fetched and shown.
                companyUserQuery.limit = 1000
                companyUserQuery.findInBackground(FindUsersCallback<ParseObject>(emitter))
            }

            val subscription = listObservable.observeOn(AndroidSchedulers.mainThread()).subscribe({ objects ->

                val progressBar = findViewById<View>(R.id.llProgressBar)
                progressBar.visibility = View.GONE

                // Cleared and refilled in place so that the adapter's reference stays valid.
                this.companyUsers.clear()
                this.companyUsers.addAll(objects)
                for (companyUser in companyUsers) {
                    // Each row's status is replaced locally with "unselected", overriding the
                    // "active" value the query filtered on.
                    companyUser.put("status", "unselected")
                }

                selectFromUsersAdapter.notifyDataSetChanged()

                // An empty result, such as when every colleague is excluded, hides the list and
                // shows the message that explains how to invite people.
                if (companyUsers.size == 0) {
                    findViewById<LinearLayout>(R.id.noDataMessage).visibility = View.VISIBLE
                    findViewById<ListView>(R.id.listViewCompanyUser).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.noDataMessage).visibility = View.GONE
                    findViewById<ListView>(R.id.listViewCompanyUser).visibility = View.VISIBLE
                }

            }) { throwable ->
                Logger.e(throwable.message.toString())
                Logger.d(Log.getStackTraceString(throwable))

                val progressBar = findViewById<View>(R.id.llProgressBar)
                progressBar.visibility = View.GONE

                showErrorDialog(throwable.message.toString())
            }

            // The subscription is registered with autoDisposable, which ties its cleanup to that
            // container.
            RxExtensions.addTo(subscription, autoDisposable)

        }
    }

}
