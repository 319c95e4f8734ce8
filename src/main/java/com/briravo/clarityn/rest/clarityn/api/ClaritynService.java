package com.briravo.clarityn.rest.clarityn.api;

import com.briravo.clarityn.rest.clarityn.model.TipsGETresponse_schema;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;

/**
 * The app API's public calls. Both are asynchronous: the callback runs on the main thread.
 */
public interface ClaritynService {

    @GET("/tips")
    void getTips(Callback<List<TipsGETresponse_schema>> callback);

    /**
     * The ids of the shareable images.
     */
    @GET("/shares")
    void getShares(Callback<List<String>> callback);
}
