package com.briravo.clarityn.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.briravo.clarityn.AlertService;
import com.briravo.clarityn.common.PollenLevel;
import com.briravo.clarityn.common.PollenType;
import com.briravo.clarityn.utils.PreferenceUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Thread safe if the type & set are unmodified and all instances are treated as immutable.
public class PollenAlert {
    static final String PREF_KEY_ALERT = "com.briravo.clarityn.common.PollenAlert";
    private static final String TAG = "PollenAlert";

    public boolean enabled;
    public EnumSet<PollenType> pollenTypes;
    public PollenLevel threshold;
    /** Region of the alert **/
    public String region;
    /** Display version (for favourite locations) **/
    public String displayName;
    /** Hour/minute of the alarm. **/
    private int minuteOfDay;
    // TODO: days of week for alert.

    public PollenAlert() {
        // Default rand time.
        final Random random = new Random();
        // quarterHourSlot is 0..11, giving 6:00, 6:15 ... 8:45 in 15-minute steps. E.g. slot 7
        // gives hour 6 + 7/4 = 7 and minute (7%4)*15 = 45, so 7:45.
        int quarterHourSlot = random.nextInt(12);
        // 6am to 8:45am
        setTime( 6 + (quarterHourSlot/4), (quarterHourSlot%4)*15);
        // disabled by default.
        enabled = false;
        // all pollen types.
        pollenTypes = PollenType.all();
        threshold = PollenLevel.LOW;

        // Clear region and display
        region = null;
        displayName = null;
    }

    public EnumSet<PollenType> getPollenTypes() {
        return pollenTypes;
    }

    @Override
    public boolean equals(Object object) {
        // Region and display name are not compared, so alerts that differ only in location are
        // equal.
        boolean sameSame = false;
        if (object instanceof PollenAlert) {
            PollenAlert other = (PollenAlert) object;
            sameSame = minuteOfDay == other.minuteOfDay
                    && enabled == other.enabled
                    && threshold == other.threshold
                    && pollenTypes.equals(other.pollenTypes);
        }
        return sameSame;
    }

    final public void setTime(int hour, int minute) {
        // Stored as minutes after midnight, 0..1439; e.g. 7:45 is stored as 465.
        if (hour<0 || hour>=24 || minute<0||minute>=60) {
            throw new IllegalArgumentException("Time is not in range [0,24):[0,60): " + hour + " " + minute);
        }
        minuteOfDay = hour*60+minute;
    }

    final public int getHour() {
        assert minuteOfDay>=0 && minuteOfDay<24*60;
        return minuteOfDay/60;
    }

    final public int getMinute() {
        assert minuteOfDay>=0 && minuteOfDay<24*60;
        return minuteOfDay%60;
    }

    /** Null for no future fire date. **/
    public Date getNextFireDate() {
        if (!enabled) {
            return null;
        }
        Calendar cal = Calendar.getInstance();

        // Set today's alert time; if it has passed (or is less than a minute away),
        // schedule it for the next day instead.
        cal.set(Calendar.HOUR_OF_DAY, getHour());
        cal.set(Calendar.MINUTE, getMinute());
        cal.set(Calendar.SECOND, 0);

        // Less than a minute away counts as passed. E.g. at 08:59:30, an alert set for 9:00 moves
        // to 9:00 the next day.
        if (cal.getTimeInMillis()<System.currentTimeMillis()+60*1000)
            cal.add(Calendar.DATE, 1);

        return cal.getTime();
    }

    public String alertTimeAsString(boolean use24HourFormat) {
        if (use24HourFormat) {
            return String.format("%02d:%02d", getHour(), getMinute());
        } else {
            // Maps hour 0 to 12, keeps 1..12, and maps 13..23 to 1..11. E.g. hour 0 gives 12 AM
            // and hour 13 gives 1 PM.
            int pbhour = (getHour() + 11) % 12 + 1;
            String hourname = getHour() < 12 ? "AM" : "PM";
            // The non-breaking space keeps the time and AM/PM on one line.
            return String.format("%d:%02d\u00A0%s", pbhour, getMinute(), hourname);
        }
    }

    public PollenAlert(String jsonString) throws JSONException {
        JSONObject obj = new JSONObject(jsonString);
        // A missing "enabled" means enabled here, unlike the no-argument constructor, which starts
        // disabled.
        enabled = obj.optBoolean("enabled", true);
        minuteOfDay = obj.getInt("alarmTimeMinutesAfterMidnight");
        threshold = PollenLevel.fromStringOrNone(obj.optString("threshold", PollenLevel.LOW.toString()));

        final JSONArray pollenTypeJSON = obj.getJSONArray("pollenTypes");
        pollenTypes = PollenType.setFromJSONArray(pollenTypeJSON, true);
        if (obj.has("region"))
            region = obj.getString("region");
        // Saved alerts without a display name show the region instead, which may be null.
        if (obj.has("displayName"))
            displayName = obj.getString("displayName");
        else
            displayName = region;
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("enabled", enabled);
            ret.put("alarmTimeMinutesAfterMidnight", minuteOfDay);
            ret.put("threshold", threshold.toString());
            ret.put("pollenTypes", PollenType.pollenTypesToJSONArray(pollenTypes));
            // org.json drops a key whose value is null, so a null region or display name is left
            // out and read back as absent.
            ret.put("region", region);
            ret.put("displayName", displayName);
            return ret;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }

    /**
     * Saves this PollenAlert to Preferences under the key PREF_KEY_ALERT and schedules it
     * if the save succeeded.
     */
    public boolean saveToPrefs(Context context) {
        final SharedPreferences sharedPrefs = PreferenceUtils.getApplicationPreferences(context);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(PREF_KEY_ALERT, toJSONString());
        // commit() writes synchronously and reports success; the alert is only scheduled once it
        // is stored.
        boolean ret = editor.commit();
        if(ret==true)
            AlertService.schedulePollenAlert(context, this);
        return ret;
    }

    public static PollenAlert fromPrefs(Context context) {
        // Returns null when nothing is saved or the saved JSON cannot be parsed.
        final String jsonString = PreferenceUtils.getApplicationPreferences(context).getString(PREF_KEY_ALERT, null);
        if (jsonString != null)
            try {
                return new PollenAlert(jsonString);
            } catch (JSONException e) {
                // An unreadable saved alert is treated as no alert.
            }
        return null;
    }


}
