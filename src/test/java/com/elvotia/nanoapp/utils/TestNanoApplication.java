/*
 * Grants the internet and network-state permissions before NanoApplication's own onCreate runs, so
 * its start-up already sees them granted.
 */
package com.elvotia.nanoapp.utils;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/** NanoApplication with the permissions that Android grants at install, which Robolectric does not. */
public class TestNanoApplication extends NanoApplication {
    @Override public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
