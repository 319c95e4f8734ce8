package com.briravo.clarityn.rest.clarityn.api;

import com.briravo.clarityn.rest.clarityn.model.AttachPOSTrequest_schema;
import com.briravo.clarityn.rest.clarityn.model.DetachPOSTrequest_schema;
import com.briravo.clarityn.rest.clarityn.model.Location_schema;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * The app API's calls for a signed-in user. They are synchronous and carry the user's bearer
 * token. attachUser and detachUser give the server's JSON answer, or null for an empty one.
 */
public interface AuthenticatedClaritynService {

    @POST("/locations")
    Response upsertLocations(@Body Location_schema locations);

    @GET("/locations")
    Location_schema getLocations();

    @POST("/attach")
    Object attachUser(@Body AttachPOSTrequest_schema request);

    @POST("/detach")
    Object detachUser(@Body DetachPOSTrequest_schema request);
}
