/*
 * Shows a one-page intro pager where the user names a new group, then saves that group to Parse
 * together with an admin membership row for the current user and opens HomeActivity. onCreate sets
 * up the window and both buttons and attaches the pager adapter, whose page 0 assigns the appName
 * field. The Launch button either moves the pager forward or checks the name and calls
 * createGroup, which saves both objects in one batch. On success, createGroup writes the new
 * company details into AppPreferences before leaving. Every view lookup goes through
 * findViewCached.
 */
package com.elvotia.nanoapp.ui.verifyuser

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.ui.HomeActivity
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.elvotia.nanoapp.utils.AppPreferences
import com.elvotia.nanoapp.utils.CommonUtils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.SaveCallback
import core.data.source.remote.model.CompanyObject
import core.data.source.remote.model.CompanyUserObject
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class AddGroupActivity : BaseActivity() {
    /**
     * One layout resource per pager page; getCount and the last-page test both read it, so it must
     * be set before the adapter is attached, as onCreate does.
     */
    private lateinit var layoutIds: IntArray
    private lateinit var pagerAdapter: IntroPagerAdapter
    private lateinit var sessionManager: AppPreferences
    /**
     * Assigned only when the adapter builds page 0, so reading it before that page exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appName: TextView

    override fun getLayoutId(): Int {
        return R.layout.activity_add_group
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // With the single layout set in onCreate, the last index is 0, so this relabels the
            // button whenever page 0 is selected.
            if (position == layoutIds.size - 1) {
                val button = findViewCached(R.id.btnNext) as Button
                button.setText("Launch Team")
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float,
                                    positionOffsetPixels: Int) {

        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These flags let content draw under the status bar, which makeStatusBarTransparent then
        // makes see-through.
        val decorView = window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = uiOptions

        val actionBar = supportActionBar
        actionBar?.hide()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // initialize is called before any other use; setFirstBuild is called on this instance
        // after a successful save.
        sessionManager = AppPreferences(this)
        sessionManager.initialize()

        val btnLaunch = findViewCached(R.id.btnNext) as Button
        btnLaunch.setText("Launch")
        // Adding more layout ids here adds pager pages, and Launch then steps through them before
        // trying to create the group.
        layoutIds = intArrayOf(R.layout.intro_new_team)

        makeStatusBarTransparent()

        pagerAdapter = IntroPagerAdapter()
        val viewPager = findViewCached(R.id.view_pager) as ViewPager
        viewPager.setAdapter(pagerAdapter)
        viewPager.addOnPageChangeListener(pageChangeListener)

        val btnSkip = findViewCached(R.id.btnSkip) as Button
        // Skip goes home without creating anything; NEW_TASK with CLEAR_TASK empties the back
        // stack, so Back cannot return here.
        btnSkip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@AddGroupActivity, HomeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }
        })

        btnLaunch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Example: on page 0 of one page, current is 1, which is not less than 1, so
                // control falls to the name check.
                val current = getPageAfter(1)
                if (current < layoutIds.size) {
                    val viewPager = findViewCached(R.id.view_pager) as ViewPager
                    viewPager.setCurrentItem(current)
                } else {
                    // The predicate trims every char at or below a space, control chars included,
                    // so a name of only spaces becomes empty and shows the error.
                    val name = appName.text.toString().trim({ it <= ' ' })
                    if (name.length == 0) {
                        showErrorDialog("Please make sure you name your group!")
                    } else {
                        createGroup()
                    }
                }
            }
        })
    }

    private fun createGroup() {
        val name = appName.text.toString().trim({ it <= ' ' })
        updateOnlineStatus()
        // When isOnline is false, nothing is saved and only the error dialog shows.
        if (isOnline) {
            val objectList = ArrayList<ParseObject>()
            val companyObject = ParseObject.create(CompanyObject::class.java)
            companyObject.setActive()
            // A random 32-char id is set as objectId on the client before any save, and the
            // membership row stores it through getObjectIdOf.
            val objectId = CommonUtils.instance.randomAlphanumeric(32)
            companyObject.put("objectId", objectId)
            companyObject.put("name", name)
            companyObject.put("createdUser", currentUser!!)
            companyObject.put("createdUserId", currentUser!!.getObjectId())
            companyObject.put("status", "active")
            companyObject.put("parentApp", "app")
            companyObject.put("timestamp", Date())
            // The 7-char company code is random, and this method does not check it for uniqueness.
            companyObject.put("companyCode", CommonUtils.instance.randomAlphanumeric(7))

            objectList.add(companyObject)

            // now need default company user
            val companyUserObject = ParseObject.create(CompanyUserObject::class.java)
            // Membership row that makes the current user admin of the new company, with
            // unreadMessages starting at 0.
            companyUserObject.setActive()
            val companyUserId = CommonUtils.instance.randomAlphanumeric(32)
            companyUserObject.put("objectId", companyUserId)
            companyUserObject.put("user", currentUser!!)
            companyUserObject.put("userId", currentUser!!.getObjectId())
            companyUserObject.put("company", companyObject)
            companyUserObject.put("companyId", getObjectIdOf(companyObject))
            companyUserObject.put("status", "active")
            companyUserObject.put("timestamp", Date())
            companyUserObject.put("roleType", "admin")
            companyUserObject.put("unreadMessages", 0)

            objectList.add(companyUserObject)

            // The progress view is hidden again only on failure; on success the activity moves on
            // to HomeActivity.
            val progressCreation = findViewCached(R.id.llProgressBar)!!
            progressCreation.setVisibility(View.VISIBLE)

            // Both objects go in one batch call; the callback gets a null exception when the save
            // succeeds.
            ParseObject.saveAllInBackground(objectList, object : SaveCallback {
                override fun done(e: ParseException?) {
                    if (e == null) {
                        sessionManager.setFirstBuild(false)

                        // This local shadows the outer companyObject and reads the company back
                        // through the membership's pointer.
                        val companyObject = companyUserObject.getParseObject("company")!!
                        val companyId = companyObject.getObjectId()
                        val newCompanyObject = companyUserObject.getParseObject("company")!!
                        val companyName = newCompanyObject.getString("name")
                        val companyRole = companyUserObject.getString("roleType")
                        val companyStatus = companyUserObject.getString("status")

                        // A separate AppPreferences instance stores the membership id, company id,
                        // name, role ("admin") and status ("active").
                        val pref = AppPreferences(this@AddGroupActivity)
                        pref.setCompanyUserId(companyUserId)
                        pref.setCompanyId(companyId)
                        pref.setCompanyName(companyName)
                        pref.setCompanyRole(companyRole)
                        pref.setCompanyStatus(companyStatus)

                        openHome()

                    } else {
                        val progressCreation = findViewCached(R.id.llProgressBar)!!
                        progressCreation.setVisibility(View.GONE)

                        showErrorDialog("There was an issue registering this company. Please try again!")
                    }
                }
            })

        } else {
            showErrorDialog("There was a problem creating this team. Please try again!")
        }

    }

    /**
     * Returns the current index plus incrementBy without clamping, so the caller compares the
     * result with layoutIds.size.
     */
    private fun getPageAfter(incrementBy: Int): Int {
        val pager = findViewCached(R.id.view_pager) as ViewPager
        return pager.getCurrentItem() + incrementBy
    }

    private fun openHome() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Making notification bar transparent
     */
    private fun makeStatusBarTransparent() {
        // On releases before Lollipop, the status bar keeps its default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    //	adapter
    inner class IntroPagerAdapter : PagerAdapter() {
        /**
         * Fetched again on each instantiateItem call.
         */
        private var inflater: LayoutInflater? = null

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // The adapter gets position values only from 0 to getCount minus one, so this index
            // stays inside layoutIds.
            val view = inflater!!.inflate(layoutIds[position], container, false)

            // Only the first page has the name field; the title and description set here replace
            // whatever the layout holds.
            if (position == 0) {
                val title = view.findViewById<TextView>(R.id.title)
                val description = view.findViewById<TextView>(R.id.description)
                appName = view.findViewById<TextView>(R.id.appName)
                title.setTypeface(regularTypeface)
                description.setTypeface(regularTypeface)
                title.text = "Create a group"
                description.text = "Groups can be for anything - friends, work, or even just your own posts!"
            }


            container.addView(view)

            return view
        }

        override fun getCount(): Int {
            return layoutIds.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // check matches them.
            return view === obj
        }


        /**
         * Removes the page view; appName may still point to a view removed here.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            container.removeView(view)

        }
    }

    /**
     * Created on first use and never cleared, so a view stays cached for the life of the activity.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Example: the first call for btnNext runs findViewById and stores the result; later calls
     * return the same Button. A null result is stored too, but because the stored value reads as
     * null, the next call looks the view up again.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!!.put(id, view)
        }
        return view
    }
}
