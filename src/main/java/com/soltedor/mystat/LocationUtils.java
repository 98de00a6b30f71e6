/*
 * Returns the newest cached position from the enabled location providers without requesting a new
 * fix. A single shared instance is reached through getInstance.
 */
package com.soltedor.mystat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

/**
 * The device's last known position, when the app may read it.
 */
class LocationUtils {

    private static final LocationUtils INSTANCE = new LocationUtils();

    static LocationUtils getInstance() {
        return INSTANCE;
    }

    /** {longitude, latitude} of the newest last-known fix, or null without permission or fix. */
    double[] getLocations(Context context) {
        // Either fine or coarse permission is enough; with neither, null is returned before
        // LocationManager is touched.
        boolean fine = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        try {
            // Only enabled providers are asked.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // The fix with the latest time wins; on equal times the provider seen first is
                // kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Access can still be refused after the checks above, and that case also yields null.
            return null;
        }
        // Longitude comes first, then latitude.
        return best == null ? null : new double[]{best.getLongitude(), best.getLatitude()};
    }
}
