/*
 * Helpers for views and action-bar menu items: mapping a Period to a spinner position, toggling
 * view visibility, drawing today's day number into a layered menu icon, wiring spinners in menu
 * action views, and checking API level and vibrator support.
 */
package com.lorronex.habit.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Vibrator;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lorronex.habit.R;
import com.lorronex.habit.model.Period;
import com.lorronex.habit.widget.CountBadgeDrawable;

public final class UiUtils {

	/**
	 * WEEK maps to 0 and MONTH to 1; any other Period throws IllegalStateException.
	 */
	public static int toSpinnerPosition(Period period) {
		int result;
		switch (period) {
			case WEEK:
				result = 0;
				break;

			case MONTH:
				result = 1;
				break;

			default:
				throw new IllegalStateException();
		}
		return result;
	}


	public static void setVisibleIfIdMatches(int targetId, View v) {
		// A view whose id doesn't match becomes GONE, not INVISIBLE, so it takes no layout space.
		int visible = targetId == v.getId() ? View.VISIBLE : View.GONE;
		applyVisibility(v, visible);
	}

	public static void setTodayIcon(Context context, MenuItem menuItem) {
		// Below Jelly Bean a fixed icon with no date is used; from Jelly Bean on the current icon
		// must be a LayerDrawable, or the cast throws ClassCastException.
		if (!isJellyBeanOrLater()) {
			menuItem.setIcon(R.drawable.header_btn_ic_today_no_date);
		} else {
			Drawable icon = menuItem.getIcon();
			LayerDrawable ld = (LayerDrawable) icon;
			String timeZone = Time.getCurrentTimezone();
			updateTodayIcon(ld, context, timeZone);
		}
	}

	private static void updateTodayIcon(LayerDrawable icon, Context context, String timeZone) {
		CountBadgeDrawable d = null;

		Drawable reuseCandidate = icon.findDrawableByLayerId(R.id.today_icon_day);
		// An existing badge layer is reused, so repeated calls don't build a new drawable each
		// time.
		if (reuseCandidate != null && reuseCandidate instanceof CountBadgeDrawable) {
			d = (CountBadgeDrawable) reuseCandidate;
		} else {
			d = new CountBadgeDrawable(context);
		}

		Time now = new Time(timeZone);
		now.setToNow();
		now.normalize(false);
		// The badge shows the day of the month in the given zone, from 1 to 31.
		d.setCount(now.monthDay);

		// mutate gives this icon its own drawable state, so swapping the layer doesn't change
		// other icons loaded from the same resource.
		icon.mutate();
		icon.setDrawableByLayerId(R.id.today_icon_day, d);
	}

	public static void setupSpinner(Context context, MenuItem menuItem, int arrayId, AdapterView.OnItemSelectedListener listener) {
		View actionView = menuItem.getActionView();
		// If the action view isn't a Spinner, nothing is set up.
		if (actionView instanceof Spinner) {
			Spinner spinner = (Spinner) actionView;
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, arrayId, android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(listener);
		}
	}

	public static void setSpinnerSelection(MenuItem menuItem, int position) {
		View actionView = menuItem.getActionView();
		if (actionView instanceof Spinner) {
			Spinner spinner = (Spinner) actionView;
			spinner.setSelection(position);
		}
	}

	private static void applyVisibility(View v, int newVisibility) {
		int oldVisibility = v.getVisibility();
		if (oldVisibility != newVisibility) {
			v.setVisibility(newVisibility);
		}
	}

	public static boolean isIcsOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean hasVibrator(Context context) {
		// Vibrator.hasVibrator needs Honeycomb, so older versions report false.
		if (isHoneycombOrLater()) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			return (vibrator != null && vibrator.hasVibrator());
		}

		return false;
	}

	private static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean allVisible(View... views) {
		// With no views passed the loop doesn't run and the result is true.
		for (View view : views) {
			if (view.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
