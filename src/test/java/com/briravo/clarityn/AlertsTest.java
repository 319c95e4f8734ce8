/*
 * Robolectric tests cover pollen alerts from settings to notification, plus push registration and
 * the home-screen widget. The settings section writes a PollenAlert to preferences and sets or
 * cancels an AlarmManager alarm. AlertService, started with the intent that alarmIntent builds,
 * reads the day's forecast from the app API reached through LocalServers. It posts a notification
 * only when the alert's types and threshold match, then stops itself. Expected text and levels are
 * read from LocalServers.api().forecast, so the tests follow whatever data that server gives for
 * Leeds today. The helpers alert and runAlert build an alert and run the service on it without
 * going through preferences or the settings screen.
 */
package com.briravo.clarityn;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.briravo.clarityn.activities.SelectRegionActivity;
import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.common.PollenLevel;
import com.briravo.clarityn.common.PollenType;
import com.briravo.clarityn.fragments.SettingsFragment;
import com.briravo.clarityn.fragments.SurveyFragment;
import com.briravo.clarityn.model.PollenAlert;
import com.briravo.clarityn.utils.UserInterfaceUtils;
import com.briravo.clarityn.widgets.HomeScreenWidgetProvider;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.LocalDate;
import java.util.EnumSet;
import java.util.concurrent.Callable;

