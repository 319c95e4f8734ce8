/*
 * Holds the pollen season's date stamps in seconds in a lazily created singleton. On first
 * creation they come from storage, or else from a bundled JSON resource. Every getInstance call
 * then tries a network refresh, at most once per day per process, and stores what it fetches.
 * parseJSON turns the five dates into SeasonStamps, and daysInSeason is recomputed whenever the
 * stamps change. isInSeason compares against the clock shifted by TimeTravel.
 */
package com.briravo.clarityn.common;

import android.content.Context;
import android.os.Looper;
import android.text.format.DateUtils;

import com.briravo.clarityn.R;
import com.briravo.clarityn.utils.DateHelpers;
import com.briravo.clarityn.utils.StorageUtils;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Season implements Serializable {

    private static Season instance;
    private static final String kSeasonStampsKey = "seasonStamps";

    private volatile SeasonStamps seasonStamps;
    /**
     * -1 is never today, so the first getInstance in each process tries a fetch; this time is not
     * stored with the stamps.
     */
    private volatile long seasonStampsTimestamp = -1;
    private volatile int daysInSeason;

    private Season(Context context) {
        seasonStamps = (SeasonStamps) StorageUtils.retrieveObject(context, kSeasonStampsKey);
        if (seasonStamps == null) {
            loadSeasonFromFile(context);
        }
        assert(seasonStamps != null);
        setDaysInSeason();
    }

    private void tryLoadSeasonFromNetwork(final Context context) {
        // On the main thread the method requeues itself through AsyncTask.execute. On that worker
        // thread myLooper is not the main looper, so the else branch runs and the network call
        // stays off the UI thread. Called from another thread, it runs synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    tryLoadSeasonFromNetwork(context);
                }
            });
        } else { // An async task
            if (!DateUtils.isToday(seasonStampsTimestamp)) {
                WebService ws = WebService.getInstance();
                JSONObject jsonObject = ws.getSeasonDates(context);
                try {
                    // Any exception, including a null response that parseJSON turns into
                    // JSONException, leaves the old stamps, the stored copy and the timestamp
                    // unchanged, so the next call tries again.
                    seasonStamps = parseJSON(jsonObject);
                    StorageUtils.storeObject(context, seasonStamps, kSeasonStampsKey);
                    seasonStampsTimestamp = (new Date()).getTime();
                    setDaysInSeason();
                } catch (Exception e) {

                }
            }
        }
    }

    private void loadSeasonFromFile(Context context) {
        try {
            JSONObject o = new JSONObject(StorageUtils.getRawUTF8Resource(context, R.raw.season));
            seasonStamps = parseJSON(o);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * synchronized stops two threads from each building an instance; the Context matters only on
     * this first call.
     */
    private static synchronized Season createInstanceIfRequired(Context context) {
        if (instance == null) {
            instance = new Season(context);
        }
        return instance;
    }

    public static Season getInstance(Context context) {
        createInstanceIfRequired(context);
        instance.tryLoadSeasonFromNetwork(context);
        return instance;
    }

    private SeasonStamps parseJSON(JSONObject o) throws JSONException {
        if (o == null) {
            throw new JSONException("Null JSON object");
        }

        // Start of each pollen type, followed by the end of the season
        double[] timeStamps = new double[] {
                DateHelpers.timestampFromDateString(o.getJSONObject("Tree").getString("startDate")),
                DateHelpers.timestampFromDateString(o.getJSONObject("Grass").getString("startDate")),
                DateHelpers.timestampFromDateString(o.getJSONObject("Weed").getString("startDate")),
                DateHelpers.timestampFromDateString(o.getJSONObject("Spores").getString("startDate")),
                DateHelpers.timestampFromDateString(o.getJSONObject("Spores").getString("endDate")),
        };
        return new SeasonStamps(timeStamps);
    }

    public class SeasonStamps implements Serializable {

        private double startTimestamp;
        private double endTimestamp;
        private double[] pollenStartTimestamps;

        private SeasonStamps(double[] seasonStamps /* contains all */) {
            // Index 0, the Tree start, is also the season start; index 4, the Spores end date, is
            // the season end.
            assert(seasonStamps.length == 5);
            startTimestamp = seasonStamps[0];
            endTimestamp = seasonStamps[4];
            pollenStartTimestamps = new double[]{
                    seasonStamps[0], seasonStamps[1], seasonStamps[2], seasonStamps[3]
            };
        }

    }

    private void setDaysInSeason() {
        daysInSeason = DateHelpers.daysBetweenTimestamps(seasonStamps.endTimestamp,
                seasonStamps.startTimestamp);
    }

    public double getStartTimestamp() {
        return seasonStamps.startTimestamp;
    }

    public double getEndTimestamp() {
        return seasonStamps.endTimestamp;
    }

    public int getDaysInSeason() {
        return daysInSeason;
    }

    public boolean isInSeason(Context context) {
        // Wall-clock seconds shifted by the time-travel offset, e.g. 3 days adds 259200; both
        // bounds are exclusive.
        long now = System.currentTimeMillis() / 1000;
        TimeTravel tt = TimeTravel.getInstance(context);
        if (tt.active()) {
            now += tt.getTicks();
        }
        return now > getStartTimestamp() && now < getEndTimestamp();
    }

    public double startTimestampForPollenType(PollenType p) {
        int idx = indexForPollenType(p);
        return seasonStamps.pollenStartTimestamps[idx];
    }

    private int indexForPollenType(PollenType p) {
        int i;
        switch (p) {
            case Tree:
                i = 0;
                break;
            case Grass:
                i = 1;
                break;
            case Weed:
                i = 2;
                break;
            case Spores:
                i = 3;
                break;
            default:
                i = -1;
        }
        return i;
    }

}
