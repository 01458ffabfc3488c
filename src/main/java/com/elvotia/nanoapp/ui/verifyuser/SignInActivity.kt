/*
 * Signs a user in with a username and password, then opens the next screen. The sign-up and
 * reset-password links, and the sign-in button, each check that the device is online before doing
 * anything. Sign-in sends the trimmed, lowercased username and the trimmed password to
 * ParseUser.logInInBackground. On success, the callback links the Parse installation to the user.
 * It then clears the task and opens the home screen when company is set, or the groups screen when
 * it is not.
 */
package com.elvotia.nanoapp.ui.verifyuser

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.ui.HomeActivity
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseUser
import kotlinx.android.synthetic.main.activity_sign_in.*
import java.util.Locale

class SignInActivity : BaseActivity() {

    /**
     * NEW_TASK together with CLEAR_TASK empties the current task, so pressing Back on the groups
     * screen does not return to sign-in.
     */
    private fun startGroupsActivity() {
        val intent = Intent(this, GroupsActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Uses the same flags as startGroupsActivity, so the home screen becomes the only activity in
     * the task.
     */
    private fun startHomeActivity() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_sign_in
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        llSignUp.setOnClickListener {
            startSignUp()
        }

        lblResetPassword.setOnClickListener {
            startResetPassword()
        }

        btnSignIn.setOnClickListener {
            // The trim removes every character up to and including a space from both ends, and the
            // default locale lowercases the result, so " Alice\n" becomes "alice".
            val username = txtUsername.text.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
            val password = txtPassword.text.toString().trim { it <= ' ' }
            // This check runs again inside performSignIn, so both places must use the same
            // trimming to agree.
            if (username.isNotEmpty() && password.isNotEmpty()) {
                performSignIn()
            } else {
                showErrorDialog("Please make sure you have filled out all fields!")
            }
        }

        // Lets the layout draw under the status bar, and with the action bar hidden the form fills
        // the whole window.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        supportActionBar?.hide()

        //Type Faces
        btnSignIn.typeface = regularTypeface
        txtUsername.typeface = regularTypeface
        txtPassword.typeface = regularTypeface
        lblResetPassword.typeface = regularTypeface
        lblSignUp.typeface = regularTypeface
    }

    // Nothing to set up for the current user on this screen.
    override fun initCurrentUser() {

    }

    private fun startResetPassword() {
        // Refreshes isOnline just before it is read, so the decision reflects the current
        // connection rather than an earlier one.
        updateOnlineStatus()
        if (isOnline) {
            val startingIntent = Intent(this, ResetPasswordActivity::class.java)
            startActivity(startingIntent)
        } else {
            showErrorDialog("It looks like you are offline! Please connect to a network before " +
                    "making changed to your account!")
        }
    }

    private fun startSignUp() {
        updateOnlineStatus()
        if (isOnline) {
            val startingIntent = Intent(this, SignUpActivity::class.java)
            startActivity(startingIntent)
        } else {
            showErrorDialog("It looks like you are offline! Please connect to a network before " +
                    "signing up. Once you are registered the app will work offline!")
        }
    }

    private fun performSignIn() {
        // Re-reads the fields instead of taking them as parameters, applying the same
        // normalisation as the click handler.
        val username = txtUsername.text.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
        val password = txtPassword.text.toString().trim { it <= ' ' }
        if (password.isNotEmpty() && username.isNotEmpty()) {
            updateOnlineStatus()
            if (isOnline) {
                // Shown before the asynchronous call, and hidden again in both the success and
                // error branches of the callback.
                llProgressBar.visibility = View.VISIBLE
                // Only attempted when isOnline is set after updateOnlineStatus(). Otherwise the
                // user is told they are offline.
                ParseUser.logInInBackground(username, password) { parseUser: ParseUser?, e: ParseException? ->
                    run {
                        if (e == null) {
                            // Reads the session user through ParseUser.getCurrentUser rather than
                            // the callback's parseUser argument.
                            currentUser = ParseUser.getCurrentUser()
                            val installation = ParseInstallation.getCurrentInstallation()
                            if (installation != null && currentUser != null) {
                                // Stores the user on the installation. saveEventually queues the
                                // save, so it can finish after the screen has changed.
                                installation.put("user", ParseUser.getCurrentUser())
                                installation.saveEventually()
                            }
                            llProgressBar.visibility = View.GONE
                            // A non-null company sends the user home; without one they go to
                            // choose a group.
                            if (company != null) {
                                startHomeActivity()
                            } else {
                                startGroupsActivity()
                            }
                        } else {
                            // Every login error gets the same generic message, and the
                            // ParseException details are not shown.
                            llProgressBar.visibility = View.GONE
                            showErrorDialog("There was an error signing in, please try again!")
                        }
                    }
                }
            } else {
                showErrorDialog("It looks like you are offline! Please connect to a network before " +
                        "signing in. Once you are logged in the app will work offline!")
            }
        } else {
            showErrorDialog("Please make sure you have provided both an username and password!")
        }
    }
}
