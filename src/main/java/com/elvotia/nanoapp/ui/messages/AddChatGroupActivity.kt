/*
 * Lets the user name a chat group, then either creates the group or renames an existing one on a
 * Parse backend, and opens that group's users screen. The launching intent's "type" extra picks
 * the path: "existing" also carries the group as a parcelable extra, while "new" builds a fresh
 * group. A one-page ViewPager shows the name field, which the adapter captures into chatName when
 * it inflates page 0. The Next button submits once no page is left. Submission checks for a
 * non-blank name and a freshly refreshed online status before any save.
 */
package com.elvotia.nanoapp.ui.messages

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
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.elvotia.nanoapp.utils.CommonUtils
import com.parse.ParseObject
import com.parse.SaveCallback
import java.util.Date

class AddChatGroupActivity : BaseActivity() {

    /**
     * Page layout ids shown by the pager. They are set in onCreate before the adapter is attached,
     * because getCount and instantiateItem both read them.
     */
    private var layouts: IntArray? = null
    private lateinit var adapter: IntroPagerAdapter
    /**
     * Bound only when the adapter inflates page 0, so submitChatGroup and both save methods need
     * that page to have been created first.
     */
    private lateinit var chatName: TextView
    private lateinit var chatType: String
    /**
     * Set only when the type extra is "existing"; updateChatGroup depends on it being present.
     */
    private var chatGroup: ParseObject? = null

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(i: Int) {}
        override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
        // Relabels the Next button once the last index, layouts.size - 1, is selected.
        override fun onPageSelected(i: Int) {
            if (i == layouts!!.size - 1) {
                findViewById<Button>(R.id.button_next).text = "Launch App"
            }
        }

    }

    override fun getLayoutId(): Int = R.layout.activity_add_chat

    /**
     * Plays the slide-down exit animation after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        supportActionBar?.hide()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // The !! makes the "type" extra required, and for an existing group the "chatGroup" extra
        // as well.
        chatType = intent.getStringExtra("type")!!
        if (chatType == "existing") {
            chatGroup = intent.getParcelableExtra<ParseObject>("chatGroup")!!
        }

        findViewById<Button>(R.id.button_skip).visibility = View.GONE
        findViewById<Button>(R.id.button_next).text = "Launch"
        // layouts of all welcome sliders
        layouts = intArrayOf(R.layout.intro_new_chat)

        // make notification bar transparent
        applyTransparentStatusBar()

        adapter = IntroPagerAdapter()
        findViewById<ViewPager>(R.id.view_pager).adapter = adapter
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(pageChangeListener)

        // With one layout, current is 0 + 1 = 1, which is not below the size of 1, so the first
        // tap submits instead of paging.
        findViewById<Button>(R.id.button_next).setOnClickListener {
            val current = pageOffset(1)
            if (current < layouts!!.size) {
                // move to next screen
                findViewById<ViewPager>(R.id.view_pager).setCurrentItem(current)
            } else {
                submitChatGroup()
            }
        }
    }

    private fun submitChatGroup() {
        // Trimming drops leading and trailing characters up to the space code, so "  Team "
        // becomes "Team" and a name of only spaces counts as empty.
        if (chatName.text.toString().trim { it <= ' ' }.isEmpty()) {
            showErrorDialog("Please make sure you name your chat group!")
        } else {
            // This refreshes isOnline before every save, and a false result is reported as a
            // lost connection.
            updateOnlineStatus()
            if (isOnline) {
                // Only "new" creates a group; every other type, including "existing", renames the
                // group held in chatGroup.
                when (chatType) {
                    "new" -> createChatGroup()
                    else -> updateChatGroup()
                }
            } else {
                showErrorDialog("It looks like you have lost your network connection. Please connect to a network and try again!")
            }
        }
    }

    /**
     * Returns the pager's current index shifted by offset, without bounds checks; the caller
     * compares the result with the page count.
     */
    private fun pageOffset(offset : Int) : Int {
        val current = findViewById<ViewPager>(R.id.view_pager).currentItem + offset
        return current
    }

    private fun updateChatGroup() {
        val name = chatName.text.toString().trim { it <= ' ' }
        // Only the name field is changed before the save.
        chatGroup!!.put("name", name)
        chatGroup!!.saveInBackground(SaveCallback {
            findViewById<View>(R.id.llProgressBar).visibility = View.GONE

            if (it == null) {
                showShortToast("New chat group created!")

                // The group's members are managed on its users screen.
                val intent = Intent(this@AddChatGroupActivity, ChatGroupUsersActivity::class.java)
                intent.putExtra("chatGroup", chatGroup)
                startActivity(intent)
                finish()
            } else {
                showErrorDialog("There was an error sending this message. Please try again!")
            }
        })
    }

    /**
     * The system-bar-backgrounds flag is needed for statusBarColor to take effect. Together with
     * the fullscreen layout flags set in onCreate, it lets content draw under a transparent status
     * bar.
     */
    private fun applyTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val w = window
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            w.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun createChatGroup() {
        val name = chatName.text.toString().trim { it <= ' ' }

        val chatGroup = ParseObject("ChatGroup")
        // The group's objectId is set on the client to a random 32-character alphanumeric string
        // before anything is saved.
        chatGroup.put("objectId", CommonUtils.instance.randomAlphanumeric(32))
        chatGroup.put("createdUser", currentUser!!)
        chatGroup.put("createdUserId", currentUser!!.objectId)
        chatGroup.put("status", "active")
        chatGroup.put("name", name)
        chatGroup.put("type", "public")
        chatGroup.put("lastMessage", "No messages")
        chatGroup.put("lastMessageDate", Date())
        chatGroup.put("company", company!!)
        chatGroup.put("companyId", company!!.objectId)
        chatGroup.put("timestamp", Date())
        // The creator is the first member, and its admin, as the dm creation writes members.
        chatGroup.put("usersList", arrayListOf(currentUser!!))
        // Membership row that links the creator to the still unsaved group object as an active
        // admin with zero unread messages.
        val chatGroupUser = ParseObject("ChatGroupUser")
        chatGroupUser.put("user", currentUser!!)
        chatGroupUser.put("userId", currentUser!!.objectId)
        chatGroupUser.put("chatGroup", chatGroup)
        chatGroupUser.put("chatGroupId", getObjectIdOf(chatGroup))
        chatGroupUser.put("company", company!!)
        chatGroupUser.put("companyId", company!!.objectId)
        chatGroupUser.put("status", "active")
        chatGroupUser.put("roleType", "admin")
        chatGroupUser.put("unreadMessages", 0)
        chatGroupUser.put("timestamp", Date())

        findViewById<View>(R.id.llProgressBar).visibility = View.VISIBLE
        // Both objects go in one batch save. The progress bar shown just before is hidden in the
        // callback whether the save succeeds or fails.
        ParseObject.saveAllInBackground(listOf(chatGroup, chatGroupUser), SaveCallback {
            findViewById<View>(R.id.llProgressBar).visibility = View.GONE

            if (it == null) {
                showShortToast("New chat group created!")

                // The group's members are managed on its users screen.
                val intent = Intent(this@AddChatGroupActivity, ChatGroupUsersActivity::class.java)
                intent.putExtra("chatGroup", chatGroup)
                startActivity(intent)
                // Finishing removes this screen, so going back from the users screen skips it.
                finish()
            } else {
                showErrorDialog("There was an error sending this message. Please try again!")
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Returning to this screen while offline closes it instead of leaving the form open.
        updateOnlineStatus()
        if (!isOnline) {
            finish()
        }
    }


    /**
     * View pager adapter
     */
    inner class IntroPagerAdapter : PagerAdapter() {
        private var layoutInflater : LayoutInflater? = null

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The inflater is fetched on each call. The view is inflated without attaching and
            // then added to the container by hand. The view itself is the key that
            // isViewFromObject matches by identity and that destroyItem removes.
            layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val view = layoutInflater!!.inflate(layouts!![position], container, false)
            // Only page 0 holds the name field, so only it binds chatName and sets the title and
            // description text.
            if (position == 0) {
                val title = view.findViewById<TextView>(R.id.title)
                val description = view.findViewById<TextView>(R.id.description)
                chatName = view.findViewById(R.id.chatName)
                title.setTypeface(regularTypeface)
                description.setTypeface(  regularTypeface)

                title.text = "Create chat group"
                description.text = "Add the name of your chat group below."
            }


            container.addView(view)
            return view
        }

        override fun getCount(): Int {
            return layouts!!.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }


        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val view = `object` as View
            container.removeView(view)
        }
    }

}
