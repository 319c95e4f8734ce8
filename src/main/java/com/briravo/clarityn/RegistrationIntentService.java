/*
 * Runs on the IntentService worker thread, one intent at a time, so the blocking token fetch and
 * the synchronous post never run on the main thread.
 */
package com.briravo.clarityn;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.briravo.clarityn.common.WebService;
import com.briravo.clarityn.utils.UserInterfaceUtils;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets this install's push token and posts it to the server with the install's id.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getToken waits on the network. That is allowed here only because onHandleIntent is off
        // the UI thread.
        String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), "GCM");
        // The boolean from the post is only logged. A failed post is not retried here.
        boolean posted = WebService.getInstance().postGCMTokenSync(this, token, UserInterfaceUtils.getUserId(this));
        Log.i(TAG, "Push token " + (posted ? "posted" : "not posted"));
    }
}
