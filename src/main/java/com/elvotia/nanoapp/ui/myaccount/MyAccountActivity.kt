/*
 * Shows and edits the signed-in Parse user's profile, which is a username and a thumbnail image.
 * onCreate wires the clicks and then calls refreshProfile, which fetches the user record and hands
 * it to populateProfile to fill the screen. Tapping the image goes through a permission check to
 * the image picker, and onActivityResult passes the picked file to uploadProfileImage.
 * saveUsername checks whether another user already holds the new name before it saves.
 * llProgressBar is shown before each background call and hidden again in that call's callback.
 */
package com.elvotia.nanoapp.ui.myaccount

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.github.dhaval2404.imagepicker.ImagePicker
import com.makeramen.roundedimageview.RoundedImageView
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.elvotia.nanoapp.utils.AppLogger
import com.elvotia.nanoapp.utils.CommonUtils
import com.elvotia.nanoapp.utils.ThumbnailLoader
import com.parse.GetCallback
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.android.synthetic.main.activity_my_account.*
import java.io.ByteArrayOutputStream

class MyAccountActivity : BaseActivity() {

    /**
     * Holds the username as last loaded by populateProfile, and saveUsername compares the saved
     * name against it. It stays null until the first fetch succeeds, so a save made before then
     * always counts as a change.
     */
    private var currentUsername: String? = null

    /**
     * A null record or any fetch error both lead to the generic error dialog, and the profile
     * views are left as they were.
     */
    private fun refreshProfile() {
        llProgressBar.visibility = View.VISIBLE

        currentUser!!.fetchInBackground(GetCallback<ParseObject> { user, e ->
            llProgressBar.visibility = View.GONE
            if (e == null && user != null) {
                populateProfile(user)
            } else {
                showErrorDialog()
            }
        })
    }

    private fun uploadProfileImage(uri: Uri) {

        // The Uri always comes from Uri.fromFile in onActivityResult, so its path is the picked
        // file's path. If no bitmap is returned, compress is skipped and avatarBytes is an empty
        // array.
        val bitmap = ThumbnailLoader.loadThumbnail(uri.path!!)
        val outputStreamAvatar = ByteArrayOutputStream()
        // 100 is the top of Bitmap.compress's 0 to 100 JPEG quality range.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStreamAvatar)
        val avatarBytes = outputStreamAvatar.toByteArray()
        val thumbnail = ParseFile(CommonUtils.instance.randomAlphanumeric(32) + ".jpg", avatarBytes)

        // The user record is updated only once the file has saved. The second lambda
        // reports upload progress as a percentage.
        thumbnail.saveInBackground({ e ->
            if (e != null) {
                llProgressBar.visibility = View.GONE
                showErrorDialog("There was an error updating your profile. Please try again!")
                return@saveInBackground
            }

            // This uses the same "profileThumbnail" key that populateProfile reads, so the new
            // image shows again on the next refresh.
            currentUser!!.put("profileThumbnail", thumbnail)
            currentUser!!.saveInBackground { e ->
                llProgressBar.visibility = View.GONE
                if (e == null) {
                    // On success the uploaded file's URL is loaded into the avatar view, with the
                    // same placeholder and crop that populateProfile uses.
                    val imageView = findViewById<RoundedImageView>(com.elvotia.nanoapp.R.id.imgViewProfile)
                    Glide.with(this@MyAccountActivity).load(thumbnail.getUrl())
                            .placeholder(ContextCompat.getDrawable(this, com.elvotia.nanoapp.R.drawable.ic_loading_image))
                            .centerCrop()
                            .into(imageView)
                } else {
                    showErrorDialog("There was an error updating your profile. Please try again!")
                }
            }
        }, { i -> AppLogger.logDebug("thumbnail-image-sync", "$i%") })
    }

