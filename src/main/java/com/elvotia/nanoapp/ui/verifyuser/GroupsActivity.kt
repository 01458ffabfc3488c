/*
 * Shows the signed-in user's active memberships in active companies as a list, and lets the user
 * pick one, add a group or open their account. onCreate builds GroupsAdapter once over a Vector
 * held in companyUsers. Each onResume runs loadCompanyUsers, which wraps a Parse query in an
 * Observable, receives the result on the main thread, refills that same Vector in place and
 * notifies the adapter. onGroupSelected, the GroupsInterface callback handed to the adapter, saves
 * the chosen company to AppPreferences, logs a CompanyVisit and replaces the task with the home
 * screen. Every network action first calls updateOnlineStatus and then reads isOnline.
 */
package com.elvotia.nanoapp.ui.verifyuser

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.extension.RxExtensions
import com.elvotia.nanoapp.ui.HomeActivity
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.elvotia.nanoapp.ui.myaccount.MyAccountActivity
import com.elvotia.nanoapp.utils.AppPreferences
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.android.synthetic.main.activity_groups.*
import com.orhanobut.logger.Logger
import java.util.Vector

class GroupsActivity : BaseActivity(), GroupsInterface {

    /**
     * Set in onCreate and dereferenced with !! in loadCompanyUsers, so it must exist before the
     * first onResume.
     */
    private var adapter: GroupsAdapter? = null
    /**
     * Changed only in place by loadCompanyUsers through clear, addAll and sortWith, each followed
     * by notifyDataSetChanged on the adapter built from it.
     */
    private var companyUsers: MutableList<ParseObject>? = null

    override fun getLayoutId(): Int = R.layout.activity_groups

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup the toolbar.
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            val titleSpannable = SpannableStringBuilder("Groups")
            // Bolds characters 0 to 6, which is the whole six-letter "Groups"; the end index must
            // change if the title text does.
            titleSpannable.setSpan(boldTypeface, 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            actionBar.title = titleSpannable
        }

