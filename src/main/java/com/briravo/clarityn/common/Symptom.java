/*
 * One day's symptom report: region, a level from 1 to 5 shown as face images, and a Calendar day.
 * Every constructor chains to the Calendar one, converting second timestamps on the way.
 * getNameValuePairs builds the fields for posting, and compareTo orders reports by calendar day.
 */
package com.briravo.clarityn.common;

import android.content.Context;

import com.briravo.clarityn.R;
import com.briravo.clarityn.utils.DateHelpers;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Symptom implements Comparable<Symptom>, Serializable {

    private String clarityn;
    private String region;
    private int symptomLevel;

    private Calendar calendar;
    /**
     * Set to true by the Calendar constructor, which every other constructor calls, so the
     * timestamp pair is added whenever it is requested.
     */
    private boolean timeKnown = false;

    private static final String regionKey = "region";
    private static final String symptomLevelKey = "symptoms";
    private static final String timestampKey = "timestamp";


    public Symptom(String region, int symptomLevel, Calendar calendar) {
        this.region = region;
        this.symptomLevel = symptomLevel;
        this.calendar = calendar;
        timeKnown = true;
    }

    public String getClarityn() { return clarityn; }

    public String getRegion() {
        return region;
    }

    public int getSymptomLevel() {
        return symptomLevel;
    }

    public int getSymptomResource() {
        int image = 0;
        // Levels 1 to 5 run from very sad to very happy faces; any other level returns 0, which
        // names no drawable.
        switch (symptomLevel) {
            case 1: image = R.drawable.faces_vsad; break;
            case 2: image = R.drawable.faces_sad; break;
            case 3: image = R.drawable.faces_neutral; break;
            case 4: image = R.drawable.faces_happy; break;
            case 5: image = R.drawable.faces_vhappy; break;
        }
        return image;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public double getTimestamp() {
        // Seconds since the epoch, keeping the milliseconds as a fraction, e.g. 1500 ms gives 1.5.
        return calendar.getTimeInMillis() / 1000.0;
    }

    public static Symptom randomTestSymptomAtTime(double timeStamp) {
        return null;
    }

    public static Symptom fakeSymptomFromYesterday(Context context) {
        // Yesterday in seconds, moved by the time-travel offset, with level 2 and an empty region.
        long yesterdayStamp = DateHelpers.yesterday().getTimeInMillis() / 1000 + TimeTravel.getInstance(context).getTicks();
        return new Symptom("", 2,  yesterdayStamp);
    }

    public Symptom(String region, int symptomLevel, double timeStamp) {
        this(region, symptomLevel,
                DateHelpers.gregorianCalendarFromTimestamp(timeStamp));
    }

    public Symptom(JSONObject serializedSymptom) throws JSONException, ParseException {
        this(serializedSymptom.getString(regionKey),
                serializedSymptom.getInt(symptomLevelKey), serializedSymptom.getLong(timestampKey));
    }

    public Symptom(JSONObject serializedSymptom, double timeStamp)
            throws JSONException, ParseException {
        this(serializedSymptom.getString(regionKey),
                serializedSymptom.getInt(symptomLevelKey), timeStamp);
    }

    public List<NameValuePair> getNameValuePairs(boolean includeTimeStamp) {
        List<NameValuePair> ret = new ArrayList<>(3);
        ret.add(new BasicNameValuePair(regionKey, region));
        ret.add(new BasicNameValuePair(symptomLevelKey, Integer.toString(symptomLevel)));
        if (timeKnown && includeTimeStamp) {
            // Timestamp sent is one day after the symptom's day
            Calendar plusOneDay = (Calendar) calendar.clone();
            plusOneDay.add(Calendar.DAY_OF_MONTH, 1);
            ret.add(new BasicNameValuePair(timestampKey,
                    Long.toString(Math.round(DateHelpers.timestampFromCalendar(plusOneDay)))));
        }
        return ret;
    }

    /**
     * Symptoms are equal when they fall on the same day
     */
    public boolean equals(Symptom s) {
        return DateHelpers.calendarsAreSameDay(calendar, s.calendar);
    }

    @Override
    public int compareTo(Symptom s) {
        // Reports on the same calendar day compare as 0 even when their times differ.
        return equals(s) ? 0 : calendar.before(s.calendar) ? -1 : 1;
    }

}
