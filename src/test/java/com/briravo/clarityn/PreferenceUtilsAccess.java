package com.briravo.clarityn;

import android.content.Context;

import com.briravo.clarityn.utils.PreferenceUtils;

/** Preferences a test sets as the app would after a step it skips. */
final class PreferenceUtilsAccess {
    private PreferenceUtilsAccess() { }

    /** The symptom notice was acknowledged. */
    static void seenLegal(Context context) {
        PreferenceUtils.getApplicationPreferences(context).edit().putBoolean("seen_legal", true).commit();
    }
}
