/*
 * Builds an OAuth 2.0 token request for a third-party login. The service name is appended to the
 * token server path. When the request is executed, the token, secret and application are sent as
 * form fields along with grant type password. The overriding setters only narrow the return type,
 * so calls can be chained without casts.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.util.Collection;

/**
 * Utility class for use with the "standard" OAuth 2.0 token request.
 *
 * This version of the class is nearly identical to {@link com.google.api.client.auth.oauth2.PasswordTokenRequest}
 */
class ThirdPartyTokenAndSecretTokenRequest extends TokenRequest {
    /** Third party service (e.g. facebook, twitter, google, ...) */
    @Key
    private String service;

    /** Returned by the Third Party OAuth 2.0 server. */
    @Key
    private String token;

    /** Returned by the Third Party OAuth 2.0 server. */
    @Key
    private String secret;

    /** Application identifier according to the given service */
    @Key
    private String application;

    public ThirdPartyTokenAndSecretTokenRequest(HttpTransport transport, JsonFactory jsonFactory,
                                                GenericUrl tokenServerUrl, String service, String token, String secret, String application) {
        // appendPath is called inside the super arguments because no statement may come before
        // super(). It changes the caller's GenericUrl in place, so a path /token with service svc
        // becomes /token/svc, and the same object passed twice gains the segment twice.
        super(transport, jsonFactory, appendPath(tokenServerUrl, service), "password");
        // Each setter rejects null with a NullPointerException, so a missing token, secret or
        // application fails here, at construction.
        setToken(token);
        setSecret(secret);
        setApplication(application);
    }

    private static GenericUrl appendPath(GenericUrl tokenServerUrl, String service) {
        // String concatenation turns a null service into the segment /null rather than failing.
        tokenServerUrl.appendRawPath("/" + service);
        return tokenServerUrl;
    }

    @Override
    public ThirdPartyTokenAndSecretTokenRequest setRequestInitializer(HttpRequestInitializer requestInitializer) {
        return (ThirdPartyTokenAndSecretTokenRequest) super.setRequestInitializer(requestInitializer);
    }

    @Override
    public ThirdPartyTokenAndSecretTokenRequest setTokenServerUrl(GenericUrl tokenServerUrl) {
        return (ThirdPartyTokenAndSecretTokenRequest) super.setTokenServerUrl(tokenServerUrl);
    }

    @Override
    public ThirdPartyTokenAndSecretTokenRequest setScopes(Collection<String> scopes) {
        return (ThirdPartyTokenAndSecretTokenRequest) super.setScopes(scopes);
    }

    /**
     * The grant type set to password in the constructor can be replaced here.
     */
    @Override
    public ThirdPartyTokenAndSecretTokenRequest setGrantType(String grantType) {
        return (ThirdPartyTokenAndSecretTokenRequest) super.setGrantType(grantType);
    }

    @Override
    public ThirdPartyTokenAndSecretTokenRequest setClientAuthentication(HttpExecuteInterceptor clientAuthentication) {
        return (ThirdPartyTokenAndSecretTokenRequest) super.setClientAuthentication(clientAuthentication);
    }

    public final String getService() {
        return service;
    }

    public ThirdPartyTokenAndSecretTokenRequest setService(String service) {
        this.service = Preconditions.checkNotNull(service);
        return this;
    }

    public final String getToken() {
        return token;
    }

    public ThirdPartyTokenAndSecretTokenRequest setToken(String token) {
        this.token = Preconditions.checkNotNull(token);
        return this;
    }

    public final String getSecret() {
        return secret;
    }

    public ThirdPartyTokenAndSecretTokenRequest setSecret(String secret) {
        this.secret = Preconditions.checkNotNull(secret);
        return this;
    }

    public final String getApplication() {
        return application;
    }

    public ThirdPartyTokenAndSecretTokenRequest setApplication(String application) {
        this.application = Preconditions.checkNotNull(application);
        return this;
    }

    @Override
    public ThirdPartyTokenAndSecretTokenRequest set(String fieldName, Object value) {
        return (ThirdPartyTokenAndSecretTokenRequest) super.set(fieldName, value);
    }
}
