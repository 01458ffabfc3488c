/*
 * Provides the shared base for the app's screens: it inflates the subclass layout, loads two asset
 * typefaces, resolves the signed-in Parse user and company, caches connectivity and reads the
 * device's last known location during onCreate. Location results can be turned into "LocationPing"
 * records saved through Parse, which need the user and company set by initCurrentUser first. One
 * alert dialog and one progress dialog are held per screen and dismissed in onDestroy. Location
 * updates routed to the callback stop after the first result and again in onStop.
 */
package com.elvotia.nanoapp.ui.common

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elvotia.nanoapp.extension.AutoDisposable
import com.elvotia.nanoapp.ui.verifyuser.SignInActivity
import com.elvotia.nanoapp.utils.AppPreferences
import com.elvotia.nanoapp.utils.NanoApplication
import com.elvotia.nanoapp.utils.NetworkUtils
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser
import java.util.Date

abstract class BaseActivity : AppCompatActivity() {
    private var alertDialog: AlertDialog? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * Runs during construction, before onCreate, so the database is reached before any screen
     * code.
     */
    init {
        NanoApplication.getDatabase()
    }

    protected lateinit var regularTypeface: Typeface

    protected lateinit var boldTypeface: Typeface

    protected var currentUser: ParseUser? = null

    protected var company: ParseObject? = null
        private set
    /**
     * Bound to the lifecycle in onCreate, before subclasses can add subscriptions.
     */
    protected val autoDisposable = AutoDisposable()

    protected var isOnline = false

    /**
     * Null until fetchLastLocation or the location callback delivers a fix, and null if the device
     * has no cached location.
     */
    var lastLocation: Location? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private val locationCallback by lazy {
        object : LocationCallback() {
            /**
             * A null result shows an error dialog instead of saving anything.
             */
            override fun onLocationResult(result: LocationResult?) {
                result?.let {
                    lastLocation = result.lastLocation
                    // Stores the fix as a ping, then removes the callback, so at most one ping is
                    // saved per registration.
                    saveLocationPing(lastLocation!!)
                    stopLocationUpdates()
                } ?: showErrorDialog("We were not able to get your location. Please check your settings and try again!")

            }
        }
    }

