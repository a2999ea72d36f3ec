/*
 * Acts as the widget provider, redrawing widgets on the system's update broadcasts and on the
 * app's two refresh broadcasts, and handling taps on the previous and next arrows. Every redraw
 * goes through onUpdate, which loads the habit views and count once and builds each widget's views
 * from its stored selection and pressed id. The intents built here send commands on habits to
 * ActionsService; only arrow commands come back to this receiver. Removing a widget clears its
 * stored state.
 */
package com.lorronex.habit.appwidget.froyo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorronex.habit.appwidget.ActionsService;
import com.lorronex.habit.appwidget.WidgetStore;
import com.lorronex.habit.model.HabitView;
import com.lorronex.habit.model.HabitViewLoader;
import com.lorronex.habit.provider.HabitTable;

import java.util.Arrays;
import java.util.List;

public class FroyoWidgetReceiver extends AppWidgetProvider {
	private static final String TAG = "FroyoWidgetReceiver";

	/**
	 * Uses the same data layout as the ActionsService intents, command/widgetId/habitId, but is
	 * addressed to this receiver so an arrow click arrives in onReceive.
	 */
	private static Intent buildIntent(Context context, String command, int appWidgetId, long habitId) {
		Uri data = WidgetStore.commandUri.buildUpon()
			.appendPath(command)
			.appendPath(String.valueOf(appWidgetId))
			.appendPath(String.valueOf(habitId))
			.build();
			
		return new Intent(context, FroyoWidgetReceiver.class)
			.setDataAndType(data, "com.lorronex.habit/widget_data");
	}
	
	private boolean containsId(int[] appWidgetIds, int appWidgetId) {
		boolean contains = false;
		for (int id : appWidgetIds) {
			if (id == appWidgetId) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	static Intent hideIntent(Context context, int appWidgetId, long habitId) {
		return ActionsService.buildServiceIntent(context, "hide", appWidgetId, habitId);
	}
	
	static Intent showIntent(Context context,  int appWidgetId, long habitId) {
		return ActionsService.buildServiceIntent(context, "show", appWidgetId, habitId);
	}

	static Intent noIntent(Context context, int appWidgetId, long habitId) {
		return ActionsService.buildServiceIntent(context, "no", appWidgetId, habitId);
	}
	
	static Intent yesIntent(Context context, int appWidgetId, long habitId) {
		return ActionsService.buildServiceIntent(context, "yes", appWidgetId, habitId);
	}		

	static Intent nextIntent(Context context, int appWidgetId, long habitId) {
		return buildIntent(context, "next", appWidgetId, habitId);
	}
	static Intent previousIntent(Context context, int appWidgetId, long habitId) {
		return buildIntent(context, "previous", appWidgetId, habitId);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.v(TAG, "onDeleted(appWidgetIds:" + Arrays.toString(appWidgetIds) + ")");

		for (int appWidgetId : appWidgetIds) {
			WidgetStore.clearWidgetPrefs(context, appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive(" + intent + ")");

		// The base class handles the standard widget broadcasts, calling onUpdate or onDeleted as
		// needed, before the app's own actions are checked below.
		super.onReceive(context, intent);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// Lists only this provider's existing widgets; the id checks below use the list to ignore
		// commands for any other widget.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, FroyoWidgetReceiver.class));
		
		if ("com.lorronex.habit.action.APPWIDGETS_REFRESH".equals(intent.getAction())) {
			onUpdate(context, appWidgetManager, appWidgetIds);
		}
		else if ("com.lorronex.habit.action.APPWIDGET_REFRESH".equals(intent.getAction())) {
			// -1 is the fallback when the extra is missing; it is not in the list, so nothing is
			// redrawn.
			int appWidgetId = intent.getIntExtra("appWidgetId", -1);
			
			if (containsId(appWidgetIds, appWidgetId)) {
				onUpdate(context, appWidgetManager, new int[] { appWidgetId });
			}
		}		
		else {
			Uri uri = intent.getData();
			
			if (uri != null) {
				List<String> pathSegments = uri.getPathSegments();
				
				if (pathSegments.size() >= 2) {
					String action = pathSegments.get(0);
					
					int appWidgetId = Integer.parseInt(pathSegments.get(1));
					
					if (containsId(appWidgetIds, appWidgetId)) {
						long habitId = Long.parseLong(pathSegments.get(2));
						
						// Both arrows carry the neighbour's id, so each one stores that id as the
						// selection and redraws only that widget.
						if ("previous".equals(action)) {
							WidgetStore.setHabitId(context, appWidgetId, habitId);
							onUpdate(context, appWidgetManager, new int[] { appWidgetId });
						}
						else if ("next".equals(action)) {
							WidgetStore.setHabitId(context, appWidgetId, habitId);
							onUpdate(context, appWidgetManager, new int[] { appWidgetId });
						}
					}
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.v(TAG, "onUpdate(appWidgetIds:" + Arrays.toString(appWidgetIds) + ")");
		
		// Habits and their count are read once per call and shared by all widgets being redrawn;
		// only the selection and the pressed id differ per widget.
		HabitView[] habits = HabitViewLoader.loadHabitViews(context);
		
		int habitsCount = HabitTable.count(context.getContentResolver(), HabitTable.COUNT_URI, null, null);
		
		for (int appWidgetId : appWidgetIds) {
			long habitIdToShow = WidgetStore.getHabitId(context, appWidgetId);
			
			long pressedId = WidgetStore.getPressedId(context, appWidgetId);
		
			FroyoViewBuilder builder = new FroyoViewBuilder(context, appWidgetId);
						
			RemoteViews views = builder.buildViews(habitsCount, habits, habitIdToShow, pressedId); 
	
			// Replaces the widget's whole view, so buildViews must set every visibility and click
			// each time.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
