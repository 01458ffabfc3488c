/*
 * Main screen after sign-in: a toolbar titled with the stored company name, a two-page ViewPager
 * with tabs for posts and messages, and an options menu that opens other screens. Pages come from
 * the tabs list, which supplies both titles and fragment factories, so adding an entry there adds
 * a tab. Each resume starts a sync check whose subscription is owned by autoDisposable.
 */
package com.elvotia.nanoapp.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.extension.RxExtensions
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.elvotia.nanoapp.ui.companysetup.CompanyInfoActivity
import com.elvotia.nanoapp.ui.companysetup.users.CompanyUsersActivity
import com.elvotia.nanoapp.ui.messages.AddChatGroupActivity
import com.elvotia.nanoapp.ui.messages.MessageGroupsFragment
import com.elvotia.nanoapp.ui.messages.SelectChatUsersActivity
import com.elvotia.nanoapp.ui.myaccount.MyAccountActivity
import com.elvotia.nanoapp.ui.posts.PostEditorActivity
import com.elvotia.nanoapp.ui.posts.PostFragment
import com.elvotia.nanoapp.ui.verifyuser.ChangePasswordActivity
import com.elvotia.nanoapp.ui.verifyuser.GroupsActivity
import com.elvotia.nanoapp.ui.verifyuser.SetUpActivity
import com.elvotia.nanoapp.utils.AppPreferences
import com.google.android.material.tabs.TabLayout
import core.data.source.remote.sync.SyncStatusChecker

/**
 * The hub every sign-in path opens: the group's tabs and a menu with the other screens.
 */
class HomeActivity : BaseActivity() {
    /**
     * Factories rather than instances, because the pager adapter calls getItem only when it needs
     * a new fragment and otherwise reuses the ones it made.
     */
    private val tabs = listOf<Pair<String, () -> Fragment>>("Posts" to { PostFragment() }, "Messages" to { MessageGroupsFragment() })

    override fun getLayoutId() = R.layout.activity_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Falls back to the app name whenever no company name is stored.
        supportActionBar?.title = AppPreferences(this).companyName ?: getString(R.string.app_name)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // With this behavior only the visible page's fragment reaches RESUMED; the other page
        // stays at STARTED.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = tabs.size
            override fun getItem(position: Int) = tabs[position].second()
            override fun getPageTitle(position: Int) = tabs[position].first
        }
        // Creates one tab per page, titled from getPageTitle.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
    }

    /**
     * Each resume subscribes again, so subscriptions accumulate in autoDisposable until it
     * disposes them together.
     */
    override fun onResume() {
        super.onResume()
        // Marks the member active in the group (the member list shows it).
        RxExtensions.addTo(SyncStatusChecker.getInstance().checkSyncPending().subscribe(), autoDisposable)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every listed item yields an Intent; any other id returns from the function at once with
        // the superclass result, so only known items reach startActivity.
        val intent = when (item.itemId) {
            // PostEditorActivity receives the extra mode=new, and AddChatGroupActivity below
            // receives type=new.
            R.id.action_new_post -> Intent(this, PostEditorActivity::class.java).putExtra("mode", "new")
            R.id.action_new_message -> Intent(this, SelectChatUsersActivity::class.java)
            R.id.action_new_chat_group -> Intent(this, AddChatGroupActivity::class.java).putExtra("type", "new")
            R.id.action_group_setup -> Intent(this, CompanyInfoActivity::class.java)
            R.id.action_group_users -> Intent(this, CompanyUsersActivity::class.java)
            R.id.action_switch_group -> Intent(this, GroupsActivity::class.java)
            R.id.action_my_account -> Intent(this, MyAccountActivity::class.java)
            R.id.action_change_password -> Intent(this, ChangePasswordActivity::class.java)
            R.id.action_new_workspace -> Intent(this, SetUpActivity::class.java)
            else -> return super.onOptionsItemSelected(item)
        }
        startActivity(intent)
        // Returning true tells the framework the selection was handled.
        return true
    }
}
