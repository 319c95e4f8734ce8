/*
 * Keeps small boolean and int settings in one private "preferences" file, with store and retrieve
 * pairs that the login-prompt helpers build on. Going through the application context makes every
 * Context argument reach the same file.
 */
package com.briravo.clarityn.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtils {

    private PreferenceUtils() {
    }

    private static final String LOGIN_PROMPT_SHOWN_KEY
            = "PreferenceUtils.LOGIN_PROMPT_SHOWN_KEY";

    public static SharedPreferences getApplicationPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static void storeBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceUtils.getApplicationPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        // commit writes the change to disk synchronously before returning, so the value survives
        // even if the process ends right afterwards.
        edit.commit();
    }

    public static void storeInt(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceUtils.getApplicationPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * def is returned when the key has never been stored.
     */
    public static boolean retrieveBoolean(Context context, String key, boolean def) {
        SharedPreferences prefs = PreferenceUtils.getApplicationPreferences(context);
        return prefs.getBoolean(key, def);
    }

    public static int retrieveInt(Context context, String key, int def) {
        SharedPreferences prefs = PreferenceUtils.getApplicationPreferences(context);
        return prefs.getInt(key, def);
    }


    public static void setLoginPromptShown(Context context) {
        storeBoolean(context, LOGIN_PROMPT_SHOWN_KEY, true);
    }

    public static void clearLoginPromptShown(Context context) {
        storeBoolean(context, LOGIN_PROMPT_SHOWN_KEY, false);

    }

    public static boolean wasLoginPromptShown(Context context) {
        // This is false until setLoginPromptShown runs, and false again after
        // clearLoginPromptShown.
        return retrieveBoolean(context, LOGIN_PROMPT_SHOWN_KEY, false);
    }


}
