// Stand-in for Google Play services' fused location (play-services-location), which needs the
// device's Play services: the members the app calls, on the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
