/*
 * Lets the user write a new post or edit an existing one, with optional text, a picked photo and a
 * map check-in, and then saves it. onCreate reads the "mode" extra: "new" builds a fresh "Post"
 * ParseObject with a preset random objectId, and any other value takes a parcelled post from the
 * intent. A picked photo is uploaded at once as a chain, thumbnail first and then full image, and
 * each ParseFile goes on the post only when its save succeeds and that photo is still selected. A
 * check-in comes from the cached lastLocation or from high-accuracy fused location updates, and
 * its coordinates stay in two fields until save. Saving a new post writes it together with a
 * PostChatUser row in one batch, while an edit writes the text plus only the check-in and image
 * fields that changed.
 */
package com.elvotia.nanoapp.ui.posts

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.elvotia.nanoapp.utils.AppLogger
import com.elvotia.nanoapp.utils.BitmapLoader
import com.elvotia.nanoapp.utils.CommonUtils
import com.elvotia.nanoapp.utils.ThumbnailLoader
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ProgressCallback
import com.parse.SaveCallback

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_post_editor.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date

import org.json.JSONObject

/**
 * State is spread across the fields below and the views; Save reads selectedImageUri,
 * loadingAnimation's visibility and the check-in coordinates to decide whether there is anything
 * to post.
 */
class PostEditorActivity : BaseActivity() {

    /**
     * Set on photo delete in any mode, but on photo pick only in edit mode. updatePost clears the
     * stored image fields only when this is true and no new photo is selected.
     */
    private var imageChanged: Boolean = false
    /**
     * Set true by a check-in delete, and by a confirmed check-in in edit mode. updatePost leaves
     * the check-in fields untouched while this is false.
     */
    private var checkInChanged : Boolean = false
    /**
     * File URI of the most recently picked photo, or null when none is picked or it was deleted.
     * Upload callbacks compare their own URI against it, so results for a replaced photo are
     * dropped.
     */
    private var selectedImageUri: Uri? = null
    private lateinit var post: ParseObject
    /**
     * Every check of these two fields treats 0.0 in either of them as no check-in. Both are copied
     * from the check-in dialog only when its button is tapped.
     */
    private var checkInLatitude: Double = 0.0
    private var checkInLongitude: Double = 0.0
    /**
     * Compared against "new" in onCreate and on save, and against "edit" before populating. A
     * value other than those two loads the intent's post but does not populate the views.
     */
    private lateinit var mode: String
    /**
     * Created in onCreate; requestCheckInLocationUpdates and stopLocationUpdates both go through
     * it.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Built lazily and then reused, so requestCheckInLocationUpdates and stopLocationUpdates always pass
     * the same callback instance. Removing updates only works with the instance that was
     * registered.
     */
    private val locationCallbackForCheckIn by lazy {
        object: LocationCallback() {
            /**
             * Every result dismisses findLocationDialog first, and that dialog's dismiss listener
             * already removes the updates. A non-null result is stored in both preciseLocation and
             * lastLocation, so a later check-in tap can take the quick path without a new request.
             */
            override fun onLocationResult(result: LocationResult?) {
                findLocationDialog.dismiss()
                if (result != null) {
                    val progressBar: View = findViewById(R.id.llProgressBar)
                    progressBar.visibility = View.GONE
                    preciseLocation = result.lastLocation
                    lastLocation = result.lastLocation
                    saveLocationPing(preciseLocation!!)
                    showCheckInDialog("precise")
                    stopLocationUpdates()
                } else {
                    showErrorDialog("We were not able to get your location. Please check your settings and try again!")
                }
            }
        }
    }

