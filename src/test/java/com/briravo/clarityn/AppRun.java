package com.briravo.clarityn;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.briravo.clarityn.activities.ClaritynActivity;
import com.briravo.clarityn.common.AuthenticatedWebservice;
import com.briravo.clarityn.common.ForecastSingleton;
import com.briravo.clarityn.common.HistoricalData;
import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.common.Season;
import com.briravo.clarityn.common.TimeTravel;
import com.briravo.clarityn.common.WebService;
import com.briravo.clarityn.model.CurrentPollenLocation;
import com.briravo.clarityn.model.PollenRegions;
import com.briravo.clarityn.model.ShareablesManager;
import com.briravo.clarityn.model.TipsManager;
import com.briravo.clarityn.rest.googleplaces.GooglePlacesSingleton;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

import replacement.LocalServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host does, against the replacement servers, on a fresh install: the app's
 * singletons, which outlive a Robolectric test, are cleared first. Tests of the app extend it, so
 * that after each the app's background work ends while the test's environment is still up and the
 * settings a test gave are taken back.
 */
abstract class AppRun {

    @After
    public void quietAndUnset() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                HistoricalData data = (HistoricalData) get(HistoricalData.class, "instance");
                return (get(ForecastSingleton.class, "static_instance") == null
                        || ForecastSingleton.getUpdateState() != ForecastSingleton.ForecastUpdateState.Updating)
                        && (data == null || !data.isPostingSymptom());
            }
        });
        settle(200);
        System.clearProperty("gms.location");
        System.clearProperty(ClaritynApplication.TIME_TRAVEL_PROPERTY);
    }

    static MainWindow start() throws Exception {
        return start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    static MainWindow start(Intent intent) throws Exception {
        fresh();
        MainWindow window = Robolectric.buildActivity(MainWindow.class, intent).setup().get();
        settle(1500);
        return window;
    }

    /** Starts the app from the launcher, keeping the singletons as they are, and gives its controller. */
    static ActivityController<MainWindow> controller() throws Exception {
        ActivityController<MainWindow> app = Robolectric.buildActivity(MainWindow.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        settle(1500);
        return app;
    }

    /** Clears the app's singletons and the servers' data, as on a new install. */
    static void fresh() throws Exception {
        LocalServers.start();
        LocalServers.api().data = LocalServers.data("forecast.json");
        // A season around today, whatever the date
        LocalServers.api().data.getAsJsonObject("season").addProperty("Tree", LocalDate.now().minusDays(60).toString());
        LocalServers.api().data.getAsJsonObject("season").addProperty("end", LocalDate.now().plusDays(60).toString());
        LocalServers.places().data = LocalServers.data("places.json");
        WebService.secureServerBaseUrl = System.getProperty(LocalServers.SETTING);
        clear(AuthenticatedWebservice.class, "instance");
        clear(ForecastSingleton.class, "latestForecast", "latestHistoricalData", "static_instance", "toast",
                "unavailableMessage", "unavailableTitle");
        clear(HistoricalData.class, "instance");
        clear(Season.class, "instance");
        clear(LocationManager.class, "sInstance", "userLocation");
        clear(TimeTravel.class, "instance");
        clear(PollenRegions.class, "static_instance");
        clear(CurrentPollenLocation.class, "sInstance");
        clear(TipsManager.class, "static_instance");
        clear(ShareablesManager.class, "static_instance");
        clear(GooglePlacesSingleton.class, "static_instance");
        clear(MainWindow.class, "actionOnResume");
        clear(ClaritynActivity.class, "mShareAudience");
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void clear(Class<?> type, String... fields) throws Exception {
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** How many observers the Observable in field name of subject has. */
    static int observers(Object subject, String name) throws Exception {
        Field field = subject.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Observable) field.get(subject)).countObservers();
    }

    /** Runs the main looper for millis, while the app's background work goes on. */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until condition holds, for 10 s at most; tells whether it held. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Taps the drawer row of section and lets the new screen come up. */
    static void open(MainWindow window, MainWindow.Section section) throws InterruptedException {
        ListView drawer = (ListView) window.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, section.ordinal(), section.ordinal());
        settle(300);
    }

    /** The texts of the shown text views under root, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || !view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The actions of the analytics events the app sent. */
    static List<String> events(MainWindow window) {
        List<String> actions = new ArrayList<String>();
        Tracker tracker = ((ClaritynApplication) window.getApplication()).getTracker();
        for (Map<String, String> hit : tracker.getHits()) if (hit.containsKey("&ea")) actions.add(hit.get("&ea"));
        return actions;
    }
}
