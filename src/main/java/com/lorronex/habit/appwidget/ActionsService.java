/*
 * Runs the widget's tap commands on a background worker; each command arrives as an intent whose
 * data path is command/widgetId/habitId under WidgetStore.commandUri. A "show" marks the habit as
 * pressed for that widget, asks the widget to redraw, and arms an alarm that sends "hide" back
 * here three seconds later. A "hide" clears the pressed mark and redraws. A "yes" or "no" clears
 * the mark and writes a HabitLog entry through the content resolver. The pressed mark lives in
 * WidgetStore preferences, where the renderer reads it on the next redraw.
 */
package com.lorronex.habit.appwidget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;

import java.util.List;

public class ActionsService extends IntentService {
	private static final String TAG = "ActionsService";

	public ActionsService() {
		super(TAG);
	}

	private static Intent buildDataIntent(String command, int appWidgetId, long habitId) {
		Uri data = WidgetStore.commandUri.buildUpon()
			.appendPath(command)
			.appendPath(String.valueOf(appWidgetId))
			.appendPath(String.valueOf(habitId))
			.build();
			
		return new Intent()
			.setDataAndType(data, "com.lorronex.habit/widget_data");
	}

	/**
	 * Uses the same data layout as buildDataIntent but is addressed to this service, so it can
	 * back a PendingIntent.getService click or alarm.
	 */
	public static Intent buildServiceIntent(Context context, String command, int appWidgetId, long habitId) {
		Uri data = WidgetStore.commandUri.buildUpon()
			.appendPath(command)
			.appendPath(String.valueOf(appWidgetId))
			.appendPath(String.valueOf(habitId))
			.build();
			
		return new Intent(context, ActionsService.class)
			.setDataAndType(data, "com.lorronex.habit/widget_data");
	}
	
	// Sends a "hide" command back to this service three seconds from now.
	private static void scheduleHide(Context context, int widgetId, long habitId) {
		Intent intent = buildServiceIntent(context, "hide", widgetId, habitId);
		// Pending intents are matched on their intent data, so each widget and habit pair has its
		// own hide alarm; a second show for the same pair cancels the earlier one and the three
		// seconds start again.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// RTC does not wake the device; if the device is asleep, the hide arrives when it wakes.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pendingIntent);
	}
		
	public static Intent noIntent(int appWidgetId, long habitId) {
		return buildDataIntent("no", appWidgetId, habitId);
	}
		
	public static Intent showIntent(int appWidgetId, long habitId) {
		return buildDataIntent("show", appWidgetId, habitId);
	}	

	public static Intent hideIntent(int appWidgetId, long habitId) {
		return buildDataIntent("hide", appWidgetId, habitId);
	}	
	
	public static Intent yesIntent(int appWidgetId, long habitId) {
		return buildDataIntent("yes", appWidgetId, habitId);
	}

	/**
	 * The pressed state is dropped before the log entry is written; the widget keeps its selected
	 * habit.
	 */
	private void applyAction(int appWidgetId, long habitId, boolean skipped, boolean done) {
		WidgetStore.setPressedId(this.getApplicationContext(), appWidgetId, 0);
				
		HabitLog eventData = new HabitLog(habitId, System.currentTimeMillis(), done, skipped);
			
		ContentResolver resolver = getContentResolver();
		
		eventData.save(resolver, true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent(" + (intent != null ? intent.toUri(0) : "null") + ")");
		
		if (intent == null) {
			return;
		}

		Uri uri = intent.getData();
		
		if (uri == null) {
			return;
		}

		List<String> pathSegments = uri.getPathSegments();
		
		if (pathSegments.size() < 2) {
			return;
		}
		
		String action = pathSegments.get(0);
		int appWidgetId = Integer.parseInt(pathSegments.get(1));
		long habitId = Long.parseLong(pathSegments.get(2));
				
		ContentResolver resolver = getContentResolver();
		
		// Commands for a habit that no longer exists are dropped here, before any branch runs.
		Habit habit = Habit.find(resolver, habitId);
		
		if (habit == null) {
			return;
		}
				
		if ("show".equals(action)) {
			// apply() updates the in-memory preferences at once, so the refresh broadcast that
			// follows already sees the pressed habit.
			WidgetStore.setPressedId(this.getApplicationContext(), appWidgetId, habitId);
			WidgetStore.sendWidgetRefresh(this, appWidgetId);
			scheduleHide(this, appWidgetId, habitId);
		}
		else if ("hide".equals(action)) {
			WidgetStore.setPressedId(this.getApplicationContext(), appWidgetId, 0);
			WidgetStore.sendWidgetRefresh(this, appWidgetId);
		}
		else if ("yes".equals(action)) {
			// "yes" logs skipped=false, done=true; "no" logs skipped=true, done=false.
			applyAction(appWidgetId, habitId, false, true);
		}		
		else if ("no".equals(action)) {
			applyAction(appWidgetId, habitId, true, false);
		}												
	}
}
