/*
 * Home screen widget that shows today's pollen level and type for the user's region. onUpdate sets
 * the layout and a click that opens MainWindow, then starts a forecast load; updateNow broadcasts
 * a custom action carrying every widget id, and onReceive routes that action to
 * updateFromLatestForecast, which reads ForecastSingleton.latestForecast and writes the text and
 * colour. The region comes from the last known location or, without one, from the first favourite
 * after sorting.
 */
package com.briravo.clarityn.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.RemoteViews;

import com.briravo.clarityn.MainWindow;
import com.briravo.clarityn.R;
import com.briravo.clarityn.common.CombinedForecast;
import com.briravo.clarityn.common.ForecastSingleton;
import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.common.PollenLevel;
import com.briravo.clarityn.model.PollenLocation;
import com.briravo.clarityn.model.PollenRegions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TreeSet;

public class HomeScreenWidgetProvider extends AppWidgetProvider {

    public final static String TAG="HomeScreenWidgetProvider";

    public final static String LAUNCH_SOURCE_IDENTIFIER = "Widget";
    public final static String WIDGET_IDS_KEY ="clarityn_widget_ids";
    public static final String ACTION_CLARITYN_UPDATE = "com.briravo.clarityn.widget_update";

    /**
     * Collects the ids of all placed instances of this provider and sends them in an
     * ACTION_CLARITYN_UPDATE broadcast, so the refresh runs through onReceive rather than being
     * called directly.
     */
    public static void updateNow(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, HomeScreenWidgetProvider.class));

        Intent update = new Intent();
        update.setAction(HomeScreenWidgetProvider.ACTION_CLARITYN_UPDATE);
        update.putExtra(WIDGET_IDS_KEY, widgetIds);
        context.sendBroadcast(update);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the custom action with an id array is handled here; every other broadcast,
        // including the system's widget updates, goes to AppWidgetProvider so onUpdate still runs.
        if( intent.getAction().equals(ACTION_CLARITYN_UPDATE) && intent.hasExtra(WIDGET_IDS_KEY)){

            int[] ids = intent.getExtras().getIntArray(WIDGET_IDS_KEY);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            this.updateFromLatestForecast(context, mgr, ids);
        }
        else{
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Intent launchAppIntent = new Intent(context, MainWindow.class)
                .putExtra(MainWindow.LAUNCH_SOURCE_KEY, LAUNCH_SOURCE_IDENTIFIER);


        // Request code 0 and no flags; a tap opens MainWindow with the launch source marked as
        // Widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchAppIntent, 0);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.homescreen_widget);
        views.setOnClickPendingIntent(R.id.widget, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, views);


        // onUpdate writes no level or type text; those are filled in by updateFromLatestForecast
        // when the update action arrives.
        ForecastSingleton.loadDataAsync(context,null, null);


    }

    public void updateFromLatestForecast(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // An empty id array leaves the loop without updating anything.
        final int N = appWidgetIds.length;

        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.homescreen_widget);

            LocationManager locationManager = LocationManager.getInstance(context);
            Location location = locationManager.getLastLocationOrNull();

            PollenRegions pollenRegions = PollenRegions.getInstance(context);

            String forecastRegion = null;

            if( location == null){
                // No location available: fall back to the first favourite
                TreeSet<PollenLocation> locations = pollenRegions.getFavouriteLocations();
                // Favourites are copied to a list and sorted by PollenLocation's natural order,
                // and the first one's region is used; with no favourites the region stays null and
                // the widget shows the defaults.
                if( locations.size() > 0){
                    ArrayList<PollenLocation> locsList = new ArrayList<>(locations);
                    Collections.sort(locsList);
                    PollenLocation chosen = locsList.get(0);
                    forecastRegion = chosen.getRegionName();
                }
            }
            else
                forecastRegion = pollenRegions.getRegionForLocationOrNull(location);


            CombinedForecast latestForecast = ForecastSingleton.latestForecast;

            boolean sadFace = true;
            String pollenLevel = "??";
            String pollenType = "??";
            int color = R.color.CGrey;

            // The defaults stand unless both a forecast and a region exist: level and type "??" in
            // grey.
            if( latestForecast != null && forecastRegion != null) {
                CombinedForecast.Forecast todaysForecast = latestForecast.getForecast(forecastRegion, new Date());

                if (todaysForecast != null) {

                    pollenLevel = todaysForecast.getPollenLevel();
                    pollenType = todaysForecast.getPollenType();

                    // A level string that PollenLevel can't map gives null, so the level stays
                    // "??" while the forecast's type is still shown.
                    PollenLevel level = PollenLevel.fromStringOrNone(pollenLevel);

                    if (level != null) {
                        sadFace = false;
                        // Levels 0 and 1 both map to green; a value above 4 keeps grey but still
                        // shows the localized level.
                        switch (level.level_as_int) {
                            case 0:
                                color = R.color.CGreen;
                                break;
                            case 1://Green
                                color = R.color.CGreen;
                                break;
                            case 2://Yellow
                                color = R.color.CYellow;
                                break;
                            case 3://Red
                                color = R.color.CRed;
                                break;
                            case 4://Bright Red
                                color = R.color.CBrightRed;
                                break;
                            default:
                                break;
                        }
                        pollenLevel = level.localizedString();
                    } else {
                        pollenLevel = "??";
                    }

                }
            }

            // Ensures "??" whenever no level was mapped.
            if( sadFace){
                pollenLevel="??";
            }

            views.setTextViewText(R.id.pollen_level, pollenLevel.toUpperCase());
            // The colour is a resource id, resolved to a colour value here.
            views.setTextColor(R.id.pollen_level, context.getResources().getColor(color));
            views.setTextViewText(R.id.pollen_type, pollenType.toUpperCase());

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
