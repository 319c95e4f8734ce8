/*
 * Stand-in for Google Play services' InstanceIDListenerService: a service the system would tell
 * when the push token changes. Nothing calls onTokenRefresh here but a run or a test.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
