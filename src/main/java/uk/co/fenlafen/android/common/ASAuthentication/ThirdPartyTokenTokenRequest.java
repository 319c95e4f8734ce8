/*
 * Builds an OAuth 2.0 token request for a third-party login that carries a token without a secret.
 * The service name becomes a path segment of the token server URL. The token and application are
 * posted as form fields with grant type password. Setters return this class for chaining.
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
class ThirdPartyTokenTokenRequest extends TokenRequest {
    /** Third party service (e.g. facebook, twitter, google, ...) */
    @Key
    private String service;

    /** Returned by the Third Party OAuth 2.0 server. */
    @Key
    private String token;

    /** Application identifier according to the given service */
    @Key
    private String application;

    public ThirdPartyTokenTokenRequest(HttpTransport transport, JsonFactory jsonFactory,
                                       GenericUrl tokenServerUrl, String service, String token, String application) {
        // The URL is extended before super sees it, and the caller's GenericUrl object is changed
        // as well. With path /token and service svc, the request goes to /token/svc.
        super(transport, jsonFactory, appendPath(tokenServerUrl, service), "password");
        // A null token or application throws NullPointerException from the setter, so construction
        // fails at once.
        setToken(token);
        setApplication(application);
    }

    private static GenericUrl appendPath(GenericUrl tokenServerUrl, String service) {
        // String concatenation turns a null service into the segment /null rather than failing.
        tokenServerUrl.appendRawPath("/" + service);
        return tokenServerUrl;
    }

    /**
     * Each of these overrides only narrows the return type; the behaviour is the superclass's.
     */
    @Override
    public ThirdPartyTokenTokenRequest setRequestInitializer(HttpRequestInitializer requestInitializer) {
        return (ThirdPartyTokenTokenRequest) super.setRequestInitializer(requestInitializer);
    }

    @Override
    public ThirdPartyTokenTokenRequest setTokenServerUrl(GenericUrl tokenServerUrl) {
        return (ThirdPartyTokenTokenRequest) super.setTokenServerUrl(tokenServerUrl);
    }

    @Override
    public ThirdPartyTokenTokenRequest setScopes(Collection<String> scopes) {
        return (ThirdPartyTokenTokenRequest) super.setScopes(scopes);
    }

    @Override
    public ThirdPartyTokenTokenRequest setGrantType(String grantType) {
        return (ThirdPartyTokenTokenRequest) super.setGrantType(grantType);
    }

    @Override
    public ThirdPartyTokenTokenRequest setClientAuthentication(HttpExecuteInterceptor clientAuthentication) {
        return (ThirdPartyTokenTokenRequest) super.setClientAuthentication(clientAuthentication);
    }

    public final String getService() {
        return service;
    }

    public ThirdPartyTokenTokenRequest setService(String service) {
        this.service = Preconditions.checkNotNull(service);
        return this;
    }

    public final String getToken() {
        return token;
    }

    /**
     * Replaces the token sent in the form body; null is rejected.
     */
    public ThirdPartyTokenTokenRequest setToken(String token) {
        this.token = Preconditions.checkNotNull(token);
        return this;
    }

    public final String getApplication() {
        return application;
    }

    public ThirdPartyTokenTokenRequest setApplication(String application) {
        this.application = Preconditions.checkNotNull(application);
        return this;
    }

    @Override
    public ThirdPartyTokenTokenRequest set(String fieldName, Object value) {
        return (ThirdPartyTokenTokenRequest) super.set(fieldName, value);
    }
}
