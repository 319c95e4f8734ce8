/*
 * Checks the app's forecast and history rules directly, without opening a screen: parsing of a
 * combined forecast, the season window and its shift by time travel, the graph series built from a
 * parsed history, and a history that survives a dropped singleton. Tests that need a season call
 * serverSeason, which resets the app through AppRun.fresh, writes the season dates into the
 * replacement server's data and polls until Season reports them. The tests then reach the
 * singletons through getInstance with the Robolectric application, so each singleton's state is
 * shared by every call within a test.
 */
package com.briravo.clarityn;

import android.app.Application;

import com.briravo.clarityn.common.CombinedForecast;
import com.briravo.clarityn.common.HistoricalData;
import com.briravo.clarityn.common.Season;
import com.briravo.clarityn.common.TimeTravel;
import com.briravo.clarityn.utils.UserInterfaceUtils;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import replacement.LocalServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ForecastRulesTest extends AppRun {

    /**
     * Forecast and history keys are epoch seconds; noon in the system zone stays inside the
     * intended local day whatever that zone's offset is.
     */
    private static long noon(LocalDate day) {
        return day.atTime(LocalTime.NOON).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    @Test
    public void combinedForecastParsing() throws Exception {
        LocalDate today = LocalDate.now();
        // One region with one day at today's noon, where maxTemp is a number and minTemp is a
        // string; the asserts below expect both to come back as ints, 25 and 12. The
        // notification's index and value become one map entry, Heat to Hot days ahead.
        JSONObject json = new JSONObject("{\"notification\": {\"index\": \"Heat\", \"value\": \"Hot days ahead\"},"
                + " \"Leeds\": {\"" + noon(today) + "\": {\"pollenLevel\": \"VH\", \"pollenType\": \"Grass\", \"maxTemp\": 25, \"minTemp\": \"12\"}}}");
        CombinedForecast forecast = new CombinedForecast(json);
        // The lookup uses the current instant rather than the noon key, so the test expects a
        // match by day.
        CombinedForecast.Forecast leeds = forecast.getForecast("Leeds", new Date());
        assertEquals("VH", leeds.getPollenLevel());
        assertEquals(25, leeds.getMaxTemp());
        assertEquals(12, leeds.getMinTemp());
        assertEquals("Hot days ahead", forecast.getNotifications().get("Heat"));
        assertEquals("VH", forecast.getPollenLevelsForDate(new Date()).get("Leeds"));
        // A day or region without data
        assertNull(forecast.getForecast("Leeds", java.sql.Date.valueOf(today.plusDays(1))));
        assertNull(forecast.getForecast("London", new Date()));

        try {
            // A fractional maxTemp of 21.5 is expected to raise NumberFormatException rather than
            // be rounded.
            new CombinedForecast(new JSONObject("{\"Leeds\": {\"" + noon(today) + "\": {\"maxTemp\": 21.5}}}"));
            fail("a non-integer number is refused");
        } catch (NumberFormatException expected) {
        }
        try {
            // A region whose value is a string instead of an object must make the constructor
            // throw JSONException.
            new CombinedForecast(new JSONObject("{\"Leeds\": \"none\"}"));
            fail("a region that is not an object is refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void theSeasonRunsFromItsStartToItsEndShiftedByTimeTravel() throws Exception {
        // The season began 30 days ago and ends 30 days from now, so today falls inside it.
        final Application app = serverSeason(LocalDate.now().minusDays(30));
        Season season = Season.getInstance(app);
        assertTrue(season.isInSeason(app));
        // A time travel setting of "400" is expected to move the app's date outside that window.
        TimeTravel.getInstance(app).set(app, "400");
        assertFalse(season.isInSeason(app));
        // Puts the shift back to zero before the test ends.
        TimeTravel.getInstance(app).set(app, "0");
    }

    @Test
    public void historyGraphSeries() throws Exception {
        LocalDate start = LocalDate.now().minusDays(30);
        Application app = serverSeason(start);
        Season season = Season.getInstance(app);
        // Four entries: the day before the season (H), the first season day (L), two days in (VH
        // with a symptom of 1 in Leeds), and three days in with the unknown level X.
        JSONObject history = new JSONObject()
                .put(String.valueOf(noon(start.minusDays(1))), new JSONObject().put("pollenLevel", "H"))
                .put(String.valueOf(noon(start)), new JSONObject().put("pollenLevel", "L"))
                .put(String.valueOf(noon(start.plusDays(2))), new JSONObject().put("pollenLevel", "VH")
                        .put("region", "Leeds").put("symptoms", 1))
                .put(String.valueOf(noon(start.plusDays(3))), new JSONObject().put("pollenLevel", "X"));
        HistoricalData data = HistoricalData.getInstance(app);
        data.parseJSON(history);

        // The series has one slot per season day, indexed by days since the start; a day with no
        // usable entry holds null.
        ArrayList<Float> conditions = data.getConditionsForGraph();
        assertEquals(season.getDaysInSeason(), conditions.size());
        // Slot 0 is the first season day, whose level L is plotted as 1; the H entry has no slot.
        assertEquals(Float.valueOf(1f), conditions.get(0)); // the day before the season is left out
        // The day after the start has no entry at all, so its slot is null, not zero.
        assertNull(conditions.get(1));
        // VH, two days in, is plotted as 4.
        assertEquals(Float.valueOf(4f), conditions.get(2));
        assertNull(conditions.get(3)); // an unknown level
        ArrayList<Float> symptoms = data.getSymptomsForGraph();
        assertEquals(Float.valueOf(5f), symptoms.get(2)); // symptoms 1 is drawn as 6 - 1
        // Only one entry carries symptoms; the others carry just a level.
        assertEquals(1, data.getSymptomsCount());
        try {
            // An empty object is expected to throw java.text.ParseException instead of giving an
            // empty history.
            data.parseJSON(new JSONObject());
            fail("an empty history is refused");
        } catch (java.text.ParseException expected) {
        }
    }

    @Test
    public void theHistoryIsReadBackAfterARestart() throws Exception {
        // The server is seeded with one symptom from two days ago for this install's user id
        // before the app starts, so the app has to fetch it.
        AppRun.fresh();
        final Application app = RuntimeEnvironment.getApplication();
        TreeMap<LocalDate, JsonObject> told = new TreeMap<LocalDate, JsonObject>();
        JsonObject symptom = new JsonObject();
        symptom.addProperty("region", "Cambridge");
        symptom.addProperty("symptoms", 5);
        told.put(LocalDate.now().minusDays(2), symptom);
        LocalServers.api().symptoms.put(UserInterfaceUtils.getUserId(app), told);
        // controller does not clear the singletons again, so its startup load goes to the server.
        AppRun.controller();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HistoricalData.getInstance(app).getSymptomsCount() == 1;
            }
        }));
        // Lets the main-looper work that follows the fetch run before the singleton is dropped.
        AppRun.settle(300);

        // Only the HistoricalData instance is dropped; the assert below runs without waiting, so
        // the count must be there as soon as getInstance returns.
        AppRun.clear(HistoricalData.class, "instance");
        assertEquals(1, HistoricalData.getInstance(app).getSymptomsCount());
    }

    /** The app with the replacement server's season, from that day to the end of the year. */
    private static Application serverSeason(LocalDate from) throws Exception {
        // fresh sets a season around today; the next two lines replace its start and end.
        AppRun.fresh();
        LocalServers.api().data.getAsJsonObject("season").addProperty("Tree", from.toString());
        // The end is 30 days from now, whatever from is.
        LocalServers.api().data.getAsJsonObject("season").addProperty("end", LocalDate.now().plusDays(30).toString());
        final Application app = RuntimeEnvironment.getApplication();
        // Season reports its start as epoch seconds, compared here as a double at local midnight
        // of the start day.
        final double start = from.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // The first getInstance starts the season load; the poll below shows when the server's
        // dates have replaced any earlier ones.
        Season.getInstance(app);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Season.getInstance(app).getStartTimestamp() == start;
            }
        }));
        return app;
    }
}
