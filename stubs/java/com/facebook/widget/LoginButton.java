/*
 * Stand-in for the Facebook SDK 3.x LoginButton. A click stands for a user who signs in with
 * Facebook: it opens a Session holding a new access token ("facebook-" and a random id) and calls
 * the status callback with OPENED, as the SDK does after its sign-in screen.
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;
import java.util.UUID;

public class LoginButton extends Button {
    private Session.StatusCallback callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = new Session("facebook-" + UUID.randomUUID());
                if (callback != null) callback.call(session, SessionState.OPENED, null);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) { }

    public void setFragment(Fragment fragment) { }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        this.callback = callback;
    }
}
