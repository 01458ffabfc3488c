// Stand-in for Google Maps' CameraUpdate (play-services-maps): holds the target and zoom that
// GoogleMap.moveCamera records, instead of animating a real camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * Google Maps' CameraUpdate offers no getters for its target or zoom.
     */
    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }
}
