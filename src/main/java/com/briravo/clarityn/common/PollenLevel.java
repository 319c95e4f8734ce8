/*
 * Maps pollen level codes to an ordinal, a short code, a label and an ARGB colour.
 * fromStringOrNull upper-cases its input with the US locale, so "vh" becomes VERY_HIGH. Unknown or
 * null input gives null, which fromStringOrNone turns into NONE.
 */
package com.briravo.clarityn.common;

import java.util.Locale;

public enum PollenLevel {
	NONE(0,"","",0),
	LOW(1,"L","Low",0xFF7FB044),
	MEDIUM(2,"M","Medium",0xFFFCCC42),
	HIGH(3,"H","High",0xFFF9801D),
	VERY_HIGH(4,"VH","Very High",0xFFD92727);

	public final int level_as_int;
	private final String level_as_string;
	private final String localizedStringKey;
	private final int colorCode;

	private PollenLevel(int number,String text,String localizedKey, int color) {
		this.level_as_int = number;
		this.level_as_string = text;
		this.localizedStringKey = localizedKey;
		this.colorCode = color;
	}

	@Override
	public String toString() {
		// Returns the short code, so fromStringOrNull(level.toString()) gives back every level
		// except NONE, whose empty code maps to null.
		return this.level_as_string;
	}

	public static PollenLevel fromStringOrNull(String level) {
		PollenLevel ret = null;
		if(level != null) {
			level = level.toUpperCase(Locale.US);
		}
		if("L".equals(level)) ret = LOW;
		else if("M".equals(level)) ret = MEDIUM;
		else if("H".equals(level)) ret = HIGH;
		else if("VH".equals(level)) ret = VERY_HIGH;
		return ret;
	}

	public static PollenLevel fromStringOrNone(String s) {
		PollenLevel ret = fromStringOrNull(s);
		if(ret == null) {
			ret = NONE;
		}
		return ret;
	}

	/**
	 * Color as 32bit ARGB
	 */
	public int colorCode() {
		return colorCode;
	}

	public String localizedString() {
		return localizedStringKey;
	}

	/**
	 * Retrieve the PollenLevel values except for the NONE type
	 */
	public static PollenLevel[] valuesExcludingNone() {
		PollenLevel[] ret = {LOW,MEDIUM,HIGH,VERY_HIGH};
		// This check only runs when assertions are enabled, and it catches a new constant missing
		// from this list.
		assert ret.length == PollenLevel.values().length - 1;
		return ret;
	}
}
