/*
 * Lazily builds one shared holder for the Places REST client. The constructor reads the API key
 * from the app's manifest meta-data into the static API_KEY. It then builds a Retrofit RestAdapter
 * proxy for GooglePlacesAPIService against the base URL. API_KEY is only set during that first
 * construction, so getInstance must be called before the key is read.
 */
package com.briravo.clarityn.rest.googleplaces;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.briravo.clarityn.rest.googleplaces.api.GooglePlacesAPIService;

import retrofit.RestAdapter;

public class GooglePlacesSingleton {
    /**
     * The system property "clarityn.server" can override the host; it must end with "/" because
     * "maps/api/place" is appended directly.
     */
    private static final String GOOGLE_PLACES_BASE_URL = System.getProperty("clarityn.server", "https://maps.googleapis.com/") + "maps/api/place";

    public static String API_KEY;

    private static volatile GooglePlacesSingleton static_instance;
    private final Context mInitialContext;

    /**
     * A Retrofit-generated proxy, shared by every caller of the singleton.
     */
    public final GooglePlacesAPIService placesApiService;

    private GooglePlacesSingleton(Context context) {
        try {
            //read the API key from the manifest meta-data
            ApplicationInfo ai = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // A missing meta-data bundle makes this throw NullPointerException, which is caught
            // below; API_KEY then keeps its previous value, null on first use.
            API_KEY = bundle.getString("com.google.android.maps.v2.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getName(), "Failed to load meta-data, Did you remove the Google Maps key from the manifes file?  NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(this.getClass().getName(), "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // Holds the application context rather than the caller's, so a long-lived singleton does
        // not keep a screen's context alive.
        mInitialContext = context.getApplicationContext();


        RestAdapter restAdapter =
                new RestAdapter.Builder()
                        .setEndpoint(GOOGLE_PLACES_BASE_URL)
                        .build();
        placesApiService = restAdapter.create(GooglePlacesAPIService.class);
    }

    /**
     * Get the Google Places REST API Singleton instance
     *
     * @return GooglePlacesSingleton static_instance
     */
    public static synchronized GooglePlacesSingleton getInstance(Context context) {
        // Because the method is synchronized, the check and the creation happen as one step, so
        // only one instance is ever built; later calls ignore the Context they pass.
        if (static_instance == null) {
            static_instance = new GooglePlacesSingleton(context.getApplicationContext());
        }
        return static_instance;
    }

}