import replacement.LocalServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends AppRun {


    @Test
    public void pollenNotificationsSettings() throws Exception {
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.PollenNotifications);
        AppRun.settle(300);
        AlarmManager alarms = (AlarmManager) window.getSystemService(Context.ALARM_SERVICE);
        ListView rows = (ListView) window.findViewById(R.id.settings);
        // While alerts are off, the first settings row is drawn at half opacity; turning them on
        // restores full opacity.
        assertEquals(0.5f, rows.getChildAt(0).getAlpha(), 0); // dimmed while off

        window.setMenuSwitchChecked(true);
        AppRun.settle(100);
        assertTrue(PollenAlert.fromPrefs(window).enabled);
        // Turning the menu switch on saves enabled and schedules an alarm.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(1f, rows.getChildAt(0).getAlpha(), 0);

        rows.performItemClick(rows.getChildAt(0), 0, 0); // Level
        AppRun.settle(100);
        // In the level list, item 2 is stored as PollenLevel.HIGH.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppRun.settle(100);
        assertEquals(PollenLevel.HIGH, PollenAlert.fromPrefs(window).threshold);

        rows.performItemClick(rows.getChildAt(1), 1, 1); // Near
        // The Near row starts SelectRegionActivity for a result. The region code extra of the
        // returned result, "Leeds", is what gets saved as the alert's region.
        Intent select = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(SelectRegionActivity.class.getName(), select.getComponent().getClassName());
        shadowOf(window).receiveResult(select, Activity.RESULT_OK, new Intent()
                .putExtra(SelectRegionActivity.EXTRA_LOCATION_NAME, "Leeds, West Yorkshire")
                .putExtra(SelectRegionActivity.EXTRA_REGION_CODE, "Leeds"));
        assertEquals("Leeds", PollenAlert.fromPrefs(window).region);

        rows.performItemClick(rows.getChildAt(2), 2, 2); // Notify me at
        AppRun.settle(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        // The minute argument is a quarter index, not minutes: 2 becomes 2 × 15 = 30, so the alert
        // is saved as 7:30.
        settings(window).onTimeSet(null, 7, 2); // the third quarter
        assertEquals(7, PollenAlert.fromPrefs(window).getHour());
        assertEquals(30, PollenAlert.fromPrefs(window).getMinute());

        rows.performItemClick(rows.getChildAt(3), 3, 3); // Pollen types
        AppRun.settle(100);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks every type except the first. After OK, only the first type remains, so each click
        // deselected a selected type.
        for (int i = 1; i < PollenType.values().length; i++) shadowOf(types).clickOnItem(i); // leave the first
        types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
        assertEquals(EnumSet.of(PollenType.values()[0]), PollenAlert.fromPrefs(window).pollenTypes);
        // Passing an empty set leaves the stored types unchanged.
        settings(window).onTypesSelected(EnumSet.noneOf(PollenType.class)); // an empty set is refused
        assertEquals(EnumSet.of(PollenType.values()[0]), PollenAlert.fromPrefs(window).pollenTypes);

        window.setMenuSwitchChecked(false);
        AppRun.settle(100);
        assertFalse(PollenAlert.fromPrefs(window).enabled);
        // Turning the switch off saves enabled as false and cancels the alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void theDailyAlertNotifiesAndSchedulesTheNext() throws Exception {
        AppRun.fresh();
        Application app = RuntimeEnvironment.getApplication();
        // The type and level come from the server's forecast, so this alert always matches today's
        // Leeds data.
        JsonObject leeds = LocalServers.api().forecast("Leeds", LocalDate.now());
        PollenType type = PollenType.fromCaseInsensitiveStringOrNull(leeds.get("pollenType").getAsString());
        PollenLevel level = PollenLevel.fromStringOrNull(leeds.get("pollenLevel").getAsString());
        PollenAlert alert = alert(EnumSet.of(type), level, "Leeds");
        alert.saveToPrefs(app);
        // Called with a null second argument, as when the alarm has fired. No next alarm is
        // scheduled until the service has run.
        AlertService.schedulePollenAlert(app, null); // the alarm went off
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        Notification shown = runAlert(alert);
        assertNotNull(shown);
        // The title is "<type> Forecast". The text is "<level> <type in lower case> level in Leeds
        // today."
        assertEquals(type.localizedLongFormString() + " Forecast", shadowOf(shown).getContentTitle().toString());
        assertEquals(level.localizedString() + " " + type.localizedLongFormString().toLowerCase() + " level in Leeds today.",
                shadowOf(shown).getContentText().toString());
        // Tapping the notification opens MainWindow with "Notification" as its launch source.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainWindow.class.getName(), tapped.getComponent().getClassName());
        assertEquals("Notification", tapped.getStringExtra(MainWindow.LAUNCH_SOURCE_KEY));
        // After the run, the next alarm is set for the alert's next fire date, within one second.
        assertEquals(alert.getNextFireDate().getTime(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime, 1000);
    }

    @Test
    public void twoAlertsAtOnceBothReleaseTheWakeLock() throws Exception {
        AppRun.fresh();
        Intent intent = alarmIntent(alert(PollenType.all(), PollenLevel.LOW, "Leeds"));
        AlertService service = Robolectric.buildService(AlertService.class, intent).create().get();
        // Two starts with ids 1 and 2 arrive before the first forecast answer. The wake lock from
        // the first start must still be released in the end.
        service.onStartCommand(intent, 0, 1);
        final PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.onStartCommand(intent, 0, 2); // before the first forecast has come
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !first.isHeld();
            }
        }));
    }

    @Test
    public void theAlertsRuleWantsTheTypeAndALevelAtLeastTheThreshold() throws Exception {
        AppRun.fresh();
        JsonObject leeds = LocalServers.api().forecast("Leeds", LocalDate.now());
        PollenType type = PollenType.fromCaseInsensitiveStringOrNull(leeds.get("pollenType").getAsString());
        PollenLevel level = PollenLevel.fromStringOrNull(leeds.get("pollenLevel").getAsString());
        EnumSet<PollenType> others = EnumSet.complementOf(EnumSet.of(type));
        // An alert for every type except today's forecast type posts nothing.
        assertNull(runAlert(alert(others, PollenLevel.LOW, "Leeds")));
        // A threshold one step above the forecast level must post nothing. The step is skipped
        // when the forecast is VERY_HIGH, which is the highest level this check tries.
        if (level != PollenLevel.VERY_HIGH) {
            assertNull(runAlert(alert(EnumSet.of(type), PollenLevel.values()[level.ordinal() + 1], "Leeds")));
        }
        // The forecast type with the LOW threshold must post a notification.
        assertNotNull(runAlert(alert(EnumSet.of(type), PollenLevel.LOW, "Leeds")));
    }

    @Test
    public void theTimePickerOffersFiveToTenInQuarters() throws Exception {
        MainWindow window = AppRun.start();
        AppRun.open(window, MainWindow.Section.PollenNotifications);
        AppRun.settle(300);
        ListView rows = (ListView) window.findViewById(R.id.settings);
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        AppRun.settle(100);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's hour and minute spinners are found through Android's internal ids, which
        // internalId looks up.
        NumberPicker hour = (NumberPicker) picker.findViewById(internalId("hour"));
        NumberPicker minute = (NumberPicker) picker.findViewById(internalId("minute"));
        // Hours run from 5 to 10. Minutes are indices 0 to 3 shown as quarters, so index 3
        // displays "45" and is stored as 45.
        assertEquals(5, hour.getMinValue());
        assertEquals(10, hour.getMaxValue());
        assertEquals(0, minute.getMinValue());
        assertEquals(3, minute.getMaxValue());
        assertEquals("45", minute.getDisplayedValues()[3]);
        settings(window).onTimeSet(null, 10, 3);
        assertEquals(45, PollenAlert.fromPrefs(window).getMinute());
    }

    @Test
    public void pushRegistrationPostsTheToken() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AppRun.start();
        // Starting the app starts RegistrationIntentService.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        final String install = UserInterfaceUtils.getUserId(app);
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Running that service must store a token on the API server under this installation's user
        // id.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LocalServers.api().tokens.containsKey(install);
            }
        }));

        // A token refresh starts registration again.
        Robolectric.buildService(ClaritynIDListenerService.class).create().get().onTokenRefresh();
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A launch whose source is "GCM" opens the survey fragment in the main content frame.
        MainWindow fromPush = AppRun.start(new Intent(app, MainWindow.class).putExtra(MainWindow.LAUNCH_SOURCE_KEY, "GCM"));
        assertTrue(fromPush.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof SurveyFragment);
    }

    @Test
    public void theWidgetShowsTodaysLevelAndOpensTheApp() throws Exception {
        AppRun.fresh();
        final Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(HomeScreenWidgetProvider.class, R.layout.homescreen_widget);
        final View widget = widgets.getViewFor(id);
        // Before any location is known, the widget shows "??" as its level.
        assertEquals("??", ((TextView) widget.findViewById(R.id.pollen_level)).getText().toString());

        // Coordinates marked as Leeds are set through the gms.location property and loaded with
        // loadLocation(true). The widget update then asks for the Leeds forecast.
        System.setProperty("gms.location", "53.80,-1.55"); // Leeds
        LocationManager.getInstance(app).loadLocation(true);
        AppRun.settle(200);
        new HomeScreenWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        JsonObject leeds = LocalServers.api().forecast("Leeds", LocalDate.now());
        final PollenLevel level = PollenLevel.fromStringOrNull(leeds.get("pollenLevel").getAsString());
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll looks the widget's view up again, so it reads the view as it stands
                // after the update, not the one captured before it.
                return level.localizedString().toUpperCase().equals(((TextView) widgets().getViewFor(widgetId()).findViewById(R.id.pollen_level)).getText().toString());
            }
        }));
        View shown = widgets.getViewFor(id);
        assertEquals(leeds.get("pollenType").getAsString().toUpperCase(), ((TextView) shown.findViewById(R.id.pollen_type)).getText().toString());
        // Colours are indexed by level_as_int: 0 and 1 are green, 2 yellow, 3 red and 4 bright
        // red. For example, a level_as_int of 3 expects CRed.
        int[] colours = {R.color.CGreen, R.color.CGreen, R.color.CYellow, R.color.CRed, R.color.CBrightRed};
        assertEquals(app.getResources().getColor(colours[level.level_as_int]), ((TextView) shown.findViewById(R.id.pollen_level)).getCurrentTextColor());

        // Tapping the widget opens MainWindow with "Widget" as its launch source.
        shown.findViewById(R.id.widget).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainWindow.class.getName(), opened.getComponent().getClassName());
        assertEquals("Widget", opened.getStringExtra(MainWindow.LAUNCH_SOURCE_KEY));
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /**
     * Takes the first widget id registered for the provider; the widget test creates exactly one.
     */
    private static int widgetId() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())
                .getAppWidgetIds(new android.content.ComponentName(RuntimeEnvironment.getApplication(), HomeScreenWidgetProvider.class))[0];
    }

    private static PollenAlert alert(EnumSet<PollenType> types, PollenLevel threshold, String region) {
        // Builds an enabled alert with the given types, threshold and region. It is not saved, so
        // runAlert can test it without touching preferences.
        PollenAlert alert = new PollenAlert();
        alert.enabled = true;
        alert.pollenTypes = types;
        alert.threshold = threshold;
        alert.region = region;
        return alert;
    }

    /** The intent that the alarm for alert starts AlertService with. */
    private static Intent alarmIntent(PollenAlert alert) {
        return new Intent(RuntimeEnvironment.getApplication(), AlertService.class)
                .putExtra("alertTime", System.currentTimeMillis())
                .putExtra("alertTypes", alert.toJSONString());
    }

    /** Starts AlertService as its alarm would and gives the notification it posted, if any. */
    private static Notification runAlert(PollenAlert alert) throws Exception {
        Intent intent = alarmIntent(alert);
        final AlertService service = Robolectric.buildService(AlertService.class, intent).create().get();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing notifications first keeps one posted by an earlier run from being read as this
        // run's result.
        notifications.cancelAll();
        service.onStartCommand(intent, 0, 1);
        // Waits for the service to stop itself. The poll's outcome is not checked, so whatever
        // notifications exist are read even if the wait runs out. The first one is returned, or
        // null when there are none.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        return shadowOf(notifications).getAllNotifications().isEmpty() ? null : shadowOf(notifications).getAllNotifications().get(0);
    }

    private static SettingsFragment settings(MainWindow window) {
        // Assumes the settings fragment is what the main content frame shows; the cast fails for
        // any other section.
        return (SettingsFragment) window.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    private static int internalId(String name) throws Exception {
        // Reads the int constant of the named field in Android's internal R$id class by
        // reflection, since those ids are not in the app's R.
        return Class.forName("com.android.internal.R$id").getField(name).getInt(null);
    }
}
