/*
 * Schedules one repeating-by-rescheduling alarm that restarts this service at an alert's next fire
 * time, and on each start loads the forecast and posts a notification when today's forecast for
 * the alert region matches the alert's types and threshold. schedulePollenAlert packs the fire
 * time and the alert as JSON into the service intent, and onStartCommand unpacks them, holds a
 * partial wake lock while ForecastSingleton loads, then reschedules from the stored preferences.
 * The fields mFetchIsRunning and mCancelled are shared between onStartCommand and the fetch
 * callback. A start without the time extra counts as a cancel, so a pending callback skips its
 * notification.
 */
package com.briravo.clarityn;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.briravo.clarityn.common.CombinedForecast;
import com.briravo.clarityn.common.ForecastSingleton;
import com.briravo.clarityn.common.PollenLevel;
import com.briravo.clarityn.common.PollenType;
import com.briravo.clarityn.model.PollenAlert;

import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Fires scheduled pollen alerts and shows a notification when today's forecast meets the alert settings.
 */
public class AlertService extends Service {
    /**
     * Every PendingIntent here uses this code and the same action and component, so each
     * scheduling matches the previous one and the alarm is replaced rather than duplicated.
     */
    private static final int PENDINGINTENT_ALERT_REQUEST_CODE = 1;
    private static final String ALERT_ACTION = "com.briravo.clarityn.alert_action";
    private static final String EXTRA_ALERT_TIME = "alertTime";
    /**
     * Holds the whole alert as written by PollenAlert.toJSONString and read back by the
     * PollenAlert(String) constructor.
     */
    private static final String EXTRA_ALERT_JSON = "alertTypes";
    /**
     * Put under MainWindow.LAUNCH_SOURCE_KEY in the notification's content intent.
     */
    public static final String LAUNCH_SOURCE_IDENTIFIER = "Notification";

    private static final String TAG = "AlertService";

