/*
 * Lets a user request a password-reset email. sendPasswordReset trims the email field, checks that
 * it is not empty and that it matches Patterns.EMAIL_ADDRESS, looks up users with that email, and
 * only when one exists asks Parse to send the reset email. Each failure step shows a message and
 * hides the progress bar. On success the task is replaced with SignInActivity.
 */
package com.elvotia.nanoapp.ui.verifyuser

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.RequestPasswordResetCallback
import kotlinx.android.synthetic.main.activity_reset_password.*

class ResetPasswordActivity : BaseActivity() {

    // Overridden with an empty body, so whatever the base class does for the current user is
    // skipped on this screen.
    override fun initCurrentUser() {
    }

    override fun getLayoutId(): Int = R.layout.activity_reset_password

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reset button.
        btnSendPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                sendPasswordReset()
            }
        })

        // Setup the toolbar.
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            val titleSpannable = SpannableStringBuilder("Reset Password")
            // Index 14 is the length of "Reset Password", so the whole title is bold.
            titleSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, 14, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            actionBar.title = titleSpannable
        }

        // Apply fonts.
        lblInstructions.typeface = regularTypeface
        txtEmail.typeface = regularTypeface
        btnSendPassword.typeface = regularTypeface
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun sendPasswordReset() {

        // Obtain the value of the email field.
        val email = txtEmail.text.toString().trim()

        // Make sure it is not empty.
        if (email.isNotEmpty()) {

            // Now check to see if it passes an email regex check.
            val matcher = Patterns.EMAIL_ADDRESS.matcher(email)
            if (matcher.matches()) {

                // Ok, the email address is in a valid format. We should now see if any users are registered with this email address.
                val query = ParseUser.getQuery()
                query.whereEqualTo("email", email)
                llProgressBar.visibility = View.VISIBLE
                // The progress bar shown just before this stays visible until one of the branches
                // below hides it.
                query.findInBackground(object : FindCallback<ParseUser> {
                    override fun done(list: List<ParseUser>?, e: ParseException?) {
                        if (e == null) {

                            // A successful query is assumed to give a non-null list; zero matches
                            // means no account uses that email.
                            if (list!!.size == 0) {
                                llProgressBar.visibility = View.GONE
                                showErrorDialog("That email is not registered!")
                            }
                            else {

                                // Ok, this is a registered email so send an email.
                                ParseUser.requestPasswordResetInBackground(email, object : RequestPasswordResetCallback {
                                    override fun done(e: ParseException?) {
                                        if (e == null) {

                                            // An email was successfully sent with reset instructions.
                                            showShortToast("An email was successfully sent with reset instructions")
                                            // The progress bar is not hidden here because this
                                            // screen is about to be cleared.
                                            openSignInScreen()
                                        } else {
                                            llProgressBar.visibility = View.GONE
                                            showShortToast("There was an error - please try again!")
                                        }
                                    }
                                })
                            }
                        }
                        else {
                            llProgressBar.visibility = View.GONE
                            showErrorDialog("There was an error resetting your password. Please try again!")
                        }
                    }
                })
            }
            else {
                showErrorDialog("Please make sure you have provided a valid email!")
            }
        }
        else {
            showErrorDialog("Please provide an email before resetting!")
        }
    }

    private fun openSignInScreen(){
        // NEW_TASK with CLEAR_TASK clears the back stack, so Back from sign-in does not return
        // here.
        val intent = Intent(this@ResetPasswordActivity, SignInActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }
}
