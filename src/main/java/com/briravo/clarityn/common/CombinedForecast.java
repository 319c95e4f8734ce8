package com.briravo.clarityn.common;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pollen and weather forecast parsed from JSON, keyed by region, and cached through Java
 * serialization.
 */
public class CombinedForecast implements Serializable {

  // This is the version number, that needs to be incremented every time the schema is changed
  // so that old cached data isn't read incorrectly into the new schema.
  private static final long serialVersionUID = -851258037552266529L;

  // This value is used in conjunction with the datestamp in the
  // forecast to invalidate forecasts.
  private long published;

  // Not serialised: recomputed by checkValid().
  private transient boolean invalidated;

  // Not serialised: only set for the current run.
  private transient boolean mShortInvalidityPeriod;

  private Map<String, String> notifications = new HashMap<String, String>();

  private Map <String, RegionForecast> regionForecastMap = new HashMap<String, RegionForecast>();

  private static final String TAG = "CombinedForecast";
  private long ONE_DAY_IN_MS = 1000*60*60*24;

  /*
   * Each key is either "notification" or a region name.
   */
  public CombinedForecast(JSONObject j)
      throws JSONException {
    // The key "notification" must hold an object with "index" and "value". Every other key must
    // hold a region object, or a JSONException is thrown.
    Iterator<String> itr = j.keys();
    while (itr.hasNext()) {
      String key = itr.next();

      if (key.equals("notification")) {
        JSONObject notification = j.getJSONObject(key);
        addNotification(notification.getString("index"), notification.getString("value"));
      } else {
        RegionForecast rf = new RegionForecast(j.getJSONObject(key), key);
        regionForecastMap.put(key, rf);
      }
    }
  }

  public void setPublished(long p){
    published = p;
  }

  /**
   * Sets the validity of the forecast based on the time since it was
   * published. It stays valid for one hour, or five minutes if the results
   * were incomplete; a publish time in the future makes it invalid.
   *
   */
  public void checkValid(){
    // Example: published at 10:00 and checked at 10:30 gives an age of 30 minutes, which is valid.
    // With incomplete results the limit is 5 minutes, so the same check is invalid.
    long now = System.currentTimeMillis();

    long forecastAge = now - published;

    long maxAge = 1000 * 60 * 60; // One hour to be valid by default.

    // This flag is transient, so a deserialized forecast gets the one-hour limit unless
    // setIncompleteResults() is called again.
    if(mShortInvalidityPeriod) {
      maxAge = 1000 * 60 * 5; // Five minutes validity for incomplete forecasts.
    }

    invalidated = forecastAge < 0 || forecastAge > maxAge;

  }

  /**
   * Downgrade trust in the validity of this forecast because it was incomplete.
   */
  public void setIncompleteResults() {
    mShortInvalidityPeriod = true;
  }

  /**
   * Only meaningful after checkValid(). A newly built or deserialized forecast reports false until
   * then.
   */
  public boolean isInvalidated(){
    return invalidated;
  }

  // Returns map of pollen counts for each region for the date specified
  // Will only include regions for which forecast is available on the date specified
  public Map<String, String> getPollenLevelsForDate(Date dateToFetch) {
    Map <String, String> results = new HashMap<String, String>();

    // Decompose the input date into its parts so that we can compare with the parts in the stored data.
    Calendar matchingDate = Calendar.getInstance();
    // Calendar.getInstance() uses the device's default time zone, so the day is matched in local
    // time.
    matchingDate.setTime(dateToFetch);
    int matchingYear = matchingDate.get(Calendar.YEAR);
    int matchingMonth = matchingDate.get(Calendar.MONTH);
    int matchingDay = matchingDate.get(Calendar.DAY_OF_MONTH);

    // Regions come out in HashMap order, which is unspecified.
    for (String region : regionForecastMap.keySet() ) {
      RegionForecast rf = regionForecastMap.get(region);
      // Check this region for the date
      Forecast f = rf.getForecastForDate(matchingYear, matchingMonth, matchingDay);
      if (f != null) {
        results.put(region, f.getPollenLevel());
      }
    }

    // Callers must check for null, because no match yields null rather than an empty map.
    if (results.size() == 0) { // Null if no matches could be found
      results = null;
    }
    return results;
  }


  /** Finds the forecast for a given date and region
   *
   * @param region        the region to match the forecast to
   * @param dateToFetch   the date to be fetched
   * @return              the Forecast object if found, or null if not found
   */
  public Forecast getForecast(String region, Date dateToFetch) {

    RegionForecast rf = regionForecastMap.get(region);    // finds the Region forecast map for the given region
    if (rf == null) {                                           // if no forecast exists for the region
      return null;
    }

    // Decompose the input date into its parts so that we can compare with the parts in the stored data.
    Calendar matchingDate = Calendar.getInstance();
    matchingDate.setTime(dateToFetch);
    int matchingYear = matchingDate.get(Calendar.YEAR);
    int matchingMonth = matchingDate.get(Calendar.MONTH);
    int matchingDay = matchingDate.get(Calendar.DAY_OF_MONTH);


    // find the forecast for the same day as the input date
    // this is implemented in the RegionForecast class
    return rf.getForecastForDate(matchingYear, matchingMonth, matchingDay);
  }

  /*
   * Adds a string keyed by an ID.
   */
  public void addNotification(String id, String notification) {
    notifications.put(id, notification);
  }

  public Map<String, String> getNotifications(){
    return notifications;
  }

