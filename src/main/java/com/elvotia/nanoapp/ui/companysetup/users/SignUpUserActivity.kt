/*
 * Adds an existing Parse user to the current company, looked up by username. The Save button
 * normalizes the typed name and rejects an empty one. addUserByUsername then reads the field
 * again, refreshes the online status and queries ParseUser for an exact username match. On a hit
 * it saves a new CompanyUserObject linking that user to the inherited company, with a progress
 * overlay shown while the query runs. The screen closes after a successful save, on back or close,
 * or on resume while offline.
 */
package com.elvotia.nanoapp.ui.companysetup.users

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elvotia.nanoapp.R
import core.data.source.remote.model.CompanyUserObject
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.elvotia.nanoapp.utils.CommonUtils
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Date
import java.util.Locale

class SignUpUserActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_sign_up_user

    /**
     * A stateless singleton that is reused as the dialog's positive-button handler; it only
     * dismisses the dialog and leaves the screen open.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Button>(R.id.btnSave).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The trim drops spaces and control characters at both ends, then the text is
                    // lowercased, so "  Alice " becomes "alice". This value only drives the empty
                    // check; addUserByUsername re-reads the field itself.
                    val username = this@SignUpUserActivity.findViewById<EditText>(R.id.txtUsername).text.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
                    if (username.isEmpty()) {
                        showErrorDialog("Please make sure you have provided a username!")
                    } else {
                        addUserByUsername()
                    }
                }
            })
        }

        findViewById<TextView>(R.id.headerTitle).typeface = regularTypeface
        findViewById<EditText>(R.id.txtUsername).typeface = regularTypeface
        findViewById<Button>(R.id.btnSave).typeface = regularTypeface

        findViewById<ImageView>(R.id.btnClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
                // The entering screen gets no animation while this one slides down; onBackPressed
                // uses the same pair so both exits look alike.
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()

        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
    }

    override fun onResume() {
        super.onResume()
        updateOnlineStatus()

        // The form is never left usable while offline, because the status was refreshed just
        // above.
        if (!isOnline) {
            finish()
        }
    }

    private fun addUserByUsername() {
        val username = findViewById<EditText>(R.id.txtUsername).text.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())

        // Refresh before reading isOnline and company, since the connection can change while this
        // screen is open.
        updateOnlineStatus()

        if (isOnline) {
            val query = ParseUser.getQuery()
            // The query matches exactly against the lowercased text, so a stored username that
            // differs only in letter case is not found.
            query.whereEqualTo("username", username)

            findViewById<View>(R.id.llProgressBar).visibility= View.VISIBLE
            query.findInBackground(object : FindCallback<ParseUser> {
                override fun done(users: MutableList<ParseUser>?, e: ParseException?) {
                    // The overlay is hidden as soon as the query returns, before the save starts.
                    findViewById<View>(R.id.llProgressBar).visibility = View.GONE
                    if (e == null) {
                        // If several accounts matched, only the first one is used.
                        if (users!!.size > 0) {
                            // Found the correct user;
                            var user = users[0]

                            var companyUserParseObject = ParseObject.create(CompanyUserObject::class.java)
                            // The objectId is assigned on the client as a 32-character random
                            // alphanumeric string rather than left to the server.
                            companyUserParseObject.put("objectId", CommonUtils.instance.randomAlphanumeric(32))
                            companyUserParseObject.put("user", user)
                            companyUserParseObject.put("userId", user.objectId)
                            // company!! throws if no company is loaded. Both the pointers (user,
                            // company) and their plain id strings (userId, companyId) are stored.
                            companyUserParseObject.put("company", company!!)
                            companyUserParseObject.put("companyId", getObjectIdOf(company!!))
                            // A new membership starts active, with the plain "user" role, no
                            // unread messages and the current time.
                            companyUserParseObject.put("status", "active")
                            companyUserParseObject.put("roleType", "user")
                            companyUserParseObject.put("unreadMessages", 0)
                            companyUserParseObject.put("timestamp", Date())

                            // On success the screen closes; on failure it stays open with the
                            // entered username, so the user can simply tap Save again.
                            companyUserParseObject.saveInBackground(object : SaveCallback {
                                override fun done(e: ParseException?) {
                                    if (e == null) {
                                        showShortToast("User added successfully!")
                                        // Finish the activity
                                        finish()
                                    } else {
                                        findViewById<View>(R.id.llProgressBar).visibility = View.GONE
                                        showErrorDialog("There was an issue registering this user. Please try again!")
                                    }
                                }
                            })

                        } else {
                            // User not found.
                            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // On Lollipop and later the platform Material light dialog theme
                                // is applied; older versions use the builder's default theme.
                                MaterialAlertDialogBuilder(this@SignUpUserActivity, android.R.style.Theme_Material_Light_Dialog)
                            } else {
                                MaterialAlertDialogBuilder(this@SignUpUserActivity)
                            }

                            // The only button dismisses the dialog and keeps this screen open, so
                            // another username can be tried.
                            builder
                                .setTitle("User is not registered for Nano")
                                .setMessage("Please ask them to register for Nano, and then you will be able to add them here.")
                                .setPositiveButton(
                                    android.R.string.yes,
                                    DismissClickListener
                                )
                                .show()
                        }
                    } else {
                        // Something went wrong.
                        showErrorDialog("There was an error finding this user, please try again!")
                    }
                }
            })
        } else {
            // Reached whenever the refreshed isOnline is false.
            showErrorDialog("It looks like you have lost your network connection. Please connect to a network and try again!")
        }
    }
}
