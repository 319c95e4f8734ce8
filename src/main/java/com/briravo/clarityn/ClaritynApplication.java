package com.briravo.clarityn;

import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: it holds the analytics tracker and answers the build questions that code
 * without a Context asks.
 */
public class ClaritynApplication extends Application {

    /**
     * The system property that switches on the Local screen's time travel, a debugging aid. It is
     * off unless set to "true".
     */
    public static final String TIME_TRAVEL_PROPERTY = "clarityn.timeTravel";

    private static ClaritynApplication instance;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }

    /**
     * The versionName of the installed package.
     */
    public static String getVersionString() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    public static boolean isTimeTravel() {
        return Boolean.getBoolean(TIME_TRAVEL_PROPERTY);
    }
}
