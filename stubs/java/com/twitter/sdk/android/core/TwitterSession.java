/*
 * Stand-in for Twitter Kit's TwitterSession, a sign-in service that can't be had here: a signed-in
 * user's token. Its Serializer writes a session as JSON and reads it back.
 */
package com.twitter.sdk.android.core;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public static class Serializer {
        public String serialize(TwitterSession session) {
            try {
                // This is the stub's own JSON layout, not Twitter Kit's, so a session stored by
                // the real serializer need not read back here.
                return new JSONObject()
                        .put("token", session.authToken.token)
                        .put("secret", session.authToken.secret)
                        .put("userId", session.userId)
                        .put("userName", session.userName)
                        .toString();
            } catch (JSONException e) {
                return null;
            }
        }

        public TwitterSession deserialize(String serialized) {
            try {
                JSONObject o = new JSONObject(serialized);
                return new TwitterSession(new TwitterAuthToken(o.getString("token"), o.getString("secret")),
                        o.getLong("userId"), o.optString("userName"));
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