    protected open fun getLayoutId(): Int = 0
    /**
     * Inflated on first access in onCreate, so subclasses must override getLayoutId with a real
     * layout.
     */
    protected val rootLayout: View by lazy {
        View.inflate(this, getLayoutId(), null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoDisposable.bind(lifecycle)
        // First access to rootLayout, so getLayoutId must return a real layout by this point.
        setContentView(rootLayout)
        boldTypeface = Typeface.createFromAsset(assets, "SourceSansPro-Bold.ttf")
        regularTypeface = Typeface.createFromAsset(assets, "SourceSansPro-Regular.ttf")
        // Both the user and the company must be resolved here before saveLocationPing can work.
        initCurrentUser()
        updateOnlineStatus()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fetchLastLocation()
    }

    override fun onDestroy() {
        progressDialog?.let {
            if (it.isShowing) it.dismiss()
        }
        alertDialog?.let {
            if (it.isShowing) it.dismiss()
        }
        super.onDestroy()
    }

    /**
     * Clears only the listed company, account and thing keys; other stored preferences stay.
     */
    fun clearPreferences() {
        val appPreferences = AppPreferences(this)
        with(appPreferences) {
            clearCompanyUserId()
            clearCompanyId()
            clearCompanyName()
            clearCompanyStatus()
            clearCompanyRole()
            clearAccountId()
            clearAccountName()
            clearThingDefinitionId()
            clearThingDefinitionName()
            clearAppDisplayFragment()
        }
    }

    fun getObjectIdOf(parseObject: ParseObject): String {
        // Uses the in-memory id, falling back to an "objectId" field; throws if both are null.
        return parseObject.objectId ?: parseObject.getString("objectId")!!
    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    fun updateOnlineStatus() {
        // A connection type of "0" means offline. The result is cached, so call this again after the
        // network state changes.
        isOnline = NetworkUtils.getConnectionType(this) != "0"
    }

    fun getOnlineStatus(): Boolean {
        return isOnline
    }

    /**
     * Requires company and currentUser to be set, otherwise the !! checks throw before the save is
     * queued.
     */
    fun saveLocationPing(lastLocation: Location) {
        val locationPing = ParseObject("LocationPing")
        val latitude = lastLocation.latitude
        val longitude = lastLocation.longitude
        // Stores the pair as text too, e.g. latitude 12.5 and longitude -3.25 become "12.5,-3.25".
        locationPing.put("coordinate", "${lastLocation.latitude},${lastLocation.longitude}")
        locationPing.put("geoPoint", ParseGeoPoint(latitude, longitude))
        // Optional readings are written only when the fix reports them, so absent fields stay
        // unset rather than zero.
        if (lastLocation.hasAltitude()) {
            locationPing.put("altitude", lastLocation.altitude)
        }
        if (lastLocation.hasAccuracy()) {
            locationPing.put("accuracy", lastLocation.accuracy)
        }
        if (lastLocation.hasSpeed()) {
            locationPing.put("speed", lastLocation.speed)
        }
        if (lastLocation.hasBearing()) {
            locationPing.put("bearing", lastLocation.bearing)
        }
        locationPing.put("provider", lastLocation.provider)
        locationPing.put("locationTime", lastLocation.time)
        locationPing.put("company", company!!)
        locationPing.put("companyId", getObjectIdOf(company!!))
        locationPing.put("createdUser", currentUser!!)
        locationPing.put("createdUserId", currentUser!!.objectId)
        locationPing.put("timestamp", Date())
        locationPing.put("status", "active")
        // The Parse SDK queues the save and sends it when a connection is available, so this call
        // does not block or report failure.
        locationPing.saveEventually()
    }

    /**
     * Reads the provider's cached fix without asking for a new one; a failed task leaves
     * lastLocation unchanged.
     */
    open fun fetchLastLocation() {
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                lastLocation = location
            }
    }

    protected open fun initCurrentUser() {
        currentUser = ParseUser.getCurrentUser()
        // Sign-in is started, but execution continues and the company is still read from
        // preferences.
        if (currentUser == null) {
            redirectToSignIn()
        }
        // Builds a pointer with only the stored id; no company fields are fetched.
        AppPreferences(this).getCompanyId() ?. let {
            company = ParseObject.createWithoutData("Company", it)
        }
    }

    protected fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val window = window
        val decorView = window.decorView
        decorView?.let { inputMethodManager.hideSoftInputFromWindow(decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS) }
    }

    protected fun redirectToSignIn() {
        ParseUser.logOut()
        val intent = Intent(this, SignInActivity::class.java).apply {
            // Together these start sign-in in a fresh task, removing the current screens from the
            // back stack.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
    }

    @JvmOverloads
    fun showErrorDialog(message: String? = "An error has occurred. Please try again!") {
        showDialog("Oops!", message)
    }

    fun showDialog(title: String, message: String?) {
        // A single dialog is reused: the first call builds it with an "OK" button, and later calls
        // only replace title and message.
        if (alertDialog == null) {
            val builder = MaterialAlertDialogBuilder(this).apply {
                setTitle(title)
                setMessage(message)
                setPositiveButton("OK", null)
            }
            alertDialog = builder.create()
        } else {
            alertDialog?.apply {
                setTitle(title)
                setMessage(message)
            }
        }
        // Calling show on a dialog that is already showing leaves it visible with the new text.
        alertDialog?.show()
    }

    override fun onStop() {
        super.onStop()
        // Stops location delivery whenever the screen leaves view, even if no result arrived.
        stopLocationUpdates()
    }

    fun showLongToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun showShortToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