    /**
     * A fixed id, so each new alert notification replaces the last one instead of stacking.
     */
    private static final int NOTIFICATION_POLLEN_ALERT = 0;
    static final String WAKE_LOCK_TAG =
            "AlertService.WAKE_LOCK_TAG";
	private PowerManager.WakeLock wakeLock;
	/**
	 * Set when a forecast load starts; decides whether a start stops the service at once.
	 */
	private boolean mFetchIsRunning;
	/**
	 * Set by a cancel start and read by the fetch callback to skip the notification.
	 */
	private boolean mCancelled;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Forwards the legacy entry point with zero flags so both paths run one handler.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		onStartCommand(intent, 0, startId);
	}

    public void acquireWakeLock()
    {
        PowerManager powerManager = (PowerManager)this.getSystemService(
                Context.POWER_SERVICE );

        // One reference-counted lock serves every pending fetch: each start acquires it once and
        // each callback releases it once.
        if (wakeLock == null) wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG );

        wakeLock.acquire();
    }
    
    /**
     * Drops one acquisition; once the lock is no longer held the field is cleared so
     * acquireWakeLock makes a fresh one. It must follow an acquireWakeLock call.
     */
    private void releaseWakeLock()
    {
    	wakeLock.release();
    	if (!wakeLock.isHeld()) wakeLock = null;
    }

	@Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        int retValue;
        
        // Long.MIN_VALUE means the extra is absent; schedulePollenAlert adds it only when a fire
        // date exists.
        long alertTime = intent.getLongExtra(EXTRA_ALERT_TIME, Long.MIN_VALUE);
        
        // Check if the action was to cancel the alarm
        if (alertTime == Long.MIN_VALUE) {
        	mCancelled = true;
        	// With a fetch still running, the fetch callback stops the service instead.
        	if (!mFetchIsRunning) stopSelfResult(startId);
        	retValue = START_NOT_STICKY;
        } else {
        
	        // Fallbacks if the JSON is missing or fails to parse; the region then stays null, so
	        // the check below skips the fetch.
	        EnumSet<PollenType> alertTypes = PollenType.all();
	        PollenLevel alertThresh = PollenLevel.NONE;
	        String alertRegion = null;
	        try {
	        	String alertJSON = intent.getStringExtra(EXTRA_ALERT_JSON);
	        	PollenAlert alert = new PollenAlert(alertJSON);
	        	alertTypes = alert.pollenTypes;
	        	alertThresh = alert.threshold;
	        	alertRegion = alert.region;
	        } catch (Exception ex) {
	        }
	                
	        // Final copies let the anonymous Runnable capture the parsed settings.
	        final EnumSet<PollenType> outTypes = alertTypes;
	        final PollenLevel outLevel = alertThresh;
	        final String outRegion = alertRegion;
	        // Only fetch the forecast when the alert settings are complete
	        if (outTypes != null && alertThresh != null && outRegion != null) {
	        	acquireWakeLock();
	            mFetchIsRunning = true;
		        ForecastSingleton.loadDataAsync(this, null, new Runnable(){
				    	@Override
				    	public void run() {
			            	// The result is read from the singleton, not passed in, and may be
			            	// null; checkShowNotification checks for that.
			            	CombinedForecast latestForecast = ForecastSingleton.latestForecast;
			            	if (!mCancelled) {
				            	checkShowNotification(latestForecast, outTypes, outLevel, outRegion);
			            	}
			            	// Stops the service, then releases the acquisition made before this
			            	// load began.
			            	stopSelf();
			            	releaseWakeLock();
				         }
			    	});
	        }
	        // Every non-cancel start chains the next alarm from the preferences, whether or not a
	        // fetch started.
	        schedulePollenAlert(this, PollenAlert.fromPrefs(this));
	        // With a fetch pending, the callback stops the service later instead.
	        if(!mFetchIsRunning) {
	        	stopSelf();
	        	retValue = START_NOT_STICKY;
			} else {
				retValue = START_STICKY_COMPATIBILITY;
			}
        }
    	return retValue;
    }
    
	/**
	 * Takes the region's forecast for the current date and parses its level and type, either of
	 * which may come back null when unrecognised. It notifies only when the type is enabled (or no
	 * set is given) and the level is at or above the threshold by enum order; a null or NONE
	 * threshold lets every recognised level through.
	 */
	private void checkShowNotification(CombinedForecast input, EnumSet<PollenType> enabledTypes, PollenLevel threshold, String region) {
		if (input != null) {
            CombinedForecast.Forecast currentForecast = input.getForecast(region, new Date());
            PollenLevel level = PollenLevel.fromStringOrNull(currentForecast.getPollenLevel());
            if (level != null) {
                PollenType type = PollenType.fromCaseInsensitiveStringOrNull(currentForecast.getPollenType());
                if (type != null && (enabledTypes == null || enabledTypes.contains(type)) && (threshold == null || threshold == PollenLevel.NONE || level.compareTo(threshold) >= 0)) {
                    showPollenNotification(type, level, region);
                }
            }
		}
	}

    /**
     * The title is the localized long type name plus " Forecast", and the text reads "<level>
     * <type> level in <region> today."; tapping opens MainWindow and auto-cancel removes the
     * notification.
     */
    private void showPollenNotification(PollenType pollenType, PollenLevel pollenLevel, String region) {
        if (pollenType != null) {
            String pollenLongFormString = pollenType.localizedLongFormString();
            String title = pollenLongFormString + " Forecast";
            // Locale.US keeps the lowercasing independent of the device locale.
            String message = String.format("%s %s level in %s today.", pollenLevel.localizedString(),
                    pollenLongFormString.toLowerCase(Locale.US), region);

            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, MainWindow.class).putExtra(MainWindow.LAUNCH_SOURCE_KEY, LAUNCH_SOURCE_IDENTIFIER), 0))
                    .setAutoCancel(true)
                    .build();
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_POLLEN_ALERT,
                    notification);
        }
    }

    /**
     * A null alert, a missing next fire date or a disabled alert cancels both the alarm and the
     * PendingIntent; otherwise a one-shot RTC_WAKEUP alarm is set.
     */
    public static void schedulePollenAlert(Context context, PollenAlert alert) {
        Date alertTime = alert == null ? null : alert.getNextFireDate();
        Intent intent = new Intent(context, AlertService.class);
        intent.setAction(ALERT_ACTION);
        if (alertTime != null) {
            intent.putExtra(EXTRA_ALERT_TIME, alertTime.getTime());
        }
        if (alert != null) {
        	// A disabled alert still has its JSON attached, but the null time sends it to the
        	// cancel branch.
        	if (!alert.enabled) alertTime = null;
            intent.putExtra(EXTRA_ALERT_JSON, alert.toJSONString());
        }
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT swaps the new extras into the existing matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context,
            PENDINGINTENT_ALERT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alertTime == null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        } else {
            long alertTimeMillis = alertTime.getTime();
            // Fire time is kept at least 5 s ahead: a past date, or now plus 2000 ms, becomes now
            // plus 5000 ms.
            alertTimeMillis = Math.max(alertTimeMillis, System.currentTimeMillis() + 5000L);
            alarmManager.set(AlarmManager.RTC_WAKEUP, alertTimeMillis, pendingIntent);
        }
    }

}