  /*
   * This class stores the basic
   * forecast information for one region, and allows access to that info
   */
  public class RegionForecast implements Serializable {

    private static final long serialVersionUID = 5326418610361080706L;

    private String region;        // name of region
    private Map<Date, Forecast> forecasts = new HashMap<Date, Forecast>(); // map of the dates against the forecasts for those days

    /* Use the input json object of Forecast data and add the data to the forecasts map
     */
    public RegionForecast( JSONObject j, String _region ) throws JSONException {
      Iterator<String> itr = j.keys();
      region = _region;

      String timestamp; // this is the day key
      while (itr.hasNext()) {
        timestamp = itr.next();
        // Keys are seconds since the epoch, for example "1400000000" becomes 1400000000000 ms. A
        // non-numeric key throws NumberFormatException.
        Date d = new Date (Long.valueOf(timestamp) * 1000); //need to convert from seconds epoch to milliseconds epoch

        Forecast f = new Forecast(j.getJSONObject(timestamp), region);
        forecasts.put(d, f);
      }
    }

    /**
     * Gets the Forecast for the matching year, month and day
     * @param matchingYear    the year to match
     * @param matchingMonth   the month to match
     * @param matchingDay     the day of the month to match
     * @return                the matched forecast, or null if none matches
     */
    public Forecast getForecastForDate(int matchingYear, int matchingMonth, int matchingDay) {

      // the calendar object that will give us access to the fields year, month and day of month
      Calendar forecastDate = Calendar.getInstance();

      // loop through the forecasts that we have and see if any match the year, month, day requested
      for (Date timestamp : forecasts.keySet() ) {                 // loop through the keys (dates) in the forecasts map
        // Linear scan in local time. If two timestamps fall on the same local day, whichever the
        // HashMap yields first is returned.
        forecastDate.setTime(timestamp);                                // set the calendar to the forecast date
        int forecastYear = forecastDate.get(Calendar.YEAR);             // get year
        int forecastMonth= forecastDate.get(Calendar.MONTH);            // get month
        int forecastDay  = forecastDate.get(Calendar.DAY_OF_MONTH);     // get day of month
        if (matchingYear==forecastYear && matchingMonth==forecastMonth && matchingDay==forecastDay) {
          // if a match exists:
          return forecasts.get(timestamp);
        }
      }

      return null;
    }

  } // End class RegionForecast

  /**
   * Inner class: each Forecast keeps a reference to its CombinedForecast, which is serialized
   * along with it.
   */
  public class Forecast implements Serializable {

    private static final long serialVersionUID = -3985173685212859400L;

    private int weatherCode;
    private int maxTemp;
    private int minTemp;
    private int uvIndex;
    private String pollenLevel;
    private String pollenType;
    private String region;

    /**
     * Indexed by weatherCode. Its 32 entries must stay in step with the 0..31 bound in
     * getWeatherText(). This is an instance field, so it is serialized with every Forecast.
     */
    private final String[] WEATHER_TEXT = {
        "Clear Night",
        "Sunny",
        "Cloudy",
        "Sunny spells",
        "Duststorm",
        "Mist",
        "Fog",
        "Cloudy",
        "Cloudy",
        "Light rain",
        "Light rain",
        "Drizzle",
        "Light rain",
        "Heavy rain",
        "Heavy rain",
        "Heavy rain",
        "Sleet",
        "Sleet",
        "Sleet",
        "Hail",
        "Hail",
        "Hail",
        "Light snow",
        "Light snow",
        "Light snow",
        "Heavy snow",
        "Heavy snow",
        "Heavy snow",
        "Thunder",
        "Thunder",
        "Thunder",
        "Thunder"
    };


    private int humidity;
    private int windSpeed;
    private int precipitation;

    public Forecast(JSONObject j, String _region)
        throws JSONException {
      // Unknown keys are ignored. Missing numeric fields stay 0 and missing strings stay null. A
      // non-integer number such as "21.5" throws NumberFormatException.
      Iterator<String> itr = j.keys();
      region = _region;
      String val;
      while (itr.hasNext()) {
        String n = itr.next();
        val = j.getString(n);
        if (n.equals("humidity"))
          humidity = Integer.valueOf(val);
        else if (n.equals("maxTemp"))
          maxTemp = Integer.valueOf(val);
        else if (n.equals("minTemp"))
          minTemp = Integer.valueOf(val);
        else if (n.equals("pollenLevel"))
          pollenLevel = val;
        else if (n.equals("pollenType"))
          pollenType = val;
        else if (n.equals("precipitation"))
          precipitation = Integer.valueOf(val);
        else if (n.equals("uvIndex"))
          uvIndex = Integer.valueOf(val);
        else if (n.equals("weatherCode"))
          weatherCode = Integer.valueOf(val);
        else if (n.equals("windSpeed"))
          windSpeed = Integer.valueOf(val);
      }
    }

    public String getPollenLevel() {
      return pollenLevel;
    }

    public String getPollenType() {
      return pollenType;
    }

    public int getWeatherCode(){
      return weatherCode;
    }

    public int getMinTemp(){
      return minTemp;
    }

    public int getMaxTemp(){
      return maxTemp;
    }

    public String getRegion() {
      return region;
    }

    public String getWeatherText() {
      // Example: code 40 is out of range and gives "Unknown".
      return (weatherCode >= 0 && weatherCode <= 31) ? WEATHER_TEXT[weatherCode] : "Unknown";
    }
  } // End class Forecast


}
