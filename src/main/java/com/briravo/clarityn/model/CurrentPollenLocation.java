package com.briravo.clarityn.model;

import android.content.Context;
import android.location.Location;

import com.briravo.clarityn.common.LocationManager;

import java.io.ObjectStreamException;

/**
 * Represents the user's current location, which might change as the user moves. It is
 * implemented against the AbstractPollenLocation interface so that it can be used alongside
 * PollenLocation.
 *
 * It's using the singleton pattern since it's not customisable.
 */
public class CurrentPollenLocation extends AbstractPollenLocation {
    private static volatile CurrentPollenLocation sInstance;
    private final static String TAG = "ForecastSingleton";

    private CurrentPollenLocation() {
    }

    public static synchronized CurrentPollenLocation getInstance() {
        if (sInstance == null) {
            sInstance = new CurrentPollenLocation();
        }
        return sInstance;
    }

    // Used for object serialisation.
    private Object readResolve() throws ObjectStreamException {
        // Deserialising returns the shared instance, so there is never a second
        // CurrentPollenLocation.
        return getInstance();
    }

    @Override
    public String getDisplayName(Context context) {
        // The display name is the region name, looked up afresh on each call from the last known
        // location, so it changes as the user moves.
        return getRegionName(context);
    }

    @Override
    public String getRegionName(Context context) {
        final LocationManager locationDelegate = LocationManager.getInstance(context);
        // With no last location, the region falls back to the first favourite's region or a
        // default (see getRegionForLocationOrNull).
        Location loc = locationDelegate.getLastLocationOrNull();
        return PollenRegions.getInstance(context).getRegionForLocationOrNull(loc);
    }

    @Override
    public boolean showsLocationIcon() {
        return true;
    }
}
