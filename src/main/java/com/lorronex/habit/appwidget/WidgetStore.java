/*
 * Keeps per-widget state in a private preferences file and sends the broadcasts that ask widgets
 * to redraw. Each widget has two long values keyed by its id: the selected habit and the pressed
 * habit, where 0 means none. clearWidgetPrefs drops both when the widget goes away, and
 * createLaunchIntent gives the widget a way to open the home screen.
 */
package com.lorronex.habit.appwidget;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import com.lorronex.habit.ui.HomeActivity;

import java.util.Map;

public final class WidgetStore {
	public static final Uri commandUri = Uri.parse("widget://command");

	public static Intent createLaunchIntent(Context context) {
		Uri.Builder builder = commandUri.buildUpon();
		
		// Appending the current time in milliseconds gives each launch intent new data, so launch
		// intents built at different times do not compare equal.
		ContentUris.appendId(builder, System.currentTimeMillis());
		
		Uri uri = builder.build();
			
		Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri, context, HomeActivity.class);

		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return launchIntent;
	}
	
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_appwidgets", Context.MODE_PRIVATE);
	}
	
	public static void clearWidgetPrefs(Context context, int appWidgetId) {
		SharedPreferences sp = getPrefs(context);
		Editor editor = sp.edit();

		Map<String, ?> map = sp.getAll();
		
		for (String key : map.keySet()) {
			// The underscore keeps ids apart: for widget 12 this removes habitId_12 and
			// pressedId_12 but not habitId_112.
			if (key.endsWith("_" + appWidgetId)) {
				editor.remove(key);
			}
		}
		
		editor.apply();
	}

	public static void setHabitId(Context context, int appWidgetId, long habitId) {
		String key = "habitId_" + appWidgetId;

		getPrefs(context).edit().putLong(key, habitId).apply();
	}
	
	public static long getHabitId(Context context, int appWidgetId) {
		String key = "habitId_" + appWidgetId;
		
		// Returns 0 for a widget with no stored selection; FroyoViewBuilder then falls back to the
		// first habit.
		return getPrefs(context).getLong(key, 0);
	}

	public static void sendRefreshAll(Context context) {
		Intent broadcastIntent = new Intent("com.lorronex.habit.action.APPWIDGETS_REFRESH");

		context.sendBroadcast(broadcastIntent);
	}
	
	static void sendWidgetRefresh(Context context, int appWidgetId) {
		Intent broadcastIntent = new Intent("com.lorronex.habit.action.APPWIDGET_REFRESH");

		broadcastIntent.putExtra("appWidgetId", appWidgetId);
		
		context.sendBroadcast(broadcastIntent);
	}

	static void setPressedId(Context context, int appWidgetId, long habitId) {
		String key = "pressedId_" + appWidgetId;

		getPrefs(context).edit().putLong(key, habitId).apply();
	}
	
	public static long getPressedId(Context context, int appWidgetId) {
		String key = "pressedId_" + appWidgetId;
		
		return getPrefs(context).getLong(key, 0);
	}
}
