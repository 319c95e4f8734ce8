/*
 * Defines four pollen categories and converts collections of them to and from JSON arrays of names
 * and to display strings. Reading maps the old name "Mould" to Spores. Set conversions go through
 * EnumSet, so output follows declaration order.
 */
package com.briravo.clarityn.common;

import android.util.Log;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public enum PollenType {
    Tree, Grass, Weed, Spores;

    private static final String TAG = "PollenType";

    // Returns JSON array containing string names of pollen types
    static public JSONArray pollenTypesToJSONArray(Collection<PollenType> types) {
        JSONArray ret = new JSONArray();
        for (PollenType type : types) {
            ret.put(type.toString());
        }
        return ret;
    }

    // Localized string of pollen types for use in UI
    public static String localizedStringForPollenTypes(Collection<PollenType> typeCollection) {
        // EnumSet.copyOf throws IllegalArgumentException on an empty collection that is not itself
        // an EnumSet, so callers must pass at least one type. Copying also drops duplicates and
        // orders names Tree, Grass, Weed, Spores.
        EnumSet<PollenType> types = EnumSet.copyOf(typeCollection);
        if (types.equals(PollenType.all())) {
            return "All Types";
        }
        StringBuilder ret = new StringBuilder();
        for (PollenType t : types) {
            if (ret.length() != 0) {
                ret.append(", ");
            }
            ret.append(t.localizedString());
        }

        return ret.toString();
    }

    // returns EnumSet of pollen types
    public static EnumSet<PollenType> setFromJSONArray(JSONArray jsonArray, boolean strict) {
        EnumSet<PollenType> ret = EnumSet.noneOf(PollenType.class);
        // Walks from the last index down to zero; the order does not matter because the result is
        // a set.
        for (int i=jsonArray.length(); i-- != 0;) {
            try {
                // A non-string element raises ClassCastException, and a name that is not an exact,
                // case-sensitive constant name raises IllegalArgumentException in valueOf. In
                // strict mode both are rethrown; otherwise that element is skipped.
                String t = (String) jsonArray.get(i);
                if (t.equals("Mould")) {
                    t = "Spores";
                }
                ret.add(PollenType.valueOf(t));
            } catch (JSONException e) {
                // JSONException from get is rethrown as unchecked whether or not strict is set.
                Log.e(TAG, "JSONException", e);
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                if (strict) {
                    throw e;
                }
            } catch (ClassCastException e) {
                if (strict) {
                    throw e;
                }
            }
        }
        return ret;
    }

    /**
     * Matches ignoring case under US rules, so "grass" or "GRASS" gives Grass; null or an unknown
     * name gives null.
     */
    public static PollenType fromCaseInsensitiveStringOrNull(String s) {
        if (s != null) {
            s = s.toUpperCase(Locale.US);
        }
        for (PollenType type : PollenType.values()) {
            if (type.toString().toUpperCase(Locale.US).equals(s)) {
                return type;
            }
        }
        return null;
    }

    public static EnumSet<PollenType> all() {
        return EnumSet.allOf(PollenType.class);
    }

    public final String localizedString() {
        return toString();
    }

    public final String localizedLongFormString() {
        String s;
        switch (this) {
            case Grass: s = "Grass Pollen"; break;
            case Tree: s = "Tree Pollen"; break;
            case Weed: s = "Weed Pollen"; break;
            case Spores: s = "Mould Spores"; break;
            default: s = "Unknown";

        }
        return s;
    }


}
