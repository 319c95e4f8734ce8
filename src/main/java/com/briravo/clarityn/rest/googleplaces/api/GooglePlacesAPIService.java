/*
 * Retrofit interface whose blocking methods call the Places autocomplete and details JSON
 * endpoints. These paths are appended to the base URL set in GooglePlacesSingleton. The constants
 * are ready-made values for the components and types query parameters.
 */
package com.briravo.clarityn.rest.googleplaces.api;

import com.briravo.clarityn.rest.googleplaces.model.GooglePlaceAutocomplete;
import com.briravo.clarityn.rest.googleplaces.model.GooglePlaceDetail;

import retrofit.http.GET;
import retrofit.http.Query;

public interface GooglePlacesAPIService {

    //available to caller externally

    static final String AUTOCOMPLETE_LOCATION_FILTER_UK = "country:uk";
    static final String AUTOCOMPLETE_SEARCH_TYPES_REGIONS = "(cities)";

    /**
     * A synchronous call, so it must run off the main thread; failures are thrown as
     * RetrofitError.
     */
    @GET("/autocomplete/json")
    GooglePlaceAutocomplete placeAutocomplete(
            @Query("input") String input,
            @Query("components") String components,
            @Query("types") String types,
            @Query("key") String key);

    /**
     * The caller supplies the key, which GooglePlaceDetailsTask takes from
     * GooglePlacesSingleton.API_KEY.
     */
    @GET("/details/json")
    GooglePlaceDetail placeDetails(
            @Query("placeid") String placeId,
            @Query("key") String key);

}
