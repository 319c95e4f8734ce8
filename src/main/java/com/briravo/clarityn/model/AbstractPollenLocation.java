/*
 * Base for pollen locations that report a display name and a region name, both read through a
 * Context, and whether to show a location icon. The nested comparator orders locations by display
 * name, then by region name.
 */
package com.briravo.clarityn.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Comparator;

public abstract class AbstractPollenLocation implements Serializable {

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(Object o, Context ctx) {
        if (this == o) return true;
        if ( !( o instanceof PollenLocation)) return false;

        PollenLocation that = (PollenLocation) o;

        if (getDisplayName(ctx) != null ? !getDisplayName(ctx).equals(that.getDisplayName()) : that.getDisplayName() != null) return false;
        if (getRegionName(ctx) != null ? !getRegionName(ctx).equals(that.getRegionName()) : that.getRegionName() != null) return false;

        return true;
    }

    public static class PollenLocationComparator implements Comparator<AbstractPollenLocation> {

        private final Context context;

        public PollenLocationComparator(Context context) {
            // Holds the application context for every later name lookup.
            this.context = context.getApplicationContext();
        }

        @Override
        public int compare(AbstractPollenLocation lhs, AbstractPollenLocation rhs) {
            // E.g. display names "Leeds" and "Leeds" tie, so regions "York" and "Hull" decide and
            // the Hull location sorts first; both names must be non-null here.
            int result = lhs.getDisplayName(context).compareTo(rhs.getDisplayName(context));
            if(result==0)
                result = lhs.getRegionName(context).compareTo(rhs.getRegionName(context));
            return result;
        }
    }

    public abstract String getDisplayName(Context context);

    public abstract String getRegionName(Context context);

    public abstract boolean showsLocationIcon();
}
