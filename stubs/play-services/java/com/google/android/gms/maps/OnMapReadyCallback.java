// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps): called by the stand-in
// SupportMapFragment with its GoogleMap once the fragment's view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
