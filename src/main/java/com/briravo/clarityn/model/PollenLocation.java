/*
 * An immutable pair of display name and region name, saved to preferences as one '#'-joined string
 * and read back from it. Ordering and equality both compare display name, then region name, and
 * the Context-taking getters ignore the context.
 */
package com.briravo.clarityn.model;

import android.content.Context;

import java.io.Serializable;

public class PollenLocation extends AbstractPollenLocation implements Comparable, Serializable {
	/**
	 * User visible name, such as a street address, or...
	 */
	private final String displayName;
	/**
	 * ...'Edinburgh, Lothian & Borders'
	 */
	private final String regionName;

	/**
	 * Null names become empty strings, so neither field is ever null for compareTo or
	 * toPreferenceString.
	 */
	public PollenLocation(String displayName, String regionName) {
        String outregionName = regionName;
		if (outregionName==null)
            outregionName = "";
		if (displayName==null)
			displayName = "";
		this.regionName = outregionName;
		this.displayName = displayName;
	}

    static public PollenLocation fromPreferenceString(String str) {
        // Splits at the last '#', so "12 High St#Leeds" gives display "12 High St" and region
        // "Leeds". A display name may contain '#', but a region name must not if it is to survive
        // the round trip; a string with no '#' yields null.
        int x = str.lastIndexOf('#');
        if (x > -1)
            return new PollenLocation(str.substring(0, x), str.substring(x + 1, str.length()));
        else
            return null;
    }

    public String toPreferenceString() {
        return displayName + "#" + regionName;
    }

	@Override
	public int compareTo(Object another) {
		// Any other AbstractPollenLocation subtype throws instead of comparing.
		if ( ! (another instanceof PollenLocation))
			throw new ClassCastException("Cannot compare: " + another + " with " + this.getClass().toString());
		PollenLocation o2 = (PollenLocation) another;

		int result = this.getDisplayName().compareTo(o2.getDisplayName());
		if (result==0)
			result = this.getRegionName().compareTo(o2.getRegionName());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ( !( o instanceof PollenLocation)) return false;

		PollenLocation that = (PollenLocation) o;

		// Agrees with compareTo, which returns zero exactly when both names match.
		if (getDisplayName() != null ? !getDisplayName().equals(that.getDisplayName()) : that.getDisplayName() != null) return false;
		if (getRegionName() != null ? !getRegionName().equals(that.getRegionName()) : that.getRegionName() != null) return false;

		return true;
	}

    public String getDisplayName() {
        return displayName;
    }

    public String getRegionName() {
        return regionName;
    }

    @Override
    public String getDisplayName(Context context) {
        return displayName;
    }

    @Override
    public String getRegionName(Context context) {
        return regionName;
    }

    @Override
    public boolean showsLocationIcon() {
        // Saved locations show no icon, unlike CurrentPollenLocation, which returns true.
        return false;
    }
}
