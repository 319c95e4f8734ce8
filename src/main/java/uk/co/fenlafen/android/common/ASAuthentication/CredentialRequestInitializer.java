/*
 * Holds an optional Credential that can be swapped at any time, under the same lock that
 * initialize takes. Each request built with this initializer is passed to the Credential set at
 * that moment, or is left unchanged when none is set.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

class CredentialRequestInitializer implements HttpRequestInitializer {

    public Credential credential = null;

    public void initialize(HttpRequest request) throws IOException {
        synchronized (this) {
            if (credential != null) credential.initialize(request);
        }
    }

    public void setCredential(Credential credential) {
        synchronized (this) {
            this.credential = credential;
        }
    }

    public void clearCredential() {
        synchronized (this) {
            this.credential = null;
        }
    }

}
