/*
 * AsyncTask that takes a place id and fetches its details from the Places API on a background
 * thread. It turns the coordinates into an android Location to look up a pollen region, joins the
 * address parts into a display name, and saves both as a favourite through PollenRegions. The
 * result enum reaches the TaskResultListener on the main thread, through gotTaskResult, or through
 * gotTaskCancelled if the task was cancelled. The API key comes from
 * GooglePlacesSingleton.API_KEY, so that singleton must be created first.
 */
package com.briravo.clarityn.tasks;

import android.os.AsyncTask;

import com.briravo.clarityn.fragments.TaskResultListener;
import com.briravo.clarityn.model.PollenRegions;
import com.briravo.clarityn.rest.googleplaces.GooglePlacesSingleton;
import com.briravo.clarityn.rest.googleplaces.api.GooglePlacesAPIService;
import com.briravo.clarityn.rest.googleplaces.model.AddressComponent;
import com.briravo.clarityn.rest.googleplaces.model.GooglePlaceDetail;
import com.briravo.clarityn.rest.googleplaces.model.Location;
import com.briravo.clarityn.rest.googleplaces.model.Result;

import retrofit.RetrofitError;

public class GooglePlaceDetailsTask extends AsyncTask<String, Object, GooglePlaceDetailsTask.PlaceDetailsResult> {

    public static enum PlaceDetailsResult {
        SUCCESS,
        UNKNOWN_ERROR,
        NETWORK_ERROR
    }

    private final GooglePlacesAPIService placesApiService;
    private final PollenRegions pollenRegions;
    private final TaskResultListener<PlaceDetailsResult> resultListener;

    public GooglePlaceDetailsTask(GooglePlacesAPIService placesApiService, PollenRegions pollenRegions, TaskResultListener<PlaceDetailsResult> resultListener) {
        this.placesApiService = placesApiService;
        this.pollenRegions = pollenRegions;
        this.resultListener = resultListener;
    }

    @Override
    protected PlaceDetailsResult doInBackground(String... params) {
        // Only the first argument is used; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        String placeId = params[0];

        //use the google places API service to get the place details
        GooglePlaceDetail placeDetails;
        // result stays null whenever a cancellation check below is hit; a cancelled task gets
        // onCancelled instead of onPostExecute, so the listener never receives that null.
        PlaceDetailsResult result = null;
        try {
            //can throw RetrofitError
            placeDetails = this.placesApiService.placeDetails(placeId, GooglePlacesSingleton.API_KEY);
        } catch (RetrofitError e) {
            // A NETWORK error, such as a failed connection, maps to NETWORK_ERROR; HTTP,
            // conversion and unexpected errors all map to UNKNOWN_ERROR.
            switch (e.getKind()) {
                case NETWORK:
                    result = PlaceDetailsResult.NETWORK_ERROR;
                    break;
                default:
                    result = PlaceDetailsResult.UNKNOWN_ERROR;
            };
            return result;
        }

        if (!this.isCancelled()) {
            // The status must be "OK" and result, geometry, location and address components must
            // all be non-null; anything missing gives UNKNOWN_ERROR rather than a
            // NullPointerException later.
            if (placeDetails != null && "OK".equals(placeDetails.getStatus()) && 
                placeDetails.getResult()!=null&&placeDetails.getResult().getGeometry()!=null&&placeDetails.getResult().getGeometry().getLocation()!=null&&placeDetails.getResult().getAddressComponents()!=null) {
                //get found place
                Result googlePlace = placeDetails.getResult();

                //convert place to android location
                Location googleLoc = googlePlace.getGeometry().getLocation();
                // The provider string is only a label; only the latitude and longitude are used
                // for the region lookup.
                android.location.Location androidLoc = new android.location.Location("dummyprovider");
                androidLoc.setLongitude(googleLoc.getLng());
                androidLoc.setLatitude(googleLoc.getLat());

                //find the region associated with the location
                String regionName = this.pollenRegions.getRegionForLocationOrNull(androidLoc);

                // Joins the short names with ", " and no leading separator: components "SW1",
                // "London" and "GB" give "SW1, London, GB", and an empty list leaves "".
                String proposedPlaceName = "";
                String delim = "";
                for(AddressComponent component : googlePlace.getAddressComponents()) {
                    //loop and concatentate the address components
                    proposedPlaceName += delim + component.getShortName();
                    delim = ", ";
                }

                // Checking before the write avoids saving a favourite after cancellation; a cancel
                // that arrives after addFavouriteLocation leaves the favourite saved but sets no
                // result.
                if (!this.isCancelled()) {
                    //add the new found item to the favourites list
                    if (this.pollenRegions.addFavouriteLocation(proposedPlaceName, regionName)) {
                        if (!this.isCancelled()) {
                            //adding a new favourite worked!
                            result = PlaceDetailsResult.SUCCESS;
                        }
                    } else {
                        // A false return from addFavouriteLocation is reported as NETWORK_ERROR,
                        // the same code used for a failed request.
                        if (!this.isCancelled()) {
                            //failed to add favourite
                            result = PlaceDetailsResult.NETWORK_ERROR;
                        }
                    }
                }

            } else {
                result = PlaceDetailsResult.UNKNOWN_ERROR;
            }
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        // Runs on the main thread; the listener is told before super.onCancelled and never
        // receives gotTaskResult for this run.
        this.resultListener.gotTaskCancelled();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(PlaceDetailsResult result) {
        // Runs on the main thread, and only when the task was not cancelled.
        this.resultListener.gotTaskResult(result);
    }

}