    /**
     * From API 23 the three permissions are requested at runtime when any one is missing, and
     * onRequestPermissionsResult takes over from there. Below API 23 they are granted at install,
     * so a missing one only brings up the denial message.
     */
    private fun checkPermissionsAndPickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ) {
                // has permissions. start picker...
                launchImagePicker()
            } else {
                // camera or storage permissions have not been granted
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_REQUEST)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ) {
                // has permissions. start picker...
                launchImagePicker()
            } else {
                showPermissionDeniedMessage()
            }
        }
    }

    private fun populateProfile(user: ParseObject) {
        val editUsername = findViewById<EditText>(com.elvotia.nanoapp.R.id.txtUsername)
        editUsername.setText(user.getString("username"))
        currentUsername = user.getString("username")

        // A null file means the user has no thumbnail yet, and the else branch shows the loading
        // drawable in its place.
        val parseFile = user.getParseFile("profileThumbnail")
        if (parseFile != null) {
            val imageView = findViewById<RoundedImageView>(com.elvotia.nanoapp.R.id.imgViewProfile)
            Glide.with(this)
                    .load(parseFile.getUrl())
                    .placeholder(ContextCompat.getDrawable(this, com.elvotia.nanoapp.R.drawable.ic_loading_image))
                    .centerCrop()
                    .into(imageView)
        } else {
            val imageView = findViewById<RoundedImageView>(com.elvotia.nanoapp.R.id.imgViewProfile)
            imageView.setImageResource(com.elvotia.nanoapp.R.drawable.ic_loading_image)
        }

    }

    override fun getLayoutId(): Int {
        return com.elvotia.nanoapp.R.layout.activity_my_account
    }

    override fun onCreate(@Nullable savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<RoundedImageView>(com.elvotia.nanoapp.R.id.imgViewProfile).setOnClickListener { checkPermissionsAndPickImage() }

        setSupportActionBar(findViewById(com.elvotia.nanoapp.R.id.toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            val spannableStringBuilder = SpannableStringBuilder("My Account")
            // The span runs from 0 to 10, which covers all ten characters of "My Account", so the
            // whole title is bold.
            spannableStringBuilder.setSpan(
                    boldTypeface,
                    0,
                    10,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            actionBar.title = spannableStringBuilder
        }

        val editText = findViewById<EditText>(com.elvotia.nanoapp.R.id.txtUsername)
        editText.setTypeface(regularTypeface)

        val button = findViewById<Button>(com.elvotia.nanoapp.R.id.btnSave)
        button.typeface = boldTypeface
        findViewById<Button>(com.elvotia.nanoapp.R.id.btnSave).setOnClickListener { saveUsername() }

        // This runs last, after the views and listeners are set up, so the fetch callback can fill
        // views that already exist.
        refreshProfile()
    }

    /**
     * Cropping is turned on and the gallery is limited to PNG and JPEG. The result is capped at
     * 1080 by 1920 pixels. Request code 102 is the value onActivityResult checks before it
     * uploads.
     */
    protected fun launchImagePicker() {
        ImagePicker.with(this)
            .crop()
            .galleryMimeTypes(arrayOf("image/png", "image/jpg", "image/jpeg"))
            .maxResultSize(1080, 1920)
            .start(102)
    }

    protected fun showPermissionDeniedMessage() {
        showLongToast("You have to turn on camera and storage permissions to use this feature!")
    }

    fun saveUsername() {
        val editText = findViewById<EditText>(com.elvotia.nanoapp.R.id.txtUsername)
        // trim with it <= ' ' strips spaces and control characters from both ends, and toLowerCase
        // uses the default locale. For example, "  Alice " becomes "alice".
        val username = editText.text.toString().trim { it <= ' ' }.toLowerCase()

        // An entry made only of whitespace trims down to empty and stops here before any network
        // call.
        if (username.isEmpty()) {
            showErrorDialog("Please make sure you have filled out all required fields!")
            return
        }

        updateOnlineStatus()
        if (isOnline) {
            // check if the username is already taken by someone else
            val userQuery = ParseUser.getQuery()
            // The query matches every user who has exactly this lowercased name.
            userQuery.whereEqualTo("username", username)

            llProgressBar.visibility = View.VISIBLE
            userQuery.findInBackground { objects, e ->
                if (e == null) {
                    // This local value shadows the activity's currentUser field, so the save below
                    // acts on ParseUser.getCurrentUser().
                    val currentUser = ParseUser.getCurrentUser()
                    val firstObject = if (objects.size > 0) objects[0] else null
                    // Only the first match is checked. A match counts as taken only when its
                    // objectId differs from the current user, so saving your own unchanged name
                    // goes on to the save.
                    if (firstObject != null && firstObject.getObjectId() != currentUser!!.objectId) {
                        llProgressBar.visibility = View.GONE
                        showErrorDialog("That username is already registered!")
                    } else {
                        llProgressBar.visibility = View.GONE
                        // send request
                        currentUser.put("username", username)
                        currentUser.saveInBackground { e ->
                            llProgressBar.visibility = View.GONE
                            if (e == null) {
                                // The saved name is compared with the one loaded at refresh. For
                                // example, if "alice" was loaded and "bob" is saved, the user is
                                // sent to sign in; saving "alice" again only shows a short toast.
                                if (currentUsername != currentUser.getString("username")) {
                                    showLongToast("Updated successfully! " + "Please login again to finalize your profile updates!")
                                    redirectToSignIn()
                                } else {
                                    showShortToast("Updated successfully!")
                                }
                            } else {
                                showErrorDialog("There was an error updating your profile. Please try again!")
                            }
                        }
                    }
                } else {
                    llProgressBar.visibility = View.GONE
                    showErrorDialog("There was an error updating your profile. Please try again!")
                }
            }
        } else {
            // Reached whenever isOnline is false after updateOnlineStatus. No query is sent.
            showErrorDialog("It looks like you have lost your network connection. " + "Please connect to a network and try again!")
        }

    }

    /**
     * Only the superclass state is saved. currentUsername is rebuilt by the refreshProfile call in
     * onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(com.elvotia.nanoapp.R.menu.my_account, menu)
        // Returning true lets the inflated menu, including the logout item, be shown.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Up navigation behaves like the back button. Logout uses the same redirectToSignIn call
        // that follows a username change.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        } else if (id == com.elvotia.nanoapp.R.id.action_logout) {
            redirectToSignIn()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            @NonNull permissions: Array<String>,
                                            @NonNull grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only grantResults[0] decides the outcome, and that is the CAMERA entry in the order
            // requested. An empty array, as when the request is cancelled, leads to the denial
            // message.
            PERMISSION_REQUEST -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // we're good. grab da images!
                launchImagePicker()
            } else {
                showPermissionDeniedMessage()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // updateOnlineStatus runs before isOnline is read, the same order saveUsername uses.
        updateOnlineStatus()

        if (!isOnline) {
            // The screen closes on every resume where isOnline is false.
            finish()
        }
    }

    /**
     * The result code is checked before the request code, so an error or cancel result shows a
     * toast whichever request it came from.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            val filePath = ImagePicker.getFilePath(data)
            Log.e("TAG", "Path:" + filePath)
            //You can get File object from intent
            val file = ImagePicker.getFile(data)!!

            // 102 is the code launchImagePicker starts with. The progress bar shown here is hidden
            // by uploadProfileImage's callbacks.
            if (requestCode == 102) {
                llProgressBar.visibility = View.VISIBLE
                uploadProfileImage(Uri.fromFile(file))
            }

        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            // This covers every result code other than RESULT_OK and RESULT_ERROR, a user cancel
            // among them.
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }


    companion object {
        /**
         * This request code is passed to requestPermissions and matched in
         * onRequestPermissionsResult.
         */
        private val PERMISSION_REQUEST = 1
    }
}
