/*
 * Drives the app's main window against the replacement servers and checks what a user sees: the
 * local forecast panels, the out-of-season notice, server messages shown once, logging a symptom
 * through the faces dialog, a failed symptom post, the My Results graphs, and the survey and
 * feedback pages. Each test starts the app through AppRun, with start for a fresh install or
 * controller to keep the singletons, then changes server data or the server URL as it needs.
 * Because the app loads in the background, the tests poll the screen with waitFor instead of
 * asserting right away. The static helpers at the end find dialogs through Robolectric shadows and
 * read graph internals by reflection.
 */
package com.briravo.clarityn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briravo.clarityn.common.HistoricalData;
import com.briravo.clarityn.common.PollenLevel;
import com.briravo.clarityn.common.Season;
import com.briravo.clarityn.common.WebService;
import com.briravo.clarityn.utils.UserInterfaceUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import replacement.LocalServers;
import uk.co.fenlafen.android.graphview.ASGraphLabeledAxis;
import uk.co.fenlafen.android.graphview.ASGraphView;

import static com.briravo.clarityn.AccountTest.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest extends AppRun {


    @Test
    public void theLocalScreenShowsTheForecastOfTheCurrentRegion() throws Exception {
        // In this run the app takes its location from the gms.location property, which AppRun's
        // @After clears; these coordinates put the user in the Leeds region.
        System.setProperty("gms.location", "53.80,-1.55"); // Leeds
        final MainWindow window = AppRun.start();
        // Expected values are read back from the replacement server's own data, so the test holds
        // for whatever figures it serves for today.
        final JsonObject today = LocalServers.api().forecast("Leeds", LocalDate.now());
        // The panel shows the level as PollenLevel's localized name in upper case, derived from
        // the server's level code.
        final String level = PollenLevel.fromStringOrNull(today.get("pollenLevel").getAsString()).localizedString().toUpperCase();
        // The forecast may arrive after start's settle has ended; waiting on the level text makes
        // sure the panel is filled before its other fields are read.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(window.findViewById(R.id.today), R.id.pollenLevelColor).equals(level);
            }
        }));
        View panel = window.findViewById(R.id.today);
        assertEquals(today.get("pollenType").getAsString().toUpperCase(), text(panel, R.id.pollenType));
        // Temperatures are shown as the integer followed by °C.
        assertEquals(today.get("minTemp").getAsInt() + "°C", text(panel, R.id.tempMin));
        assertEquals(today.get("maxTemp").getAsInt() + "°C", text(panel, R.id.tempMax));
        JsonObject yesterday = LocalServers.api().forecast("Leeds", LocalDate.now().minusDays(1));
        JsonObject tomorrow = LocalServers.api().forecast("Leeds", LocalDate.now().plusDays(1));
        // The yesterday panel's day label reads YESTERDAY.
        assertEquals("YESTERDAY", text(window.findViewById(R.id.yesterday), R.id.day));
        assertEquals(yesterday.get("pollenType").getAsString().toUpperCase(), text(window.findViewById(R.id.yesterday), R.id.pollenType));
        assertEquals(tomorrow.get("pollenType").getAsString().toUpperCase(), text(window.findViewById(R.id.tomorrow), R.id.pollenType));
    }

    @Test
    public void outsideTheSeasonTheLocalScreenSaysSo() throws Exception {
        // fresh sets a season around today; the next lines replace it with one that ran from 100
        // days ago to yesterday.
        AppRun.fresh();
        // A season that ended yesterday
        JsonObject season = LocalServers.api().data.getAsJsonObject("season");
        season.addProperty("Tree", LocalDate.now().minusDays(100).toString());
        season.addProperty("end", LocalDate.now().minusDays(1).toString());
        // The end that Season should report, in epoch seconds at local midnight of yesterday.
        final double end = LocalDate.now().minusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        ActivityController<MainWindow> app = AppRun.controller();
        // A match shows that Season has loaded the server's new dates.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Season.getInstance(RuntimeEnvironment.getApplication()).getEndTimestamp() == end;
            }
        }));
        // A pause and resume cycle makes the screen redraw after the season has loaded.
        app.pause().resume();
        AppRun.settle(200);
        assertEquals("Outside of pollen season", text(app.get().findViewById(R.id.today), R.id.noforecast));
        // The forecast block is INVISIBLE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, app.get().findViewById(R.id.forecast).getVisibility());
    }

    @Test
    public void serverNoticesAreShownOnce() throws Exception {
        JsonObject notification = new JsonObject();
        notification.addProperty("index", "Grass season");
        notification.addProperty("value", "Grass pollen is rising");
        // The first start serves both a message and a notification.
        MainWindow first = restart("Forecasts are updated at 6 am", notification);
        assertTrue(AppRun.waitFor(shows(first, "Grass pollen is rising")));
        // The notification comes first, titled Notification; the message appears only after its OK
        // is clicked.
        assertEquals("Notification", String.valueOf(org.robolectric.Shadows.shadowOf(dialog(first, "Grass pollen is rising")).getTitle()));
        dialog(first, "Grass pollen is rising").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(shows(first, "Forecasts are updated at 6 am")));
        dialog(first, "Forecasts are updated at 6 am").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(100); // the button's listener runs from the main looper

        // Both seen: the next start shows neither; a new message text is shown.
        MainWindow again = restart("Forecasts are updated at 6 am", notification);
        // Half a second gives the app time to show anything it would; the loop then finds no
        // showing dialog that belongs to this activity.
        AppRun.settle(500);
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            // A dialog's context wraps the activity, so its base context is what is compared.
            assertFalse(shown.isShowing() && ((ContextWrapper) shown.getContext()).getBaseContext() == again);
        }
        // The same notification with a new message text: the new text is shown, so a changed text
        // counts as unseen.
        MainWindow third = restart("New pollen types", notification);
        assertTrue(AppRun.waitFor(shows(third, "New pollen types")));

        // A message that arrives after its screen has gone is not shown on it.
        ActivityController<MainWindow> gone = AppRun.controller();
        // onMessage is called directly and the activity is destroyed before the looper runs, so
        // any dialog would come after the screen has gone.
        gone.get().onMessage("Too late");
        gone.pause().stop().destroy();
        AppRun.settle(200);
        // No showing dialog with that message belongs to the destroyed activity.
        assertNull(dialog(gone.get(), "Too late"));
    }

    /** The showing alert dialog of activity with that message, or null. */
    static AlertDialog dialog(Activity activity, String message) {
        // ShadowDialog lists the dialogs shown during the test, including ones from earlier
        // activities and ones since dismissed, so each is filtered on showing, owner and message.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null", so a dialog without a message does
            // not match a real text.
            if (d instanceof AlertDialog && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == activity
                    && message.equals(String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Wraps dialog as a condition for AppRun.waitFor.
     */
    static Callable<Boolean> shows(final Activity activity, final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog(activity, message) != null;
            }
        };
    }

    /** A new start of the app's process, with the server giving that message and notification. */
    private static MainWindow restart(String message, JsonObject notification) throws Exception {
        // fresh resets the servers' data too, so the message and notification are added only after
        // it.
        AppRun.fresh();
        LocalServers.api().data.addProperty("message", message);
        LocalServers.api().data.add("notification", notification);
        // controller launches without clearing again, so this start sees the state that fresh just
        // reset plus the new server data.
        return AppRun.controller().get();
    }

    @Test
    public void logASymptomWithTheFaces() throws Exception {
        AppRun.fresh();
        ActivityController<MainWindow> app = AppRun.controller();
        waitForTheForecast(app.get());
        // Tapping the fourth face first brings up a dialog whose message starts with Anonymous
        // aggregated data; its OK leads to the faces dialog.
        app.get().findViewById(R.id.radioButton4).performClick();
        assertTrue(AppRun.waitFor(titledOrSays("Anonymous aggregated data")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // True once the latest alert dialog is showing and holds the feelingface view.
        Callable<Boolean> facesShown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.feelingface) != null;
            }
        };
        assertTrue(AppRun.waitFor(facesShown));
        // recreate destroys the activity and builds a new one; the faces dialog must be shown
        // again on it.
        app.recreate(); // the screen turns while the dialog is open
        assertTrue(AppRun.waitFor(facesShown));
        // After recreate, get returns the new activity, so the lookups below use it.
        final MainWindow window = app.get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The user id under which the replacement server stores posted symptoms.
        final String me = UserInterfaceUtils.getUserId(window);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the post to reach the server and for the screen to show the location
                // bar and the yesterday panel's symptom marker.
                return LocalServers.api().symptoms.containsKey(me)
                        && window.findViewById(R.id.location_bottom).getVisibility() == View.VISIBLE
                        && window.findViewById(R.id.yesterday).findViewById(R.id.symptom).getVisibility() == View.VISIBLE;
            }
        }));
        // The symptom is stored against yesterday's date, not today's.
        JsonObject told = LocalServers.api().symptoms.get(me).get(LocalDate.now().minusDays(1));
        // The fourth face was tapped and the server received level 4; the region is Cambridge
        // although no gms.location is set here.
        assertEquals(4, told.get("symptoms").getAsInt());
        assertEquals("Cambridge", told.get("region").getAsString());
        // Once a symptom is logged, the question is hidden.
        assertEquals(View.INVISIBLE, window.findViewById(R.id.how_did_you_feel).getVisibility());
    }

    @Test
    public void aFailedSymptomPostSaysNetworkError() throws Exception {
        MainWindow window = AppRun.start();
        waitForTheForecast(window);
        // The legal notice is marked as seen, so the OK clicked below belongs to the dialog that
        // posts the symptom.
        PreferenceUtilsAccess.seenLegal(window);
        // An address with no replacement server behind it, so the post fails to connect.
        WebService.secureServerBaseUrl = "http://127.0.0.1:9/";
        // The observer count of HistoricalData's mObservable before the post, compared once the
        // post has failed.
        int listening = AppRun.observers(HistoricalData.getInstance(window), "mObservable");
        window.findViewById(R.id.radioButton2).performClick();
        AppRun.settle(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The failed post reports itself through this toast text.
                return "Network error. Please try later".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        // After the failure, the question is still shown.
        assertEquals(View.VISIBLE, window.findViewById(R.id.how_did_you_feel).getVisibility());
        assertEquals(listening, AppRun.observers(HistoricalData.getInstance(window), "mObservable")); // the failed poster left
    }

    @Test
    public void myResultsPlotsTheConditionsAndSymptomsOfTheHistory() throws Exception {
        AppRun.fresh();
        // The season now starts 30 days ago; the end fresh set, 60 days ahead, stays.
        LocalServers.api().data.getAsJsonObject("season").addProperty("Tree", LocalDate.now().minusDays(30).toString());
        String me = UserInterfaceUtils.getUserId(RuntimeEnvironment.getApplication());
        TreeMap<LocalDate, JsonObject> told = new TreeMap<LocalDate, JsonObject>();
        JsonObject symptom = new JsonObject();
        symptom.addProperty("region", "Cambridge");
        symptom.addProperty("symptoms", 2);
        // From the season's first day on, so no day without one comes before either.
        told.put(LocalDate.now().minusDays(30), symptom);
        // Two symptoms of level 2 on the season's first two days.
        told.put(LocalDate.now().minusDays(29), symptom);
        LocalServers.api().symptoms.put(me, told);
        // controller fetches the seeded history at startup.
        final MainWindow window = AppRun.controller().get();
        // Both symptoms must be loaded before the results screen is opened.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HistoricalData.getInstance(window).getSymptomsCount() == 2;
            }
        }));
        AppRun.open(window, MainWindow.Section.MyResults);
        AppRun.settle(300);

        HistoricalData history = HistoricalData.getInstance(window);
        // The conditions graph plots exactly the series that HistoricalData builds.
        assertEquals(history.getConditionsForGraph(), plot(window.findViewById(R.id.conditionsGraph)));
        List<Float> symptoms = plot(window.findViewById(R.id.symptomsGraph));
        // Days without a symptom are null in the plot, so only non-null points are counted.
        int plotted = 0;
        for (Float value : symptoms) if (value != null) plotted++;
        assertTrue(plotted >= 2);
        assertTrue(symptoms.contains(4f)); // level 2, drawn as 6 - 2
        // The no-data text is hidden once there is history.
        assertEquals(View.INVISIBLE, window.findViewById(R.id.myResultsNoDataText).getVisibility());

        // The month labels follow the scrolled window.
        View scroller = window.findViewById(R.id.scrollViewMyResults);
        // Label offsets are read at the left edge and again after scrolling half the content
        // width; they must differ.
        scroller.scrollTo(0, 0);
        List<Float> atStart = labelOffsets(window.findViewById(R.id.symptomsGraph));
        scroller.scrollTo(((ViewGroup) scroller).getChildAt(0).getWidth() / 2, 0);
        assertNotEquals(atStart, labelOffsets(window.findViewById(R.id.symptomsGraph)));
    }

    @Test
    public void surveyAndFeedbackLoadTheirPagesOrSayTheyCouldNot() throws Exception {
        // A location in London for the survey page.
        System.setProperty("gms.location", "51.5,-0.12");
        final MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.Survey);
        // The survey page's HTML is expected to hold the location built from those coordinates.
        assertTrue(AppRun.waitFor(pageShows(window, "Your location: 51.5,-0.12.")));
        // The feedback page then cannot be fetched, so an error text appears instead.
        WebService.secureServerBaseUrl = "http://127.0.0.1:9/";
        AppRun.open(window, MainWindow.Section.Feedback);
        assertTrue(AppRun.waitFor(screenSays(window, "Unfortunately the feedback form could not be displayed.")));
    }

    /** The web page of the screen holds text. */
    static Callable<Boolean> pageShows(final MainWindow window, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getLastLoadDataWithBaseURL stays null until the page has been loaded that way,
                // so it is checked before its data is read.
                return org.robolectric.Shadows.shadowOf(webView(window)).getLastLoadDataWithBaseURL() != null
                        && org.robolectric.Shadows.shadowOf(webView(window)).getLastLoadDataWithBaseURL().data.contains(text);
            }
        };
    }

    /** A text view of the screen holds text. */
    static Callable<Boolean> screenSays(final MainWindow window, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // List.toString joins every shown text under the content frame, so text is
                // searched across all of them at once.
                return AppRun.texts(window.findViewById(R.id.main_content_frame)).toString().contains(text);
            }
        };
    }

    static android.webkit.WebView webView(MainWindow window) {
        // The WebView is taken as the first child of the root view of the fragment in
        // main_content_frame; a different layout fails the cast.
        return (android.webkit.WebView) ((android.view.ViewGroup) window.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_frame).getView()).getChildAt(0);
    }

    static void waitForTheForecast(final MainWindow window) throws Exception {
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The forecast counts as ready when the question is visible and today's level text
                // is not empty.
                return window.findViewById(R.id.how_did_you_feel).getVisibility() == View.VISIBLE
                        && !text(window.findViewById(R.id.today), R.id.pollenLevelColor).isEmpty();
            }
        }));
    }

    static String text(View root, int id) {
        // Assumes a TextView with that id exists under root; otherwise the cast or the null lookup
        // throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest alert dialog is checked, and only its message, by prefix.
     */
    static Callable<Boolean> titledOrSays(final String start) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage()).startsWith(start);
            }
        };
    }

    /** How far each label of the graph's x axis is moved to stay in view. */
    @SuppressWarnings("unchecked")
    static List<Float> labelOffsets(View graph) throws Exception {
        // Reads the private _labelXOffsets of the x axis; the copy keeps a snapshot that later
        // scrolling cannot change, as the comparison after the scroll needs.
        Field offsets = ASGraphLabeledAxis.class.getDeclaredField("_labelXOffsets");
        offsets.setAccessible(true);
        return new ArrayList<Float>((List<Float>) offsets.get(((ASGraphView) graph).getXAxis()));
    }

    /** The first plot of the graph's first layer. */
    @SuppressWarnings("unchecked")
    static List<Float> plot(View graph) throws Exception {
        // Reads the private _layers of the graph, then the first layer's private _plots, and
        // copies the first plot so later redraws do not change it.
        Field layers = graph.getClass().getDeclaredField("_layers");
        layers.setAccessible(true);
        Object layer = ((List<Object>) layers.get(graph)).get(0);
        Field plots = layer.getClass().getDeclaredField("_plots");
        plots.setAccessible(true);
        return new ArrayList<Float>(((List<List<Float>>) plots.get(layer)).get(0));
    }
}
