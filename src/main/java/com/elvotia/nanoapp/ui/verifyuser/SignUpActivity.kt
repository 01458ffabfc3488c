/*
 * Registers a new account from the entered email and password, then sets up a default workspace
 * before opening the home screen. Each step starts the next from inside an asynchronous Parse
 * callback: the button click leads to validateUsername, then signUpUser, then createCompany, then
 * openHome. llProgressBar is shown while these requests run and hidden when a step fails. session
 * must be created in onCreate before createCompany's success callback reads it. The terms and
 * privacy labels open web pages only when updateOnlineStatus reports a connection.
 */
package com.elvotia.nanoapp.ui.verifyuser

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.ui.HomeActivity
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.elvotia.nanoapp.utils.AppPreferences
import com.elvotia.nanoapp.utils.CommonUtils
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import com.parse.SignUpCallback
import core.data.source.remote.model.CompanyObject
import core.data.source.remote.model.CompanyUserObject
import core.data.source.remote.model.UserObject
import kotlinx.android.synthetic.main.activity_sign_up.*
import java.util.Date

class SignUpActivity : BaseActivity() {

  /**
   * Assigned in onCreate and read with !! in createCompany's callback, so it must not be used
   * before onCreate runs.
   */
  private var session: AppPreferences? = null

  override fun getLayoutId(): Int {
    return R.layout.activity_sign_up
  }

