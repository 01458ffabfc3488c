// Stand-in for Google Maps' GoogleMap (play-services-maps), which needs the device's Play services:
// it records the markers, camera, map type, my-location flag and info-window listener the app
// sets, and draws them plainly into the stand-in SupportMapFragment's view: a background colour
// per map type and one text line per marker title (a tap on a title is the info-window click).
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final LinearLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget;
    private float cameraZoom;
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(LinearLayout view) {
        this.view = view;
        drawMapType();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Any value but satellite or terrain gets the normal background here, including hybrid, which
     * Google Maps draws differently.
     */
    public void setMapType(int type) {
        mapType = type;
        drawMapType();
    }

    /**
     * The marker's position is stored but never used in drawing; only the title appears.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        TextView title = new TextView(view.getContext());
        title.setText(marker.getTitle());
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(textColor());
        title.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.addView(title);
        return marker;
    }

    /**
     * Only stores the target and zoom; the drawn panel stays the same, unlike Google Maps, which
     * moves the camera.
     */
    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.getTarget();
        cameraZoom = update.getZoom();
    }

    /**
     * No permission check here, unlike Google Maps, which throws SecurityException without a
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** What the map recorded, for tests. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    private void drawMapType() {
        int background;
        switch (mapType) {
            case MAP_TYPE_SATELLITE:
                background = Color.rgb(0x2E, 0x4A, 0x2E);
                break;
            case MAP_TYPE_TERRAIN:
                background = Color.rgb(0xD9, 0xCB, 0xA3);
                break;
            default:
                background = Color.rgb(0xE8, 0xE4, 0xD8);
                break;
        }
        view.setBackgroundColor(background);
        for (int i = 0; i < view.getChildCount(); i++) {
            ((TextView) view.getChildAt(i)).setTextColor(textColor());
        }
    }

    private int textColor() {
        return mapType == MAP_TYPE_SATELLITE ? Color.WHITE : Color.BLACK;
    }
}
