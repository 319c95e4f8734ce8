package uk.co.fenlafen.android.common.ASAuthentication;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.PasswordTokenRequest;
import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.store.DataStoreFactory;

import java.io.IOException;
import java.util.Collection;

/**
 * Credential handling for the OAuth2 password grant and third party token grants. The token
 * endpoint is the auth base URL followed by the token path. Credentials are stored, loaded and
 * forgotten in the data store under a key, as AuthorizationCodeFlow does for authorization codes.
 */
class PasswordCredentialHelper extends AuthorizationCodeFlow {

    protected PasswordCredentialHelper(Builder builder) {
        super(builder);
    }

    /**
     * A password grant request for username and password.
     */
    public TokenRequest newTokenRequest(String username, String password) {
        return configure(new PasswordTokenRequest(getTransport(), getJsonFactory(), newTokenServerUrl(), username, password));
    }

    /**
     * A token request for a token from a third party service, sent to the token path followed by
     * "/service".
     */
    public TokenRequest newThirdPartyTokenRequest(String service, String token, String application) {
        return configure(new ThirdPartyTokenTokenRequest(getTransport(), getJsonFactory(), newTokenServerUrl(), service, token, application));
    }

    /**
     * A token request for an OAuth 1 token and secret from a third party service.
     */
    public TokenRequest newThirdPartyTokenRequest(String service, String token, String secret, String application) {
        return configure(new ThirdPartyTokenAndSecretTokenRequest(getTransport(), getJsonFactory(), newTokenServerUrl(), service, token, secret, application));
    }

    /**
     * Deletes the credential stored under key.
     */
    public void forgetCredential(String key) throws IOException {
        getCredentialDataStore().delete(key);
    }

    // The third party requests append to the URL they are given, so each request gets its own.
    private GenericUrl newTokenServerUrl() {
        return new GenericUrl(getTokenServerEncodedUrl());
    }

    private TokenRequest configure(TokenRequest request) {
        return request.setClientAuthentication(getClientAuthentication())
                .setRequestInitializer(getRequestInitializer())
                .setScopes(getScopes());
    }

    static class Builder extends AuthorizationCodeFlow.Builder {

        public Builder(Credential.AccessMethod method, HttpTransport transport, JsonFactory jsonFactory,
                       GenericUrl authBaseUrl, String tokenRelativePath, HttpExecuteInterceptor clientAuthentication,
                       String clientId) {
            super(method, transport, jsonFactory, new GenericUrl(authBaseUrl.build() + tokenRelativePath),
                    clientAuthentication, clientId, authBaseUrl.build());
        }

        @Override
        public Builder setDataStoreFactory(DataStoreFactory dataStoreFactory) throws IOException {
            return (Builder) super.setDataStoreFactory(dataStoreFactory);
        }

        @Override
        public Builder setScopes(Collection<String> scopes) {
            return (Builder) super.setScopes(scopes);
        }

        @Override
        public Builder addRefreshListener(CredentialRefreshListener refreshListener) {
            return (Builder) super.addRefreshListener(refreshListener);
        }

        @Override
        public PasswordCredentialHelper build() {
            return new PasswordCredentialHelper(this);
        }
    }
}
