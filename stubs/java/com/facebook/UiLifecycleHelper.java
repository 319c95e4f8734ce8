/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper. The stand-in keeps no session across the
 * activity's lifecycle, so every step is empty.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) { }

    public void onCreate(Bundle savedInstanceState) { }
    public void onResume() { }
    public void onPause() { }
    public void onSaveInstanceState(Bundle outState) { }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    public void onDestroy() { }
}
