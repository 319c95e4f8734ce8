package com.briravo.clarityn.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.briravo.clarityn.R;
import com.briravo.clarityn.utils.PreferenceUtils;
import com.briravo.clarityn.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides information on the different regions from which we can receive pollen
 * forecasts, along with a method to identify the region that is closest to a given
 * {@link android.location.Location}.
 */
public class PollenRegions {
    private static final String TAG = "PollenRegions";
    static final String FAVOURITES = "favourite_locations";
    static final String FAVOURITES_OLD = "favourite_regions";

	private static volatile PollenRegions static_instance;

	private final Context context;
    final JSONObject mAllRegions;
    final HashMap<String, PolygonSet> mPolygonSetRegions;
    private final Comparator<AbstractPollenLocation> mComparator;
	private TreeSet<PollenLocation> mFavourites;

	private PollenRegions(Context context) throws JSONException {
		this.context = context.getApplicationContext();
        // Must be set before loadFavouritesFromPrefs, which builds the favourites TreeSet with
        // this comparator.
        mComparator = new AbstractPollenLocation.PollenLocationComparator(this.context);

		mFavourites = loadFavouritesFromPrefs(this.context);
        // The old key holds '#'-separated region names. Each becomes a favourite whose display and
        // region names are the same. The result is null only when the old value was not a String;
        // an empty set still takes this branch.
        Set<String> oldFavs = loadAndClearOldFavourites(this.context);
        Runnable initRunnable = null;
        if (oldFavs!=null) {
            for (String oldFav : oldFavs)
                mFavourites.add(new PollenLocation(oldFav, oldFav));
            saveFavouritesToPrefs();
            // Push the migrated favourites to the server.
            initRunnable = new Runnable() {
                @Override
                public void run() {
                    saveFavouritesToServer(mFavourites);
                }
            };
        }
        if (initRunnable!=null) {
            Looper main = Looper.getMainLooper();
            if (Thread.currentThread()==main.getThread())
                new Thread(initRunnable).start();
            else
                initRunnable.run();
        }

        // Maps each region name to polygons given as flat arrays of latitude, longitude pairs.
        mAllRegions = new JSONObject(StorageUtils.getRawUTF8Resource(context, R.raw.pollen_regions));
        mPolygonSetRegions = new HashMap<>();

        Iterator<String> keys = mAllRegions.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            PolygonSet paths = new PolygonSet();
            JSONArray polys = mAllRegions.getJSONArray(key);
            int count = polys.length();
            for (int j=0; j<count; ++j) {
                JSONArray latlngs = polys.getJSONArray(j);
                // A trailing unpaired value is ignored; e.g. 7 numbers give 3 points.
                int pointCount = latlngs.length() / 2;
                List<LatLng> convertedLatLngs = new ArrayList<>(pointCount);
                for (int i = 0; i < pointCount; ++i)
                    convertedLatLngs.add(new LatLng(latlngs.getDouble(i * 2), latlngs.getDouble(i * 2 + 1)));
                if (isClockwise(convertedLatLngs)) // Polygon builder requires counter-clockwise
                    Collections.reverse(convertedLatLngs);
                paths.add(convertedLatLngs);
            }
            mPolygonSetRegions.put(key, paths);
        }
    }

    /**
     * The polygons of one region, each a list of vertices in counter-clockwise order.
     */
    @SuppressWarnings("serial")
    public class PolygonSet extends ArrayList<List<LatLng>> { }

    /**
     * Outer array index is order of polygons.
     * @return The polygons of the region, or null if the region is unknown.
     */
    public PolygonSet polygonSetForRegion(String region) {
        return mPolygonSetRegions.get(region);
    }

	/**
	 * On a JSONException this returns null, and the next call tries again.
	 */
	public static synchronized PollenRegions getInstance(Context context) {
		if (static_instance == null)
			try {
				static_instance = new PollenRegions(context.getApplicationContext());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return static_instance;
	}

    /**
	 * @return A JSONObject mapping each region in the pollen forecast into an array
	 * of arrays of alternating latitude-longitude coordinates. The inner arrays represent
	 * polygons that define geographic areas within the region.
     */
	public JSONObject allRegions() {
		return mAllRegions;
	}

    /**
     * Cope with name changes on the 'client' side. Using this inside the class would be
     * a performance issue -- it should only be used when dealing with data supplied
     * externally to the class -- data generated within the class should already store the
     * canonical region name.
     *
     * @return The canonical name for region
     */
    public static String regionName(String region) {
        // Maps the earlier spelling to the current one; any other name is returned unchanged.
        if (region.equals("Pitlochry, Sterling, Dundee & Cairngorms")) {
            return "Pitlochry, Stirling, Dundee & Cairngorms";
        }
        return region;
    }

	public TreeSet<PollenLocation> getFavouriteLocations() {
		return mFavourites;
	}

    /**
     * @param locationDisplayName Favourite location to look up. Its display name
     * (i.e., usually the user address) and region must match an entry in the favourites list.
     * @return true if the location is in the favourites list.
     */
    public boolean isFavouriteLocation(PollenLocation locationDisplayName) {
        return mFavourites.contains(locationDisplayName);
    }

    /**
     * @param displayName User visible display name.
     * @param region Region for which the location will be used.
     */
    @Deprecated
    public void addFavouriteLocationIfRequired(String displayName, String region) {
        if ( ! isFavouriteLocation(new PollenLocation(displayName, region)))
            addFavouriteLocation(displayName, region);
    }

    /**
     * @param newFavourites New favourites to save. Report success if both the local cache and the server
     *                      are updated.
     * @return Whether saving succeeded.
     */
    private boolean saveFavouritesToServerAndLocally(TreeSet<PollenLocation> newFavourites) {
        // saveFavouritesToServer replaces mFavourites, and saveFavouritesToPrefs writes
        // mFavourites, so the server step must come first for the new set to be stored.
        if ( ! saveFavouritesToServer(newFavourites))
            return false;
        saveFavouritesToPrefs();
        return true;
    }

    /**
     * @param displayName User visible name for favourites list.
     * @return False if server side storage fails.
     */
    public boolean addFavouriteLocation(String displayName, String region) {
        // Copying a TreeSet keeps its comparator, so the copy keeps the same order and duplicate
        // rule.
        TreeSet<PollenLocation> tmpFavourites = new TreeSet<>(mFavourites);
        tmpFavourites.add(new PollenLocation(displayName, region));
        return saveFavouritesToServerAndLocally(tmpFavourites);
    }

    /**
     * @param location location to remove
     * @return Whether saving succeeded.
     */
    public boolean removeFavouriteLocation(AbstractPollenLocation location) {
        TreeSet<PollenLocation> tmpFavourites = new TreeSet<>(mFavourites);
        // Matching uses the comparator, so any AbstractPollenLocation with the same display and
        // region names removes the entry.
        tmpFavourites.remove(location);
        return saveFavouritesToServerAndLocally(tmpFavourites);
    }

    /**
     * @param locations locations to remove.
     * @return Whether saving succeeded.
     */
    public boolean removeFavouriteLocations(Collection<AbstractPollenLocation> locations) {
        TreeSet<PollenLocation> tmpFavourites = new TreeSet<>(mFavourites);
        tmpFavourites.removeAll(locations);
        return saveFavouritesToServerAndLocally(tmpFavourites);
    }

    private static Set<String> loadAndClearOldFavourites(Context context) {
        final SharedPreferences sharedPrefs = PreferenceUtils.getApplicationPreferences(context);

        Set<String> favourites=null;
        try {
            String regions = sharedPrefs.getString(FAVOURITES_OLD, null);
            favourites = new HashSet<>();
            if (regions != null) {
                // Empty pieces, e.g. from "a##b" or a trailing '#', are skipped.
                List<String> regionsm = Arrays.asList(regions.split("#"));
                for (String fav : regionsm)
                    if (fav.length() != 0)
                        favourites.add(fav);
            }
        } catch (ClassCastException e) {
            // If FAVOURITES_OLD was defined as a different type or an old format
        }
        // Clear old favourites.
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        // The old key is removed on every call, even when its value could not be read.
        editor.remove(FAVOURITES_OLD);
        editor.apply();
        return favourites;
    }

    private TreeSet<PollenLocation> loadFavouritesFromPrefs(Context context) {
        TreeSet<PollenLocation> favourites = new TreeSet<>(mComparator);
        final SharedPreferences sharedPrefs = PreferenceUtils.getApplicationPreferences(context);
        try {
            Set<String> stringSet = sharedPrefs.getStringSet(FAVOURITES, null);
            if (stringSet!=null) {
                for (String stringPref : stringSet) {
                    // Entries without '#' yield null and are skipped.
                    PollenLocation locationOrNull = PollenLocation.fromPreferenceString(stringPref);
                    if (locationOrNull!=null) {
                        favourites.add(locationOrNull);
                    }
                }
            }
        } catch (ClassCastException e) {
            // FAVOURITES was stored as a different type; keep what was read.
        }
        return favourites;
    }

    private void updateAndSaveFavouritesFromServer() {
        mFavourites = mFavourites;
	}

    private boolean saveFavouritesToServer(@NotNull TreeSet<PollenLocation> favourites) {
        // Server storage is not implemented; the favourites are only kept in memory here.
        mFavourites = favourites;
        return true;
    }

	private void saveFavouritesToPrefs() {
		final SharedPreferences sharedPrefs = PreferenceUtils.getApplicationPreferences(context);
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		if (mFavourites==null) {
            editor.remove(FAVOURITES);
		} else {
            Set<String> stringSet = new LinkedHashSet<>();
            for (PollenLocation pl : mFavourites) {
                stringSet.add(pl.toPreferenceString());
            }
            editor.putStringSet(FAVOURITES, stringSet);
        }
        editor.apply();
	}

    /**
     * @return True if the region points are ordered in a clockwise configuration.
     */
    private static boolean isClockwise(List<LatLng> region) {
        // Needs at least one point. This is a signed-area sum over the edges, with latitude as y
        // and longitude as x; a positive sum means counter-clockwise. E.g. (lat, lon) points
        // (0,0), (0,1), (1,1), (1,0) sum to 2, so they are not clockwise. A zero sum counts as
        // clockwise.
        int size = region.size();
        LatLng a = region.get(size-1);
        double aux = 0;

        for (int i=0; i<size; i++) {
            LatLng b = region.get(i);
            aux += (b.latitude - a.latitude) * (b.longitude + a.longitude);
            a = b;
        }

        return (aux <= 0);
    }

    /**
     * @param loc A GPS location
     * @return The region whose centroid is closest to the GPS location. N.B., the algorithm is
     * only accurate for locations in or near Great Britain.
     * For other points, a different algorithm *might* be required.
     */
	private String getRegionForLocation(Location loc) {
		// Picks the region with the nearest centroid, recomputing each centroid on every call.
		// Returns null if there are no regions.
		Iterator<String> keys = mAllRegions.keys();
		double mind = Double.MAX_VALUE;
		String minRegion = null;
		while (keys.hasNext()) {
			String region = keys.next();
			double d = distance(loc, region);
			if (d<mind) {
				mind = d;
				minRegion = region;
			}

		}
		return minRegion;
	}

    /**
     * @param loc A GPS location, or null to return a default.
     * @return The pollen forecasting region closest to the given location. If loc is null,
     * the region of the first favourite location, or a stubbed default region if there are
     * no favourites.
     *
     * N.B., this algorithm is only accurate for locations in or near Great Britain.
     * For other points, a different algorithm *might* be required.
     */
	public String getRegionForLocationOrNull(Location loc) {
		String region;
		// With no location, the first favourite in display-name order decides the region.
		if (loc==null) {
			TreeSet<PollenLocation> favs = getFavouriteLocations();
			if (favs.size()>0)
				region = favs.first().getRegionName();
			else
				region = "Cambridge";
		} else
			region = getRegionForLocation(loc);
		return region;
	}

    /**
     * The centroid of the region with name regionName.
     * @param regionName Region in pollen_regions.json
     * @return The centre of the region.
     */
    LatLng centroidForRegionName(String regionName) {
        // A plain average of all vertices over all polygons, not an area centroid; e.g. vertices
        // (0,0), (0,2), (2,2), (2,0) give (1,1). regionName must be a known key, otherwise data is
        // null.
        double x=0,y=0;
        PolygonSet data = mPolygonSetRegions.get(regionName);
        int totalPoints=0;
        for (List<LatLng> dataseq : data) {
            for (LatLng i : dataseq) {
                x += i.longitude;
                y += i.latitude;
            }
            totalPoints += dataseq.size();
        }
        x /= totalPoints;
        y /= totalPoints;
        return new LatLng(y, x);
    }

    public double distance(Location loc, String region){
		double lat1, lon1, lat2, lon2;
		lat1 = loc.getLatitude();
		lon1 = loc.getLongitude();
		LatLng ll = centroidForRegionName(region);
		lat2 = ll.latitude;
		lon2 = ll.longitude;
		return distance(lat1, lon1, lat2, lon2);
	}

	private double distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		// The spherical law of cosines gives the central angle. In degrees, times 60 gives
		// nautical miles and times 1.1515 gives statute miles, so one degree is about 69.09 miles.
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		return dist;
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

}
