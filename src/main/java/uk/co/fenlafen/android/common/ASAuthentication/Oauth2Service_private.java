/*
 * Retrofit call that sends a code as a query parameter to /auth/confirm; failures surface as
 * RetrofitError.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

import uk.co.fenlafen.android.common.ASAuthentication.model.DefaultResponse;

interface Oauth2Service_private {
    @GET(Oauth2Service.AUTH_PATH + "/confirm")
    DefaultResponse bypassEmailVerification(@Query("code") String code) throws RetrofitError;
}
