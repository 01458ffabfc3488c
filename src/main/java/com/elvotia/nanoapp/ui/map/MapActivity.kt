/*
 * Shows where one post checked in, as a marker on a Google map, with a floating button that opens
 * a menu for road, satellite and terrain layers. onCreate reads the post and its author from the
 * intent extras, asks for fine location permission through Dexter and requests the map
 * asynchronously. onMapReady stores the map, reveals the layer button and places the marker.
 * Location updates run only between onResume and onPause, through one lazily built callback that
 * turns the map's my-location layer on or off. When permission is denied, a dialog offers to open
 * the app's system settings page.
 */
package com.elvotia.nanoapp.ui.map

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.elvotia.nanoapp.R
import com.elvotia.nanoapp.ui.common.BaseActivity
import com.parse.ParseObject
import com.parse.ParseUser
import com.afollestad.materialdialogs.MaterialDialog

class MapActivity : BaseActivity(), OnMapReadyCallback {
    override fun getLayoutId(): Int = R.layout.activity_map

    /**
     * Stays null until onMapReady runs, so the layer taps and the location callback must check it
     * before use.
     */
    private var map: GoogleMap? = null
    private lateinit var post: ParseObject
    private lateinit var postUser: ParseUser
    /**
     * Tracks whether mapLayerMenu is visible; the layer button toggles it and each layer choice
     * sets it back to false.
     */
    var layerMenuOpen: Boolean? = false
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Both coordinates are filled from the post in showCheckInMarker.
     */
    private var checkInLat: Double? = null
    private var checkInLng: Double? = null

    /**
     * The lazy delegate keeps a single callback instance, so removeLocationUpdates in onPause
     * removes exactly the object that startLocationUpdates registered.
     */
    private val locationCallback by lazy(LocationCallbackProvider())

    /**
     * Replaced by a fresh builder on every showCheckInMarker call, so it only ever holds the
     * check-in position.
     */
    lateinit var builder: LatLngBounds.Builder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateOnlineStatus()

        // When offline, this only shows a dialog and setup carries on; onResume is where the
        // screen actually closes.
        if (!isOnline) {
            showDialog("Online only", "Maps are only available when you are online. Please check your network connection and try again!")
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The permission result arrives later through the Dexter listener, independent of the map
        // request below.
        requestLocationPermission()

        // The map is not available yet; it is delivered later through onMapReady, because this
        // activity is passed as the callback.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)

        // Both extras are required: the !! throws if either is missing, and onMapReady relies on
        // both being set.
        post = intent.getParcelableExtra<Parcelable>("post")!! as ParseObject
        postUser = intent.getParcelableExtra<Parcelable>("postUser")!! as ParseUser

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            val titleTextSpannable = SpannableStringBuilder("Map Viewer")
            // The span from 0 to 10 covers all ten characters of "Map Viewer", so changing the
            // title text means changing these bounds too.
            titleTextSpannable.setSpan(
                boldTypeface,
                0,
                10,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            actionBar.setTitle(titleTextSpannable)
        }

        findViewById<TextView>(R.id.roadsMap).typeface = regularTypeface
        findViewById<TextView>(R.id.satelliteMap).typeface = regularTypeface
        findViewById<TextView>(R.id.terrainMap).typeface = regularTypeface

        var mapLayerMenu: LinearLayout = findViewById(R.id.mapLayerMenu)
        // The menu starts hidden, which matches the initial layerMenuOpen value of false.
        mapLayerMenu.visibility = View.GONE

        var fabMapLayer: FloatingActionButton = findViewById(R.id.fabMapLayer)
        fabMapLayer.setOnClickListener {
            // Each tap flips the state: a closed menu becomes visible and sets the flag, and an
            // open one is hidden and clears it.
            if (!layerMenuOpen!!) {
                var layerMenu: LinearLayout = findViewById(R.id.mapLayerMenu)
                layerMenu.visibility = View.VISIBLE

                layerMenuOpen = true
            } else {
                var layerMenu: LinearLayout = findViewById(R.id.mapLayerMenu)
                layerMenu.visibility = View.GONE

                layerMenuOpen = false
            }
        }

        fabMapLayer = findViewById(R.id.fabMapLayer)
        // The button stays hidden until onMapReady shows it, so the layer menu cannot be opened
        // before a map exists.
        fabMapLayer.visibility = View.GONE

        val mapLayerRoads: TextView = findViewById(R.id.roadsMap)
        mapLayerRoads.setOnClickListener {
            val currentMap = map

            // Taps are ignored while map is still null. Picking a layer also closes the menu.
            if (currentMap != null) {
                map!!.mapType = GoogleMap.MAP_TYPE_NORMAL

                var layerMenu: LinearLayout = findViewById(R.id.mapLayerMenu)
                layerMenu.visibility = View.GONE
                layerMenuOpen = false
            }
        }

        val mapLayerSatellite: TextView = findViewById(R.id.satelliteMap)
        mapLayerSatellite.setOnClickListener {
            val currentMap = map

            if (currentMap != null) {
                map!!.mapType = GoogleMap.MAP_TYPE_SATELLITE

                var layerMenu: LinearLayout = findViewById(R.id.mapLayerMenu)
                layerMenu.visibility = View.GONE
                layerMenuOpen = false
            }
        }

        val mapLayerTerrain: TextView = findViewById(R.id.terrainMap)
        mapLayerTerrain.setOnClickListener {
            val currentMap = map

            if (currentMap != null) {
                map!!.mapType = GoogleMap.MAP_TYPE_TERRAIN

                var layerMenu: LinearLayout = findViewById(R.id.mapLayerMenu)
                layerMenu.visibility = View.GONE
                layerMenuOpen = false
            }
        }
    }

