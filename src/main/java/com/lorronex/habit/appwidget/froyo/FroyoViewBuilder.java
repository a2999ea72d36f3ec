/*
 * Turns the loaded habit list, together with one widget's stored selection and pressed ids, into
 * the RemoteViews for that widget. It picks the habit to show and finds its neighbours for the
 * previous and next arrows. It then hands the habit to a BaseWidgetRenderer subclass whose clicks
 * start ActionsService. When there is nothing to show, it falls back to an empty view that opens
 * the app. Arrow clicks go back to FroyoWidgetReceiver as broadcasts, which store the new
 * selection and rebuild.
 */
package com.lorronex.habit.appwidget.froyo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.lorronex.habit.R;
import com.lorronex.habit.appwidget.BaseWidgetRenderer;
import com.lorronex.habit.appwidget.WidgetStore;
import com.lorronex.habit.model.HabitView;

class FroyoViewBuilder {
	private final int appWidgetId;

	private final BaseWidgetRenderer baseRenderer;

	private final Context context;

	FroyoViewBuilder(Context context, int appWidgetId) {
		this.context = context;

		this.appWidgetId = appWidgetId;
	
		// The renderer is bound to this widget id, so every action intent it makes carries that
		// id.
		baseRenderer = new FroyoServiceRenderer(context, appWidgetId);
	}

	private void setActivityClick(RemoteViews parent, int viewId) {
		Intent launchIntent = WidgetStore.createLaunchIntent(context);

		// The empty view and the header get their launch intents in the same millisecond, so equal
		// ones: FLAG_UPDATE_CURRENT shares one PendingIntent where CANCEL_CURRENT left the first dead.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		parent.setOnClickPendingIntent(viewId, pendingIntent);
	}

	private void setBroadcastClick(RemoteViews parent, int viewId, Intent intent) {
		// Previous and next intents carry different command paths, so their pending intents do not
		// replace each other.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		parent.setOnClickPendingIntent(viewId, pendingIntent);
	}

	/**
	 * Finds the selected habit by scanning habits by id; habitsCount comes separately from the
	 * caller and only drives the counter and the arrows.
	 */
	RemoteViews buildViews(int habitsCount, HabitView[] habits, long selectedHabitId, long pressedHabitId) {
		HabitView selectedHabit = null;
		
		int selectedHabitIndex = 0;

		// Example: ids [5, 8, 9] with selection 8 give index 1, previous 5 and next 9. A selection
		// of 3 is not found, so the code below falls back to index 0, previous 0 and next 8.
		if (selectedHabitId != 0) {
			for (int i = 0; i < habits.length; i++) {
				if (habits[i].id == selectedHabitId) {
					
					selectedHabitIndex = i;
					
					selectedHabit = habits[selectedHabitIndex];

					break;
				}
			}
		}

		// Also covers a stored selection of 0 and a habit removed since it was stored; with an
		// empty list, selectedHabit stays null.
		if (selectedHabit == null && habits.length > 0) {
			selectedHabitIndex = 0;
			
			selectedHabit = habits[0];
		}
		
		long previousHabitId = 0;
		long nextHabitId = 0;
		
		if (selectedHabitIndex-1 >= 0) {
			previousHabitId = habits[selectedHabitIndex-1].id;
		}
		if (selectedHabitIndex+1 < habits.length) {
			nextHabitId =  habits[selectedHabitIndex+1].id;
		}
		
		// Only the shown habit can be pressed; a pressed id left over for another habit is
		// ignored.
		boolean isPressed = (selectedHabit != null && selectedHabit.id == pressedHabitId);
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_froyo);
				
		// With one habit or none, the counter and both arrows are removed entirely.
		if (habitsCount > 1) {
			views.setViewVisibility(R.id.habit_recent, View.VISIBLE);
			views.setTextViewText(R.id.habit_recent, String.valueOf(habitsCount));
			
			views.setViewVisibility(R.id.appwidget_btn_previous, View.VISIBLE);
			views.setViewVisibility(R.id.appwidget_btn_next, View.VISIBLE);

			if (previousHabitId != 0) {
				views.setViewVisibility(R.id.appwidget_img_previous, View.VISIBLE);
				
				Intent intent = FroyoWidgetReceiver.previousIntent(context, appWidgetId, previousHabitId);

				setBroadcastClick(views, R.id.appwidget_btn_previous, intent);
			}
			else {
				// INVISIBLE keeps the arrow's space so the layout does not shift at the ends of
				// the list; the button itself stays visible but gets no click intent here.
				views.setViewVisibility(R.id.appwidget_img_previous, View.INVISIBLE);
			}
			
			if (nextHabitId != 0) {
				views.setViewVisibility(R.id.appwidget_img_next, View.VISIBLE);
				
				Intent intent = FroyoWidgetReceiver.nextIntent(context, appWidgetId, nextHabitId);

				setBroadcastClick(views, R.id.appwidget_btn_next, intent);
			}
			else {
				views.setViewVisibility(R.id.appwidget_img_next, View.INVISIBLE);
			}
		}
		else {
			views.setViewVisibility(R.id.habit_recent, View.GONE);

			views.setViewVisibility(R.id.appwidget_btn_previous, View.GONE);
			views.setViewVisibility(R.id.appwidget_btn_next, View.GONE);
		}
		
		if (selectedHabit != null) {
			views.setViewVisibility(R.id.appwidget_container, View.VISIBLE);
			views.setViewVisibility(R.id.appwidget_empty, View.GONE);

			baseRenderer.bindHabit(views, selectedHabit, isPressed);
		}				
		else {
			views.setViewVisibility(R.id.appwidget_container, View.GONE);
			views.setViewVisibility(R.id.appwidget_empty, View.VISIBLE);

			setActivityClick(views, R.id.appwidget_empty);
		}

		// The header opens the app whether or not a habit is shown.
		setActivityClick(views, R.id.appwidget_header);

		return views;
	}

	private static class FroyoServiceRenderer extends BaseWidgetRenderer {
		private final Context context;

		private final int widgetId;

		FroyoServiceRenderer(Context context, int widgetId) {
			this.context = context;

			this.widgetId = widgetId;
		}

		private void setServiceClick(RemoteViews parent, int viewId, Intent intent) {
			// Action intents differ by command, widget and habit in their data, so each maps to
			// its own pending intent; UPDATE_CURRENT keeps an existing one and replaces its
			// extras.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			parent.setOnClickPendingIntent(viewId, pendingIntent);
		}

		@Override
		protected void setShowAction(RemoteViews parent, int viewId, long habitId) {
			Intent intent = FroyoWidgetReceiver.showIntent(context, widgetId, habitId);
			
			setServiceClick(parent, viewId, intent);
		}

		@Override
		protected void setNoAction(RemoteViews parent, int viewId, long habitId) {
			Intent intent = FroyoWidgetReceiver.noIntent(context, widgetId, habitId);
			
			setServiceClick(parent, viewId, intent);
		}
		
		@Override
		protected void setYesAction(RemoteViews parent, int viewId, long habitId) {
			Intent intent = FroyoWidgetReceiver.yesIntent(context, widgetId, habitId);
			
			setServiceClick(parent, viewId, intent);
		}

		@Override
		protected void setHideAction(RemoteViews parent, int viewId, long habitId) {
			Intent intent = FroyoWidgetReceiver.hideIntent(context, widgetId, habitId);
			
			setServiceClick(parent, viewId, intent);
		}
	}
}
