/*
 * Stand-in for the Facebook SDK 3.x Session, a sign-in service that can't be had here. A session
 * holds the access token that the LoginButton stand-in made when a user signed in.
 */
package com.facebook;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private String accessToken;
    private SessionState state;

    public Session(String accessToken) {
        this.accessToken = accessToken;
        this.state = SessionState.OPENED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public SessionState getState() {
        return state;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }
}
