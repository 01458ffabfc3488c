/*
 * Checks the map screen for a post that has a check-in. The screen places a marker titled with the
 * author's username at the check-in point, switches map types from a floating layer menu, and
 * turns on the my-location layer once a GPS fix arrives. The post is created on the server and
 * fetched with createdUser included. It is then passed with its author as the "post" and
 * "postUser" extras that the screen reads at launch.
 */
package com.elvotia.nanoapp.ui.map;

import static com.elvotia.nanoapp.Backend.*;
import static com.elvotia.nanoapp.ui.posts.PostFeedTest.group;
import static com.elvotia.nanoapp.ui.posts.PostFeedTest.otherUser;
import static com.elvotia.nanoapp.ui.posts.PostFeedTest.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import com.elvotia.nanoapp.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    @Before public void setUp() {
        ParseUser.logOut();
    }

    @Test public void showsTheCheckInSwitchesLayersAndTurnsOnMyLocation() throws Exception {
        signUpWithGroup();
        String other = otherUser();
        // The check-in at 12.5, -3.25 is what the camera target must equal exactly later, with
        // delta 0.
        String id = create("Post", post(group(), other, "here").put("checkInLat", 12.5).put("checkInLng", -3.25));
        ParseObject post = ParseQuery.getQuery("Post").include("createdUser").get(id);
        // The permission grant and the enabled GPS provider are set before the activity is built,
        // so they already hold during its first lifecycle pass.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent intent = new Intent(app(), MapActivity.class).putExtra("post", post).putExtra("postUser", post.getParseUser("createdUser"));
        MapActivity screen = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // A one-element array lets the getMapAsync lambda hand the map out, because a lambda can
        // only capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Waits for both the map and the screen's marker, since either may arrive after
        // asynchronous loading.
        await(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        Marker marker = map[0].getMarkers().get(0);
        assertEquals(post.getParseUser("createdUser").getUsername(), marker.getTitle());
        assertEquals(12.5, map[0].getCameraTarget().latitude, 0);
        assertEquals(-3.25, map[0].getCameraTarget().longitude, 0);
        // The camera must sit at zoom 15, centred on the check-in.
        assertEquals(15f, map[0].getCameraZoom(), 0);

        View menu = screen.findViewById(R.id.mapLayerMenu);
        // Each layer choice hides the menu again, so the layer button is pressed before every
        // choice. The roads item maps to MAP_TYPE_NORMAL.
        screen.findViewById(R.id.fabMapLayer).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        screen.findViewById(R.id.satelliteMap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
        assertEquals(View.GONE, menu.getVisibility());
        screen.findViewById(R.id.fabMapLayer).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        screen.findViewById(R.id.terrainMap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map[0].getMapType());
        screen.findViewById(R.id.fabMapLayer).performClick();
        screen.findViewById(R.id.roadsMap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map[0].getMapType());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(1);
        here.setLongitude(2);
        // The fix at latitude 1, longitude 2 only has to arrive. The test then waits for the
        // my-location layer to be enabled, not for the camera to move.
        locations.simulateLocation(here);
        await(map[0]::isMyLocationEnabled);
    }
}
