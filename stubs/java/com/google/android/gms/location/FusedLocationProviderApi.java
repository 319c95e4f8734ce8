/*
 * Stand-in for the device's fused location provider (Google Play services). The device's fix is
 * the system property "gms.location", "latitude,longitude", which a run or a test sets; without
 * it the device has no fix. Listeners get the fix on the main looper after requestLocationUpdates.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    public static final String LOCATION_PROPERTY = "gms.location";

    public Location getLastLocation(GoogleApiClient client) {
        String setting = System.getProperty(LOCATION_PROPERTY);
        if (setting == null || setting.trim().isEmpty()) return null;
        String[] parts = setting.split(",");
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public Object requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Location location = getLastLocation(client);
                if (location != null) listener.onLocationChanged(location);
            }
        });
        return null;
    }

    public Object removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        return null;
    }
}
