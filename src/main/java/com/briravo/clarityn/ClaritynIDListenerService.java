/*
 * Responds to each Google instance ID token refresh by starting RegistrationIntentService with a
 * plain intent carrying no extras.
 */
package com.briravo.clarityn;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class ClaritynIDListenerService extends InstanceIDListenerService {

	private static final String TAG = "ClaritynIDLS";
	   
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
