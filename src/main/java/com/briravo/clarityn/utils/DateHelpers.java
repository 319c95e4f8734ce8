package com.briravo.clarityn.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateHelpers {

    // seconds in a day
    public static final int dayTicks = 60 * 60 * 24;

    // seconds in a year
    public static final int yearTicks = dayTicks * 365;

    // UK time
    public static final TimeZone timeZone = TimeZone.getTimeZone("Europe/London");

    // get the current time
    public static double getTimestampNow() {
        // Fractional seconds keep millisecond precision, e.g. 1500 ms gives 1.5.
        return System.currentTimeMillis() / 1000.0;
    }

    public static Calendar getCalendarNow() {
        // A new calendar starts at the current instant, with its fields read in the London zone.
        return new GregorianCalendar(timeZone);
    }

    // get number of days between two unix timestamps
    public static int daysBetweenTimestamps(double unixTimestamp1, double unixTimestamp2) {
        // swap so that unixTimestamp1 is the later one
        if (unixTimestamp2 > unixTimestamp1) {
            double tmp = unixTimestamp2;
            unixTimestamp2 = unixTimestamp1;
            unixTimestamp1 = tmp;
        }
        // Any part of a day counts as a whole day: 1.2 days apart gives 2, equal timestamps give
        // 0. After the swap the result is never negative.
        return (int) Math.ceil((unixTimestamp1 - unixTimestamp2) / (dayTicks));
    }

    // get number of days between two calendars
    public static int daysBetweenCalendars(Calendar date1, Calendar date2) {
        // Both calendars are reduced to seconds, so the day count uses the same rounding as
        // timestamps.
        return daysBetweenTimestamps((double) date1.getTimeInMillis() / 1000.0, (double) date2.getTimeInMillis() / 1000.0);
    }

    // tell if two Calendars are on the same day
    public static boolean calendarsAreSameDay(Calendar cal1, Calendar cal2) {
        // Each calendar's fields are read in its own time zone, so the dates compared are local
        // dates.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    // tell if two timestamps are on the same day
    public static boolean timestampsAreSameDay(double timestamp1, double timestamp2) {
        return datesAreSameDay(dateFromTimestamp(timestamp1), dateFromTimestamp(timestamp2));
    }

    // tell if two dates are on the same day
    public static boolean datesAreSameDay(Date date1, Date date2) {
        // These calendars use the default time zone, not the London zone.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return calendarsAreSameDay(cal1, cal2);
    }

    // create a Calendar for a unix timestamp
    public static Calendar gregorianCalendarFromTimestamp(double unixTimestamp) {
        Calendar calendar = DateHelpers.getCalendarNow();
        // The cast drops any fraction below a millisecond.
        calendar.setTimeInMillis((long) (1000 * unixTimestamp));
        return calendar;
    }

    // get a Date from a timestamp
    public static Date dateFromTimestamp(double timestamp) {
        return new Date((long) (timestamp * 1000));
    }

    // get a timestamp from a date
    public static double timestampFromDate(Date date) { return date.getTime() / 1000.0; }

    // create a Calendar for yesterday
    public static Calendar yesterday() {
        final Calendar calendar = DateHelpers.getCalendarNow();
        // The day before 1 Jan is 31 Dec of the previous year, and the time of day is kept.
        calendar.add(Calendar.DATE, -1);
        return calendar;
    }

    // get a unix timestamp from a calendar
    public static double timestampFromCalendar(Calendar calendar) {
        return (double) calendar.getTimeInMillis() / 1000.0;
    }

    // get a timestamp from a "yyyy-MM-dd" date string, 0 if it can't be parsed
    public static double timestampFromDateString(String dateString) {
        double timestamp = 0d;
        try {
            // The date is parsed as midnight in the default time zone, and any text after the date
            // is ignored.
            SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = datetimeFormatter.parse(dateString);
            timestamp = timestampFromDate(date);
        } catch (ParseException e) {

        }
        return timestamp;
    }
}
