// Stand-in for Google Play services' LocationRequest: the settings the app passes. The platform
// providers behind the stand-in client take only the interval.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /**
     * This and setPriority discard their argument; Play services keeps both.
     */
    public LocationRequest setFastestInterval(long fastestInterval) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
