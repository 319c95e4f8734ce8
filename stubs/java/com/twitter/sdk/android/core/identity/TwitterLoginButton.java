/*
 * Stand-in for Twitter Kit's TwitterLoginButton. A click stands for a user who signs in with
 * Twitter: the callback's success gets a session holding a new token and secret. The real button
 * then returns from Twitter's sign-in activity, so the app resumes afterwards.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Random;
import java.util.UUID;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        super(context);
        setText("Log in with Twitter");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TwitterAuthToken token = new TwitterAuthToken("twitter-" + UUID.randomUUID(), UUID.randomUUID().toString());
                long userId = new Random().nextInt(Integer.MAX_VALUE);
                if (callback != null) callback.success(new Result<TwitterSession>(new TwitterSession(token, userId, "user" + userId)));
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }
}
