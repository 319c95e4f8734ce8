/*
 * Serves place-name search suggestions as a content provider. The search framework queries a
 * suggest URI under AUTHORITY, and query matches it with uriMatcher. autocomplete then sends the
 * typed text to the Google Places autocomplete service through GooglePlacesSingleton, and each
 * prediction becomes one cursor row. The provider is read-only: insert, update and delete throw,
 * and getType answers only for suggest URIs. No state is kept between queries, and the places
 * service is looked up again on each call.
 */
package com.briravo.clarityn.utils;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.briravo.clarityn.rest.googleplaces.GooglePlacesSingleton;
import com.briravo.clarityn.rest.googleplaces.api.GooglePlacesAPIService;
import com.briravo.clarityn.rest.googleplaces.model.GooglePlaceAutocomplete;
import com.briravo.clarityn.rest.googleplaces.model.Prediction;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class LocationSearchProvider extends ContentProvider {

    private static final String LOG_TAG = "LocationSearchProvider";

    public static final String AUTHORITY = "com.briravo.clarityn.utils.location_search_provider";

    private static final int SEARCH_SUGGEST = 1;

    /**
     * The column order fixes the order of values in each row that query adds: the row index as
     * _ID, then the text shown to the user, then the place id, which the search framework puts in
     * the intent's data when a suggestion is picked.
     */
    private static final String[] SEARCH_SUGGEST_COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    private static final UriMatcher uriMatcher;
    static {
        // Both the bare suggest path and the path with a query segment map to SEARCH_SUGGEST. Any
        // other URI gives NO_MATCH, which makes getType and query throw IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);

        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start. Nothing is prepared here, since the places
        // service is taken from the context at query time.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(LOG_TAG, "query = " + uri);
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                Log.d(LOG_TAG, "Search suggestions requested.");
                // The capacity of 1 is only an initial size. The cursor grows with each added row,
                // and it stays empty when autocomplete returns nothing.
                MatrixCursor cursor = new MatrixCursor(SEARCH_SUGGEST_COLUMNS, 1);
                // The text to search for is the last path segment, lowercased. The bare suggest
                // path carries none, and searches for empty text.
                ArrayList<LocationPair> autocompleteList = autocomplete(uri.getPathSegments().size() > 1 ? uri.getLastPathSegment().toLowerCase() : "");
                for (int i = 0; i < autocompleteList.size(); i++) {
                    String description = autocompleteList.get(i).description;
                    String place_id = autocompleteList.get(i).place_id;
                    // For two predictions the cursor holds the rows {"0", description0, place_id0}
                    // and {"1", description1, place_id1}.
                    cursor.addRow(new String[]{Integer.toString(i), description, place_id});
                }
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    private ArrayList<LocationPair> autocomplete(String input) {

        GooglePlacesSingleton placesSingleton = GooglePlacesSingleton.getInstance(getContext());

        ArrayList<LocationPair> resultList = new ArrayList<>();
        GooglePlaceAutocomplete placeAutocompleteResults;
        try {
            // The call returns its result directly, so it blocks until the service answers. The
            // text is sent with a UK location filter, a regions type filter and the API key.
            placeAutocompleteResults = placesSingleton.placesApiService.placeAutocomplete(input,
                    GooglePlacesAPIService.AUTOCOMPLETE_LOCATION_FILTER_UK,
                    GooglePlacesAPIService.AUTOCOMPLETE_SEARCH_TYPES_REGIONS,
                    GooglePlacesSingleton.API_KEY);
        } catch (RetrofitError retrofitError) {
            // Retrofit raises RetrofitError on network or HTTP failures. The list then stays
            // empty, so the search shows no suggestions instead of failing.
            return resultList;
        }

        for (Prediction prediction : placeAutocompleteResults.getPredictions()) {
            resultList.add(new LocationPair(prediction.getDescription(), prediction.getPlaceId()));
        }
        return resultList;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }


    /**
     * Holds one prediction's display text and place id between autocomplete and the row-building
     * loop in query.
     */
    private static class LocationPair {
        final String description;
        final String place_id;

        LocationPair(String description, String place_id) {
            this.description = description;
            this.place_id = place_id;
        }
    }
}
