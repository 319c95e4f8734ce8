/*
 * Holds one pollen reading, a level code and a type, stamped with a time, and orders readings by
 * calendar day: two conditions on the same day compare as equal, otherwise the earlier timestamp
 * sorts first.
 */
package com.briravo.clarityn.common;

import com.briravo.clarityn.utils.DateHelpers;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Condition implements Comparable<Condition>, Serializable {

  private static final String pollenLevelKey = "pollenLevel";
  private static final String pollenTypeKey = "pollenType";

  private String pollenLevel;
  private String pollenType;
  private double timestamp;

  public String getPollenLevel() {
    return pollenLevel;
  }

  /**
   * Maps the level codes L, M, H and VH to 1 to 4; any other code gives null, and a null level
   * throws NullPointerException.
   */
  public Float getPollenLevelAsFloat(){
    return    pollenLevel.equals("L") ? Float.valueOf(1f)
            : pollenLevel.equals("M") ? Float.valueOf(2f)
            : pollenLevel.equals("H") ? Float.valueOf(3f)
            : pollenLevel.equals("VH")? Float.valueOf(4f)
            : null;
  }

  public String getPollenType() {
    return pollenType;
  }

  public double getTimestamp() {
    return timestamp;
  }

  public Condition(String pollenLevel, String pollenType, double timestamp) {
    this.pollenLevel = pollenLevel;
    this.pollenType = pollenType;
    this.timestamp = timestamp;
  }

  public Condition(JSONObject condition, double timestamp)
      throws JSONException, ParseException {
    // optString gives an empty string for a missing key, so the getters can return empty strings
    // but not null.
    this(condition.optString(pollenLevelKey), condition.optString(pollenTypeKey), timestamp);
  }

  /**
   * Compares days only, through DateHelpers, and ignores level and type.
   */
  public boolean equals(Condition c) {
    return DateHelpers.timestampsAreSameDay(timestamp, c.timestamp);
  }

  @Override
  public int compareTo(Condition c) {
    // Same-day pairs give 0; on different days the earlier timestamp gives -1 and the later gives
    // 1.
    return equals(c) ? 0 : timestamp < c.timestamp ? -1 : 1;
  }

}
