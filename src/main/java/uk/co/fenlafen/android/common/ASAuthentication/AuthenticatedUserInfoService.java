/*
 * Retrofit interface mapping getUserInfo to GET /auth/user, parsed into a UserInfo.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

import retrofit.http.GET;

import uk.co.fenlafen.android.common.ASAuthentication.model.UserInfo;

interface AuthenticatedUserInfoService {
    @GET("/auth/user")
    UserInfo getUserInfo();
}