  /**
   * Left empty here; currentUser is assigned only in signUpUser after sign-up succeeds, and
   * createCompany relies on that with !!.
   */
  override fun initCurrentUser() {

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    session = AppPreferences(this@SignUpActivity)

    btnSignUp.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View?) {

        val email = txtUsername.text.toString().trim().toLowerCase()
        // Passwords are trimmed before comparing, so "abc " and "abc" count as equal; signUpUser
        // trims the same way before saving.
        val password = txtPassword.text.toString().trim()
        val passwordConfirm = txtConfirmPassword.text.toString().trim()

        // Blank fields are checked before the match test, so a blank confirm field reports the
        // fill-out message, not a mismatch.
        if (email.isEmpty() || passwordConfirm.isEmpty() || password.isEmpty()) {
          showErrorDialog("Please make sure you have filled out all fields!")
        } else if (passwordConfirm != password) {
          showErrorDialog("Please make sure your passwords match!")
        } else {
          validateUsername()
        }

      }
    })

    lblPrivacyPolicy.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        openPrivacyPolicy()
      }
    })

    lblTerms.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        openTerms()
      }
    })

    // Lets the layout draw behind the status bar while keeping stable insets.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

    supportActionBar?.hide()

    txtUsername.typeface = regularTypeface
    txtPassword.typeface = regularTypeface
    txtConfirmPassword.typeface = regularTypeface
    btnSignUp.typeface = regularTypeface
    lblTerms.typeface = regularTypeface
    lblPrivacyPolicy.typeface = regularTypeface
  }


  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {                   // Respond to the action bar's Up/Home button
      android.R.id.home -> {
        onBackPressed()
        return true
      }
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * Needs currentUser to be set. The company and its admin membership are saved in one
   * saveAllInBackground call, and the membership points at the company object. On success the ids
   * and role go to AppPreferences before home opens. On failure the progress overlay is hidden and
   * an error shows.
   */
  private fun createCompany() {

    var objectArray: ArrayList<ParseObject> = arrayListOf()

    val company = ParseObject.create(CompanyObject::class.java)
    // The objectId is generated on the client with 32 alphanumeric characters and written with
    // put, instead of being left for the server to assign.
    val companyId = CommonUtils.instance.randomAlphanumeric(32)
    company.put("objectId", companyId)
    company.put("name", "My Workspace")
    company.put("createdUser", currentUser!!)
    company.put("createdUserId", currentUser!!.objectId)
    company.put("status", "active")
    company.put("parentApp", "app")
    company.put("timestamp", Date())
    company.put("companyCode", CommonUtils.instance.randomAlphanumeric(7))

    val companyUser = ParseObject.create(CompanyUserObject::class.java)
    val companyUserId = CommonUtils.instance.randomAlphanumeric(32)
    companyUser.put("objectId", companyUserId)
    companyUser.put("user", currentUser!!)
    companyUser.put("userId", currentUser!!.objectId)
    companyUser.put("company", company)
    companyUser.put("companyId", getObjectIdOf(company))
    companyUser.put("status", "active")
    companyUser.put("timestamp", Date())
    companyUser.put("roleType", "admin")
    companyUser.put("unreadMessages", 0)

    objectArray.add(company)
    objectArray.add(companyUser)

    ParseObject.saveAllInBackground(objectArray, object : SaveCallback {
      override fun done(e: ParseException?) {

        if (e == null) {
          // session and companySession are separate AppPreferences instances built on the same
          // activity.
          session!!.isFirstBuild = false

          val companySession = AppPreferences(this@SignUpActivity)

          companySession.setCompanyUserId(companyUserId)
          companySession.setCompanyId(companyId)
          companySession.setCompanyName(company.getString("name"))
          companySession.setCompanyRole(companyUser.getString("roleType"))
          companySession.setCompanyStatus(companyUser.getString("status"))

          companySession.isFirstTimeLaunch = false
          // On success the progress overlay stays visible, because openHome clears this task.
          openHome()
        } else {
          llProgressBar.visibility = View.GONE
          showErrorDialog("There was an issue registering this company. Please try again!")
        }
      }
    })
  }

  private fun openHome() {
    val homeIntent = Intent(this@SignUpActivity, HomeActivity::class.java)
    // NEW_TASK with CLEAR_TASK empties the back stack, so Back from home cannot return to sign-up.
    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    startActivity(homeIntent)
  }

  private fun openPrivacyPolicy() {

    // isOnline is refreshed here before it is read. When it is false, a lost-connection message
    // is shown instead of the page.
    updateOnlineStatus()

    if (isOnline) {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/privacy/")))
    } else {
      showErrorDialog("It looks like you have lost your network connection. Please connect to a network and then you will be able to view the app's privacy policy.")
    }
  }

  private fun openTerms() {

    updateOnlineStatus()

    if (isOnline) {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/terms/")))
    } else {
      showErrorDialog("It looks like you have lost your network connection. Please connect to a network and then you will be able to view the app's terms and conditions.")
    }
  }

  private fun validateUsername() {

    // Re-reads the field rather than taking the value checked in the click handler, using the same
    // trim and lowercase.
    val username = txtUsername.text.toString().trim().toLowerCase()

    updateOnlineStatus()

    if (isOnline) {

      val query = ParseUser.getQuery()
      query.whereEqualTo("username", username)
      // Shown before the query and hidden first in the callback whatever the outcome; signUpUser
      // shows it again if the name is free.
      llProgressBar.visibility = View.VISIBLE

      query.findInBackground(object : FindCallback<ParseUser> {
        override fun done(objects: MutableList<ParseUser>?, e: ParseException?) {

          llProgressBar.visibility = View.GONE

          if (e == null) {

            // When e is null the result list is assumed non-null.
            val size = objects!!.size

            // Any existing user with this username, even one, blocks registration.
            if (size > 0) {
              showErrorDialog("That username is already registered!")
            } else {
              signUpUser(username)
            }

          } else {

            showErrorDialog("There was an error signing up, please try again!")

          }

        }
      })

    } else {
      showErrorDialog("It looks like you have lost your network connection. Please connect to a network and try again!")
    }

  }

  private fun signUpUser(username: String) {

    val password = txtPassword.text.toString().trim()

    // The same lowercased value serves as both username and email, and the flags are set before
    // signUpInBackground sends them.
    val user = UserObject()
    user.put("type", "user")
    user.put("mobileVerified", false)
    user.put("passwordVerified", true)
    user.put("termsAccepted", true)
    user.put("status", "active")
    user.put("textAlerts", false)
    user.put("pushAlerts", true)
    user.setPassword(password)
    user.setUsername(username)
    user.setEmail(username)

    llProgressBar.visibility = View.VISIBLE

    user.signUpInBackground(object : SignUpCallback {

      override fun done(e: ParseException?) {

        if (e == null) {

          // Must be set before createCompany, which dereferences currentUser with !!.
          currentUser = user

          val currentInstallation: ParseInstallation? = ParseInstallation.getCurrentInstallation()
          if (currentInstallation != null && currentUser != null) {
            // The installation is linked to ParseUser.getCurrentUser(), not to user directly.
            // saveEventually queues the save, so failures here do not stop company creation.
            currentInstallation.put("user", ParseUser.getCurrentUser())
            currentInstallation.saveEventually()
          }

          createCompany()

        } else {
          // Only the failure path hides the overlay; on success it stays up through createCompany.
          llProgressBar.visibility = View.GONE
          showErrorDialog("There was an error signing up. please try again!")
        }

      }

    })
  }

}
