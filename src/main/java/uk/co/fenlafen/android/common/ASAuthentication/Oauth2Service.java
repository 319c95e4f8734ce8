/*
 * Retrofit interface for account calls under /auth. register and reset both POST a
 * RegistrationDetails body and return a UserIdentifier, while resend passes an email address as a
 * query parameter.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import uk.co.fenlafen.android.common.ASAuthentication.model.DefaultResponse;
import uk.co.fenlafen.android.common.ASAuthentication.model.RegistrationDetails;
import uk.co.fenlafen.android.common.ASAuthentication.model.UserIdentifier;

interface Oauth2Service {

    String TOKEN_RELATIVE_PATH = "/token";
    /**
     * Shared with Oauth2Service_private, so both interfaces build their paths from one prefix.
     */
    String AUTH_PATH = "/auth";

    @POST(AUTH_PATH + "/register")
    UserIdentifier register(@Body RegistrationDetails registrationDetails);

    @POST(AUTH_PATH + "/reset")
    UserIdentifier reset(@Body RegistrationDetails registrationDetails);

    @GET(AUTH_PATH + "/resend")
    DefaultResponse resend(@Query("email") String email);

}