    /**
     * Supplies the lazy initializer for locationCallback, so it runs once, on the first access
     * from startLocationUpdates or stopLocationUpdates.
     */
    private inner class LocationCallbackProvider : () -> LocationCallback {
        override fun invoke(): LocationCallback {
            return object: LocationCallback() {
                override fun onLocationResult(result: LocationResult?) {
                    // A null result also makes lastLocation null, which turns the my-location
                    // layer off below.
                    lastLocation = result?.lastLocation

                    // A result can come before onMapReady; the map then picks it up with the next one.
                    if (lastLocation != null) {
                        map?.setMyLocationEnabled(true)
                    } else {
                        map?.setMyLocationEnabled(false)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        // Inflates R.menu.no_menu, and returning true lets the menu be displayed.
        inflater.inflate(R.menu.no_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in onCreate behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        // Stored here so that the layer taps and the location callback can reach the map from now
        // on.
        map = googleMap
        val mapUiSettings = map!!.uiSettings
        mapUiSettings.setZoomControlsEnabled(true)

        map!!.mapType = GoogleMap.MAP_TYPE_NORMAL
        // MAP_TYPE_NORMAL: for only roads and important features labeled

        var mapLayerFab: FloatingActionButton = findViewById(R.id.fabMapLayer)
        // Reveals the layer button that onCreate hid.
        mapLayerFab.visibility = View.VISIBLE

        showCheckInMarker()
    }

    private fun showCheckInMarker() {
        // A new builder on each call, so no positions from an earlier call remain.
        builder = LatLngBounds.Builder()

        // Both values come from the post; the !! throws if a field is absent.
        checkInLat = post.getNumber("checkInLat")!! as Double
        checkInLng = post.getNumber("checkInLng")!! as Double
        val markerTitle: String
        val currentUserObjectId = ParseUser.getCurrentUser().objectId
        // The title is "You" when the post's author is the current user, and otherwise the
        // author's username.
        if (postUser.objectId == currentUserObjectId) {
            markerTitle = "You"
        } else {
            markerTitle = postUser.getString("username")!!
        }

        if (checkInLat != null && checkInLng != null) {
            val postMarkerLatLng = LatLng(checkInLat!!, checkInLng!!)
            val checkInMarker = MarkerOptions()
                .position(postMarkerLatLng)
                .title(markerTitle)
            map!!.addMarker(checkInMarker)

            builder.include(checkInMarker.position)

            // Centres the camera on the marker at defaultZoom, so with the value 15 the camera
            // moves to zoom 15.0f.
            map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(postMarkerLatLng, defaultZoom.toFloat()))
        }

        // Taps on the marker's info window do nothing.
        map!!.setOnInfoWindowClickListener(EmptyMapListener.instance)
    }

    private fun showLocationDisabledDialog() {
        val locationDialog = MaterialDialog(this)
        // With both flags false, the dialog can only be closed through its buttons.
        locationDialog.cancelable(false)
        locationDialog.cancelOnTouchOutside(false)
        locationDialog.title(null, "Please turn on location")
        locationDialog.message(null,
            "We cannot access your location. Please check the internet connection or Zephyr's location settings!", null)
        // Cancel only closes the dialog.
        locationDialog.negativeButton(null, "Cancel", DismissDialogAction.instance)
        // Settings closes the dialog and then opens the app's details page through
        // openAppSettings.
        locationDialog.positiveButton(null, "Settings", SettingsDialogHandler())
        locationDialog.show()
    }

    /**
     * Declared inner so that it can call the activity's openAppSettings.
     */
    private inner class SettingsDialogHandler : (MaterialDialog) -> Unit {
        override fun invoke(dialog: MaterialDialog) {
            onSettingsClicked(dialog)
        }

        private fun onSettingsClicked(dialog: MaterialDialog) {
            dialog.dismiss()
            openAppSettings()
        }
    }

    override fun onPause() {
        // Updates stop on every pause, which pairs with the restart in onResume.
        stopLocationUpdates()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        updateOnlineStatus()

        // onCreate only warns when isOnline is false, while a resume in that state closes the
        // screen.
        if (!isOnline) {
            finish()
        }

        startLocationUpdates()
    }

    // Stops the location updates started in startLocationUpdates()
    private fun stopLocationUpdates() {
        // This works because locationCallback is the same lazy instance that was registered.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun startLocationUpdates() {
        // Without the permission there are no updates; granting it resumes this screen, which
        // starts them.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val locationRequest = LocationRequest()
        // The interval is in milliseconds: 900000 ms asks for a fix every 15 minutes, and the
        // fastest interval of 900000 / 7.5 = 120000 ms lets updates arrive as often as every 2
        // minutes.
        locationRequest.setInterval(900000)
        locationRequest.setFastestInterval((900000 / 7.5).toLong())

        // Results are delivered on the main looper, so the callback can touch the map on the UI
        // thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
    }

    private fun requestLocationPermission() {
        Dexter.withActivity(this)
            .withPermissions(ACCESS_FINE_LOCATION)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null) {
                        // The permission counts as denied if any denied response names fine
                        // location.
                        val locationDenied = report.deniedPermissionResponses.any { response ->
                            response.permissionName == ACCESS_FINE_LOCATION
                        }
                        if (locationDenied) {
                            showLocationDisabledDialog()
                        }
                    }
                }

                // The dialog is shown here as well, and the request goes on to the system's prompt.
                override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                    showLocationDisabledDialog()
                    // The request only continues when a token was passed; a null token skips it.
                    token?.continuePermissionRequest()
                }
            }).check()
    }

    private fun openAppSettings() {
        // ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI of this app's package name
        // opens this app's own details page.
        val intent = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    companion object {
        /**
         * The camera zoom for the check-in marker, converted to a float at use.
         */
        private var defaultZoom = 15
    }
}
