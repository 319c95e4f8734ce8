/*
 * Keeps a process-wide day offset that is loaded from preferences on first use and saved by set.
 * Season and Symptom add it to the current time in seconds.
 */
package com.briravo.clarityn.common;

import android.content.Context;

import com.briravo.clarityn.utils.PreferenceUtils;

public class TimeTravel {

    private int _days = 0;

    private static TimeTravel instance;

    private final static long SECONDS_IN_DAY = 3600 * 24;

    private static final String kTimeTravelDaysKey = "timeTravelDays";

    private TimeTravel(Context context) {
        _days = PreferenceUtils.retrieveInt(context, kTimeTravelDaysKey, 0);
    }

    private static synchronized TimeTravel createInstanceIfRequired(Context context) {
        if (instance == null) {
            instance = new TimeTravel(context);
        }
        return instance;
    }

    public static TimeTravel getInstance(Context context) {
        createInstanceIfRequired(context);
        return instance;
    }

    public String get() {
        return String.valueOf(_days);
    }

    public boolean active() {
        return _days != 0;
    }

    public int getInt() {
        return _days;
    }

    public long getTicks() {
        // Cast to long before multiplying so large offsets do not overflow int, e.g. 2 days gives
        // 172800.
        return (long) _days * SECONDS_IN_DAY;
    }

    // We define t to the user as the number of days from the start of the season
    public int getIntFromSeasonStart(Context context) {
        long now = System.currentTimeMillis() / 1000;
        // Whole days since season start, counted from 1, e.g. 10.5 days in gives 11; the offset is
        // then added.
        long daysInFromSeasonStart = (now - (long) Season.getInstance(context).getStartTimestamp()) / SECONDS_IN_DAY + 1;
        return (int) ((long) _days + daysInFromSeasonStart);
    }

    public String getFromSeasonStart(Context context) {
        return String.valueOf(getIntFromSeasonStart(context));
    }

    public String getStamp() {
        long now = System.currentTimeMillis() / 1000;
        // Integer division floors to the start of the current UTC day, and the offset in days is
        // added before converting back to seconds.
        long yesterday = now / SECONDS_IN_DAY + _days;
        return String.valueOf(yesterday * SECONDS_IN_DAY);
    }

    public void set(Context context, String daysStr) {
        try {
            _days = Integer.parseInt(daysStr);
        } catch (NumberFormatException ignored) {
            _days = 0;
        }
        if (context != null) {
            PreferenceUtils.storeInt(context, kTimeTravelDaysKey, _days);
        }
    }

}
