package com.briravo.clarityn.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Static helpers for intents, toasts, dates and this install's id.
 */
public final class UserInterfaceUtils {

    private UserInterfaceUtils() {
    }

    private static final String USER_ID_KEY = "UserInterfaceUtils.USER_ID_KEY";

    /**
     * Opens the user's email app with the addresses, subject and body filled in.
     */
    public static void sendEmailWithTo(Context context, String[] to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    /**
     * A random id made on first use and kept in the app's preferences: it names this install to
     * the servers. Safe to call from any thread.
     */
    public static synchronized String getUserId(Context context) {
        SharedPreferences prefs = PreferenceUtils.getApplicationPreferences(context);
        String id = prefs.getString(USER_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(USER_ID_KEY, id).commit();
        }
        return id;
    }

    /**
     * Shows text as a long toast, moved down by verticalMargin (a fraction of the screen height),
     * and returns it so the caller can cancel it.
     */
    public static Toast showToastMessage(Context context, String text, float verticalMargin) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setMargin(0, verticalMargin);
        toast.show();
        return toast;
    }

    /**
     * Now, moved by the given number of days.
     */
    public static Date getDateOffsetDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    /**
     * Opens url in the browser.
     */
    public static void showWebsite(String url, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