        // Setup the floating action button.
        fabAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // updateOnlineStatus refreshes isOnline before it is read. A false value is
                // reported to the user as being offline.
                updateOnlineStatus()
                if (isOnline) {
                    val intent = Intent(this@GroupsActivity, AddGroupActivity::class.java)
                    startActivity(intent)
                } else {
                    showDialog(
                            "Offline mode",
                            "It looks like you are not connected to a network. " +
                                    "Before creating a new app, please make sure you are online!"
                    )
                }
            }
        })

        // Setup the no data label.
        lblNoData.typeface = regularTypeface

        // Setup the adapter.
        companyUsers = Vector()
        // The cast holds because companyUsers was assigned a Vector on the line above.
        adapter = GroupsAdapter(this, companyUsers as Vector<ParseObject>, this)
        listViewCompanyUser.adapter = adapter
    }

    /**
     * Orders memberships by the name of their included company, ignoring case, so "beta" sorts
     * after "Alpha". Every item must carry a company with a non-null name, or the !! calls throw
     * during the sort.
     */
    private class CompanyNameComparator : Comparator<ParseObject> {
        override fun compare(first: ParseObject, second: ParseObject): Int {
            val firstName = first.getParseObject("company")!!.getString("name")
            val secondName = second.getParseObject("company")!!.getString("name")
            return firstName!!.compareTo(secondName!!, true)
        }
        companion object {
            val instance = CompanyNameComparator()
        }
    }

    /**
     * Runs on every return to this screen, for example after AddGroupActivity, so a newly added
     * group shows up.
     */
    override fun onResume() {
        super.onResume()

        // Reload the company users.
        loadCompanyUsers()
    }

    private fun loadCompanyUsers() {
        // When isOnline is false, nothing loads and the list keeps whatever it already shows.
        updateOnlineStatus()
        if (isOnline) {

            // Show the progress bar.
            llProgressBar.visibility = View.VISIBLE

            // Retrieve all active companies first.
            val companiesTask = Observable.create(object : ObservableOnSubscribe<List<ParseObject>> {
                override fun subscribe(emitter: ObservableEmitter<List<ParseObject>>) {
                    val companiesQuery = ParseQuery.getQuery<ParseObject>("Company")
                    companiesQuery.whereEqualTo("status", "active")
                    companiesQuery.whereEqualTo("parentApp", "app")

                    // Retrieve company users (for current user) matching active companies found above.
                    val companyUsersQuery = ParseQuery.getQuery<ParseObject>("CompanyUser")
                    companyUsersQuery.whereEqualTo("user", currentUser)
                    companyUsersQuery.include("company")
                    companyUsersQuery.include("user")
                    companyUsersQuery.whereEqualTo("status", "active")
                    // Keeps only memberships whose company pointer matches the inner query:
                    // companies with status "active" and parentApp "app".
                    companyUsersQuery.whereMatchesQuery("company", companiesQuery)
                    // At most 1000 memberships are returned; any beyond that are not fetched.
                    companyUsersQuery.limit = 1000
                    companyUsersQuery.findInBackground(FindResultHandler(emitter))
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<List<ParseObject>> {
                override fun accept(items: List<ParseObject>) {
                    llProgressBar.visibility = View.GONE
                    // An empty result leaves the old list as it is and sends the user to
                    // AddGroupActivity, clearing this task.
                    if (!items.isEmpty()) {
                        companyUsers!!.clear()
                        companyUsers!!.addAll(items)
                        // Sorting happens after addAll so the whole new set is ordered before the
                        // adapter redraws.
                        companyUsers!!.sortWith(CompanyNameComparator.instance)
                        adapter!!.notifyDataSetChanged()
                        if (companyUsers!!.size > 0){
                            listViewCompanyUser.visibility = View.VISIBLE
                            lblNoData.visibility = View.GONE
                        } else {
                            lblNoData.visibility = View.VISIBLE
                            openAddGroupScreen()
                        }
                    } else {
                        openAddGroupScreen()
                    }
                }
            }, object : Consumer<Throwable> {
                // Hides the progress bar and shows the error message, leaving the current list
                // unchanged.
                override fun accept(t: Throwable) {
                    Logger.e(t.message.toString())
                    Logger.d(Log.getStackTraceString(t))
                    llProgressBar.visibility = View.GONE
                    showErrorDialog(t.message.toString())
                }
            })
            // Passes the subscription to autoDisposable; each onResume adds a new one.
            RxExtensions.addTo(companiesTask, autoDisposable)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar (if present).
        menuInflater.inflate(R.menu.apps, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_my_account) {
            // The account screen opens only when isOnline is true after the refresh; otherwise a
            // dialog explains why.
            updateOnlineStatus()
            if (isOnline) {
                startActivity(Intent(this, MyAccountActivity::class.java))
            }
            else {
                showDialog(
                        "Offline mode",
                        "It looks like you are not connected to a network. " +
                                "Before accessing your account and profile, please make sure you are online!")
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The selection is written to AppPreferences before the online check, so it is saved even when
     * offline, although no visit is logged and no navigation happens.
     */
    override fun onGroupSelected(companyUser: ParseObject) {

        // A company group item has been selected from the list!

        val companyUserId = companyUser.objectId
        val companyId = companyUser.getParseObject("company")!!.objectId
        val companyName = companyUser.getParseObject("company")!!.getString("name")
        val companyRole = companyUser.getString("roleType")
        val companyStatus = companyUser.getString("status")
        val appPreferences = AppPreferences(this)
        appPreferences.setCompanyUserId(companyUserId)
        appPreferences.setCompanyId(companyId)
        appPreferences.setCompanyName(companyName)
        appPreferences.setCompanyRole(companyRole)
        appPreferences.setCompanyStatus(companyStatus)

        // Log a line to company visits.
        updateOnlineStatus()
        if (isOnline) {
            val companyVisit = ParseObject("CompanyVisit")
            companyVisit.put("user", currentUser!!)
            companyVisit.put("userId", currentUser!!.objectId)
            companyVisit.put("company", companyUser.getParseObject("company")!!)
            companyVisit.put("companyId", companyUser.getParseObject("company")!!.objectId)
            // saveEventually queues the visit, so navigation does not wait for the save to finish.
            companyVisit.saveEventually()

            // Show the main home screen (main activity).
            openHomeScreen()
        }
    }

    private fun openAddGroupScreen() {
        val intent = Intent(this@GroupsActivity, AddGroupActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes this activity and the rest of the task, so Back does
        // not return to the list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun openHomeScreen(){
        val intent = Intent(this@GroupsActivity, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private class FindResultHandler
    constructor(private val emitter: ObservableEmitter<List<ParseObject>>) : FindCallback<ParseObject> {
        // Sends either the error or the list, then completes. After onError the emitter is already
        // terminated, so the following onComplete has no effect.
        override fun done(objects: List<ParseObject>?, e: ParseException?) {
            if (null != e) {
                emitter.onError(e)
            }
            else {
                emitter.onNext(objects)
            }
            emitter.onComplete()
        }
    }
}