    /**
     * Order matters: the views are wired before mode is read, and the post must be assigned before
     * populateFromPost runs at the end.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hidden until the post is known. New posts show it right away, and edits show it once
        // populateFromPost has filled the views.
        contentHolder.visibility = View.GONE

        // The listener ignores hasFocus and asks txtPost directly; the keyboard is hidden whenever
        // the field is left.
        txtPost.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override
            fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!txtPost.hasFocus()) {
                    hideKeyboard()
                }
            }
        })

        btnSave.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(view: View) {
                // The trim lambda strips spaces and control characters below or equal to ' ' at
                // both ends. For example, text "  \n" with no photo and a longitude of 0.0 shows
                // the nothing-to-post error.
                if (txtPost.text.toString().trim { it <= ' ' }.isEmpty() && (checkInLatitude == 0.0 || checkInLongitude == 0.0) && selectedImageUri == null) {
                    showErrorDialog("There is nothing to post. Please add comments, posts, or an image!")
                } else if (selectedImageUri != null && loadingAnimation.visibility == View.VISIBLE) {
                    // The photo's files go on the post only when its uploads call back.
                    showErrorDialog("Please wait until the photo has finished uploading!")
                } else {
                    if (mode == "new") {
                        saveNewPost()
                    } else {
                        updatePost()
                    }
                }
            }
        })

        txtPost.typeface = regularTypeface
        lblAddImage.typeface = regularTypeface
        lblAddCheckIn.typeface = regularTypeface
        headerTitle.typeface = regularTypeface
        btnSave.typeface = regularTypeface
        deletePhoto.typeface = regularTypeface
        deleteCheckIn.typeface = regularTypeface

        // The "!!" throws if the starting intent lacks a "mode" extra.
        mode = intent.getStringExtra("mode")!!
        if (mode == "new") {
            post = ParseObject("Post")
            // Because the new post carries an objectId before it is saved, saveNewPost can
            // reference it from the PostChatUser row in the same batch.
            val randomObjectId : String = CommonUtils.instance.randomAlphanumeric(32)
            post.put("objectId", randomObjectId)
            contentHolder.visibility = View.VISIBLE
        } else {
            // Edit mode needs a parcelable "post" extra; the "!!" throws when it is missing.
            post = intent.getParcelableExtra<ParseObject>("post")!!
        }

        btnBack.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(view: View) {
                // Every exit path pairs finish or back with the same slide-down transition.
                finish()
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
            }
        })

        // Both the photo and check-in sections start hidden; populateFromPost or a new pick
        // reveals them.
        photoHolder.visibility = View.GONE
        deletePhotoHolder.visibility = View.GONE

        addImage.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(view: View) {
                pickImage()
            }
        })

        deletePhoto.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(v: View) {
                // On Lollipop and above the dialog uses the platform Material light dialog theme;
                // older versions take the builder's default.
                var builder: MaterialAlertDialogBuilder
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = MaterialAlertDialogBuilder(this@PostEditorActivity, android.R.style.Theme_Material_Light_Dialog)
                }
                else {
                    builder = MaterialAlertDialogBuilder(this@PostEditorActivity)
                }

                // Confirming marks imageChanged in either mode and nulls selectedImageUri, so any
                // upload still running is ignored by uploadApplies. Clearing it also means Save no
                // longer waits on loadingAnimation.
                builder.setTitle("Please confirm")
                        .setMessage("Are you sure you want to delete this photo?")
                        .setPositiveButton(android.R.string.yes, { dialog, whichButton ->
                            imageChanged = true
                            selectedImageUri = null
                            post.remove("thumbnail")
                            post.remove("image")
                            photoHolder.visibility = View.GONE
                            deletePhotoHolder.visibility = View.GONE
                            addImage.visibility = View.VISIBLE
                        })
                        .setNegativeButton(android.R.string.no, PostEditorActivity.PhotoDeleteCancelListener)
                        .show()
            }
        })

        mapHolder.visibility = View.GONE
        deleteCheckInHolder.visibility = View.GONE

        // Check-ins start from onCheckInClicked, which picks between the cached location and a
        // fresh request.
        addCheckIn.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(view: View) {
                onCheckInClicked()
            }
        })

        deleteCheckIn.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(v: View) {
                var builder: MaterialAlertDialogBuilder
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = MaterialAlertDialogBuilder(this@PostEditorActivity, android.R.style.Theme_Material_Light_Dialog)
                }
                else {
                    builder = MaterialAlertDialogBuilder(this@PostEditorActivity)
                }

                // Confirming leaves the latitude in place, but the zeroed longitude alone makes
                // saveNewPost skip and updatePost null the check-in fields.
                builder.setTitle("Please confirm")
                        .setMessage("Are you sure you want to delete this checkin?")
                        .setPositiveButton(android.R.string.yes, { dialog, whichButton ->
                            checkInChanged = true
                            // Only the longitude is cleared; a check-in is used only when both coordinates are non-zero
                            checkInLongitude = 0.0
                            mapHolder.visibility = View.GONE
                            deleteCheckInHolder.visibility = View.GONE
                            addCheckIn.visibility = View.VISIBLE
                        })
                        .setNegativeButton(android.R.string.no, PostEditorActivity.CheckInDeleteCancelListener)
                        .show()
            }
        })

        // The location client and the finding dialog are built once per activity. The dialog fills
        // the screen and can be cancelled by back or an outside touch.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        findLocationDialog = Dialog(this)
        findLocationDialog.setContentView(R.layout.dialog_precise_location)
        val window = findLocationDialog.getWindow()
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        findLocationDialog.setCancelable(true)
        findLocationDialog.setCanceledOnTouchOutside(true)
        // However the dialog closes, by result, back or outside touch, the running location
        // updates are removed, so none keep running after the user leaves it.
        findLocationDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                stopLocationUpdates()
            }
        })

        // Edit mode fills the views from the stored post; populateFromPost also reveals
        // contentHolder.
        if (mode == "edit") {
            headerTitle.setText("Edit Post")
            populateFromPost()
        } else {
            headerTitle.setText("New Post")
        }
    }

    /**
     * Names the layout whose views the synthetic accessors in onCreate refer to.
     */
    override fun getLayoutId(): Int = R.layout.activity_post_editor

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.no_menu, menu)
        return true
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The toolbar home button goes through onBackPressed so it gets the same slide-down
            // transition.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    protected override
    fun onSaveInstanceState(outState: Bundle) {
        // The post is written under the key "post" before super saves the view hierarchy.
        outState.putParcelable("post", post)
        super.onSaveInstanceState(outState)
    }

    protected override
    fun onResume() {
        super.onResume()
    }

    /**
     * The transition has to follow super.onBackPressed so it applies to the finishing activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
    }

    /**
     * The picker needs camera plus read and write storage permission. On M and above missing ones
     * are requested with code 1; below M they are granted at install, so a missing one only gets
     * the denied message.
     */
    private fun pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        }
        else {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker()
            } else {
                showPermissionDeniedMessage()
            }
        }
    }

    override
    /**
     * Only the first grant result is checked for each code. Code 1 puts CAMERA first, and code 42
     * puts ACCESS_COARSE_LOCATION first.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker()
            } else {
                showPermissionDeniedMessage()
            }
        }
        // Code 42 comes from requestLocationPermission. A grant starts updates directly, and the
        // result arrives through locationCallbackForCheckIn.
        if (requestCode == 42) {
            if (grantResults.size != 0) {
                if (grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                    requestCheckInLocationUpdates()
                }
            }
        }
    }

    /**
     * The picker crops, limits gallery picks to PNG and JPEG, caps the result at 1080x1920, and
     * replies with request code 102.
     */
    protected fun launchImagePicker() {
        ImagePicker.with(this)
                .crop()
                .galleryMimeTypes(arrayOf("image/png", "image/jpg", "image/jpeg")) //User can only select image Files
                .maxResultSize(1080, 1920)
                .start(102)                //REQUEST_CODE
    }

    protected fun showPermissionDeniedMessage() {
        showLongToast("You have to turn on camera and storage permissions to use this feature!")
    }

    override
    /**
     * Any RESULT_OK reads the file from the intent before the request code is checked, and only
     * code 102 updates the photo state.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            //You can get File Path from intent
            val filePath: String? = ImagePicker.getFilePath(data)
            Log.e("TAG", "Path:$filePath")
            //You can also get File object from intent
            val file: File = ImagePicker.getFile(data)!!
            if (requestCode == 102) {
                // Uri.fromFile gives a file URI whose path is the local file path that both upload
                // steps read.
                selectedImageUri = Uri.fromFile(file)
                // New posts leave imageChanged false; Save waits until the uploads have put the
                // image fields.
                if (mode == "edit") {
                    imageChanged = true
                }
                photoHolder.visibility = View.VISIBLE
                deletePhotoHolder.visibility = View.VISIBLE
                // The spinner stays up until uploadFullImage succeeds. While it shows, Save
                // refuses with the wait message.
                loadingAnimation.visibility = View.VISIBLE
                selectedPhoto.visibility = View.GONE
                addImage.visibility = View.GONE
                uploadThumbnail(selectedImageUri!!)
            }
        } else if (resultCode == 64) {
            // Image picker reported an error
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Nothing goes on the post for a photo deleted or replaced meanwhile, or on a failed upload,
     * which is reported.
     */
    private fun uploadApplies(imageUri: Uri, e: ParseException?): Boolean {
        // Example: the user picks photo A, then photo B before A's thumbnail save returns. A's
        // callback sees selectedImageUri equal to B and returns false, so nothing from A reaches
        // the post.
        if (imageUri != selectedImageUri) return false
        if (e != null) showErrorDialog("There was an error uploading this photo. Please try again!")
        return e == null
    }

    /**
     * First upload step. It compresses the loaded thumbnail to JPEG at quality 100 in memory and
     * saves it under a random 32-character name. Only on success is "thumbnail" put and the full
     * image upload started, so a failed thumbnail never uploads the full image. If the loader
     * returns null, the ParseFile holds zero bytes.
     */
    private fun uploadThumbnail(imageUri: Uri) {
        val imagePath: String = imageUri.path!!
        var bitmap = ThumbnailLoader.loadThumbnail(imagePath)
        val baos = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes: ByteArray = baos.toByteArray()
        val randomAlphanumeric : String = CommonUtils.instance.randomAlphanumeric(32)
        val parseFile: ParseFile = ParseFile("$randomAlphanumeric.jpg", imageBytes)
        parseFile.saveInBackground(SaveCallback { e ->
            if (!uploadApplies(imageUri, e)) return@SaveCallback
            post.put("thumbnail", parseFile)
            uploadFullImage(imageUri)
        }, ThumbnailProgressCallback)
    }

    /**
     * Second upload step, started only from a successful thumbnail save. On success it puts
     * "image", shows the local file in selectedPhoto and hides the spinner, which is what lets
     * Save through for this photo.
     */
    private fun uploadFullImage(imageUri: Uri) {
        val imagePath: String = imageUri.path!!
        var bitmap = BitmapLoader.instance.loadBitmap(imagePath)
        val baos = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageBytes: ByteArray = baos.toByteArray()
        val randomAlphanumeric : String = CommonUtils.instance.randomAlphanumeric(32)
        val parseFile: ParseFile = ParseFile("$randomAlphanumeric.jpg", imageBytes)
        parseFile.saveInBackground(SaveCallback { e ->
            if (!uploadApplies(imageUri, e)) return@SaveCallback
            post.put("image", parseFile)
            Glide.with(this@PostEditorActivity)
                .load(imageUri.path)
                .placeholder(ContextCompat.getDrawable(this@PostEditorActivity, R.drawable.ic_loading_image))
                .centerCrop()
                .into(findViewById<ImageView>(R.id.selectedPhoto))
            loadingAnimation.visibility = View.GONE
            findViewById<ImageView>(R.id.selectedPhoto).visibility = View.VISIBLE
        }, FullImageProgressCallback)
    }

    /**
     * A single shared object logs every thumbnail upload's percentage under one debug tag.
     */
    private object ThumbnailProgressCallback : ProgressCallback {
        override fun done(percentDone: Int) {
            logProgress(percentDone)
        }
        fun logProgress(progress: Int) {
            AppLogger.logDebug("thumbnail-image-sync", "$progress%")
        }
    }

    /**
     * Same as the thumbnail logger, under the full-image tag.
     */
    private object FullImageProgressCallback : ProgressCallback {
        override fun done(percentDone: Int) {
            logProgress(percentDone)
        }
        fun logProgress(progress: Int) {
            AppLogger.logDebug("full-image-sync", "$progress%")
        }
    }

    /**
     * Text is stored only when non-empty after trimming, and check-in fields only when both
     * coordinates are non-zero. The image fields are already on the post from the upload
     * callbacks. The post and its PostChatUser row go out in one saveAllInBackground. Success
     * closes the editor; failure hides the progress bar and keeps it open.
     */
    private fun saveNewPost() {
        val postList = ArrayList<ParseObject>()

        val cleanPost = txtPost.text.toString().trim { it <= ' ' }

        if (!cleanPost.equals("")) {
            post.put("post", cleanPost)
        }
        // currentUser and company must be non-null here; each "!!" throws otherwise.
        post.put("createdUser", currentUser!!)
        post.put("createdUserId", currentUser!!.objectId)
        post.put("status", "active")
        post.put("company", company!!)
        post.put("companyId", getObjectIdOf(company!!))
        post.put("messageCount", 0)
        post.put("sourceType", "user-generated")
        // Both rows get a client-side Date, and the counters start at zero.
        post.put("timestamp", Date())
        if (checkInLatitude != 0.0 && checkInLongitude != 0.0) {
            post.put("checkInLat", checkInLatitude)
            post.put("checkInLng", checkInLongitude)
            // The combined coordinate is the two doubles joined by a comma, for example 52.5 and
            // 13.4 give "52.5,13.4".
            post.put("checkInCoordinate", "$checkInLatitude,$checkInLongitude")
        }
        postList.add(post)

        val postChatUser = ParseObject("PostChatUser")
        postChatUser.put("company", company!!)
        postChatUser.put("companyId", company!!.objectId)
        postChatUser.put("post", post)
        // The post is unsaved at this point, so its id is the random objectId assigned in
        // onCreate.
        postChatUser.put("postId", getObjectIdOf(post))
        postChatUser.put("user", currentUser!!)
        postChatUser.put("userId", currentUser!!.objectId)
        postChatUser.put("unreadMessages", 0)
        postChatUser.put("status", "active")
        postChatUser.put("timestamp", Date())
        postList.add(postChatUser)

        llProgressBar.visibility = View.VISIBLE
        ParseObject.saveAllInBackground(postList, SaveCallback { e -> if (e == null) {
            finish()
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
        } else {
            llProgressBar.visibility = View.GONE
            showErrorDialog("There was an issue saving this post. Please try again!")
        } })
    }

    /**
     * The trimmed text is always written, even when empty. The check-in fields are written only
     * when checkInChanged is set, with JSONObject.NULL once a coordinate is 0.0, so a deleted
     * check-in (longitude 0.0) nulls all three. A newly picked photo's fields were put by the
     * upload callbacks; only a deletion with nothing re-picked nulls them here.
     */
    private fun updatePost() {
        val cleanPost = txtPost.text.toString().trim { it <= ' ' }

        post.put("post", cleanPost)
        if (checkInChanged) {
            if ((checkInLatitude != 0.0) && (checkInLongitude != 0.0)) {
                post.put("checkInLat", checkInLatitude)
                post.put("checkInLng", checkInLongitude)
                post.put("checkInCoordinate", "$checkInLatitude,$checkInLongitude")
            } else {
                post.put("checkInLat", JSONObject.NULL)
                post.put("checkInLng", JSONObject.NULL)
                post.put("checkInCoordinate", JSONObject.NULL)
            }
        }
        if (imageChanged && selectedImageUri == null) {
            post.put("thumbnail", JSONObject.NULL)
            post.put("image", JSONObject.NULL)
        }

        llProgressBar.visibility = View.VISIBLE
        // isOnline is read right after this refresh.
        updateOnlineStatus()
        // When isOnline is false, nothing is saved and the progress bar stays visible.
        if (isOnline) {
            post.saveInBackground(SaveCallback { e : ParseException? ->
                llProgressBar.visibility = View.GONE
                // On an error the progress bar is hidden and the editor stays open with a message.
                if (e == null) {
                    showShortToast("Post updated!")
                    finish()
                    overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
                } else {
                    showErrorDialog("There was an issue saving this post. Please try again!")
                }
            })
        }
    }

    /**
     * The cancel button only closes the dialog; nothing about the check-in changes.
     */
    private object CheckInDeleteCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * The cancel button only closes the dialog; the photo and its fields stay.
     */
    private object PhotoDeleteCancelListener : DialogInterface.OnClickListener {
        override
        fun onClick(dialog: DialogInterface, whichButton: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Assigned in onCreate before any check-in can start.
     */
    private lateinit var findLocationDialog : Dialog
    /**
     * Set from each location result and preferred over lastLocation when the dialog opens with
     * "precise".
     */
    var preciseLocation : Location? = null

    /**
     * A cached lastLocation opens the dialog at once with "quick"; without one, a fresh location
     * request is needed.
     */
    private fun onCheckInClicked() {
        if (lastLocation != null) {
            showCheckInDialog("quick")
        } else {
            startCheckIn()
        }
    }

    /**
     * Permission is checked before the provider state, so a missing permission asks for it even
     * when location is off.
     */
    private fun startCheckIn() {
        if (hasLocationPermissions()) {
            if (isLocationEnabled()) {
                findLocationDialog.show()
                requestCheckInLocationUpdates()
            } else {
                showShortToast("Please turn on your location before checking in!")
                // The user lands in system location settings and must tap check-in again after
                // returning.
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
        } else {
            requestLocationPermission()
        }
    }

    /**
     * source carries "precise" or "quick". Only "precise" with a non-null preciseLocation
     * overrides the cached lastLocation.
     */
    private fun showCheckInDialog(source: String) {
        // A new dialog is built on each call, so the button listeners close over this call's
        // coordinates.
        val checkInDialog = Dialog(this)
        checkInDialog.setContentView(R.layout.dialog_check_in)
        val window = checkInDialog.getWindow()
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        checkInDialog.setCancelable(true)
        checkInDialog.setCanceledOnTouchOutside(true)

        val introText: TextView = checkInDialog.findViewById(R.id.introText)
        introText.typeface = regularTypeface

        val locationNotAccurate: TextView = checkInDialog.findViewById(R.id.locationNotAccurate)
        locationNotAccurate.typeface = regularTypeface

        val checkInButton: Button = checkInDialog.findViewById(R.id.checkInButton)
        val mapPreview: ImageView = checkInDialog.findViewById(R.id.mapPreview)

        // The check-in fields are written when checkInButton is tapped, not when this dialog
        // opens. lastLocation must be non-null here.
        var dialogLatitude = lastLocation!!.latitude
        var dialogLongitude = lastLocation!!.longitude
        // With "quick" the dialog shows lastLocation. With "precise" it shows preciseLocation,
        // which the callback also copied into lastLocation, so both give the same point there.
        if (source.equals("precise")) {
            if (preciseLocation != null) {
                dialogLatitude = preciseLocation!!.latitude
                dialogLongitude = preciseLocation!!.longitude
            }
        }
        val latLng = "$dialogLatitude,$dialogLongitude"

        // Loads a static map image centred on and marked at latLng, at zoom 18 and 600x600, using
        // the key from string resources.
        Glide.with(this)
                .load("https://maps.googleapis.com/maps/api/staticmap?center=" + latLng + "&markers=color:blue%7Clabel:S%7C" + latLng + "&zoom=18&size=600x600&maptype=roadmap&key=" + getString(R.string.google_maps_key))
                .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_loading_image))
                .centerCrop()
                .into(mapPreview)

        // Confirming copies the dialog's coordinates into the fields and shows the same map in the
        // activity's preview; the activity's findViewById resolves mapPreview in the editor
        // layout, not in the dialog.
        checkInButton.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(view: View) {
                checkInDialog.dismiss()
                checkInLatitude = dialogLatitude
                checkInLongitude = dialogLongitude

                Glide.with(this@PostEditorActivity)
                        .load("https://maps.googleapis.com/maps/api/staticmap?center=" + latLng + "&markers=color:blue%7Clabel:S%7C" + latLng + "&zoom=18&size=600x600&maptype=roadmap&key=" + getString(R.string.google_maps_key))
                        .placeholder(ContextCompat.getDrawable(this@PostEditorActivity, R.drawable.ic_loading_image))
                        .centerCrop()
                        .into(findViewById<ImageView>(R.id.mapPreview))
                mapHolder.visibility = View.VISIBLE
                deleteCheckInHolder.visibility = View.VISIBLE
                addCheckIn.visibility = View.GONE

                // In new mode the flag stays false; saveNewPost decides by the coordinates alone.
                if (mode == "edit") {
                    checkInChanged = true
                }
            }
        })

        // Starts a fresh location request even when a cached location exists, since startCheckIn
        // never reads lastLocation.
        locationNotAccurate.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(view: View) {
                checkInDialog.dismiss()
                startCheckIn()
            }
        })

        checkInDialog.show()
    }

    /**
     * Cannot be cancelled by back or an outside touch; only its two buttons close it.
     */
    private fun showLocationSettingsDialog() {
        val dialog = MaterialDialog(this)
                .cancelable(false)
                .cancelOnTouchOutside(false)
                .title(text = "Please turn on location")
                .message(text = "We cannot access your location. Please check the internet connection or Nano's location settings!")
                .negativeButton(text = "Cancel", click = { cancelDialog -> cancelDialog.dismiss() })
                .positiveButton(text = "Settings") { settingsDialog ->
                    settingsDialog.dismiss()
                    openAppSettings()
                }
        dialog.show()
    }

    private fun isLocationEnabled() : Boolean {
        var locationManager: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either the GPS or the network provider being on counts as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Both coarse and fine location must be granted.
     */
    private fun hasLocationPermissions() : Boolean {
        val coarse : Boolean = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val fine : Boolean = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (coarse && fine) {
            return true
        }
        else {
            return false
        }
    }

    private fun requestLocationPermission() {
        // When neither permission needs a rationale, the system prompt is shown with code 42.
        // Otherwise the dialog points the user at the app's settings page instead of prompting
        // again.
        val fineRationaleNeeded : Boolean = ActivityCompat.shouldShowRequestPermissionRationale(this@PostEditorActivity, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseRationaleNeeded : Boolean = ActivityCompat.shouldShowRequestPermissionRationale(this@PostEditorActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!fineRationaleNeeded && !coarseRationaleNeeded) {
            ActivityCompat.requestPermissions(this@PostEditorActivity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 42)
        } else {
            showLocationSettingsDialog()
        }
    }

    private fun openAppSettings() {
        val intent = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", this.packageName, null))
        // NEW_TASK opens the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(intent)
    }

    private fun requestCheckInLocationUpdates() {
        // Asks for high-accuracy fixes every 100 ms. The first result dismisses the dialog and
        // stops the updates, so the short interval only affects how soon that first fix arrives.
        val repeatInterval : Long = 100
        val locationRequest = LocationRequest()
                .setInterval(repeatInterval)
                .setFastestInterval(repeatInterval)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        // Callbacks run on the main looper, so the callback can touch views and show dialogs
        // directly.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallbackForCheckIn, Looper.getMainLooper())
    }

    private fun stopLocationUpdates() {
        // Uses the same lazy callback instance that was registered.
        fusedLocationClient.removeLocationUpdates(locationCallbackForCheckIn)
    }

    /**
     * Fills text, check-in and photo views from the stored post without setting checkInChanged or
     * imageChanged, so an unchanged edit writes back only the text.
     */
    private fun populateFromPost() {
        if (post.getString("post") != null) {
            txtPost.setText(post.getString("post"))
        }

        if (post.getNumber("checkInLat") != null) {
            if (post.getNumber("checkInLng") != null) {
                // Both numbers must be present, and the casts require them to be stored as Double
                // values.
                checkInLatitude = post.getNumber("checkInLat") as Double
                checkInLongitude = post.getNumber("checkInLng") as Double
                val latLng = "$checkInLatitude,$checkInLongitude"
                Glide.with(this)
                        .load("https://maps.googleapis.com/maps/api/staticmap?center=" + latLng + "&markers=color:blue%7Clabel:S%7C" + latLng + "&zoom=18&size=600x600&maptype=roadmap&key=" + getString(R.string.google_maps_key))
                        .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_loading_image))
                        .centerCrop()
                        .into(findViewById<ImageView>(R.id.mapPreview))
                mapHolder.visibility = View.VISIBLE
                deleteCheckInHolder.visibility = View.VISIBLE
                addCheckIn.visibility = View.GONE
            }
        }
        // Only the thumbnail is shown. selectedImageUri stays null, so Save is never blocked
        // waiting for an upload of the existing photo.
        if (post.getParseFile("thumbnail") != null) {
            Glide.with(this)
                .load(post.getParseFile("thumbnail")!!.url)
                .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_loading_image))
                .centerCrop()
                .into(findViewById<ImageView>(R.id.selectedPhoto))
            photoHolder.visibility = View.VISIBLE
            selectedPhoto.visibility = View.VISIBLE
            loadingAnimation.visibility = View.GONE
            deletePhotoHolder.visibility = View.VISIBLE
            addImage.visibility = View.GONE
        }
        // Shown only after the fields are filled.
        contentHolder.visibility = View.VISIBLE
    }
}
