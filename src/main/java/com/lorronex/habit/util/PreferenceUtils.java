package com.lorronex.habit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

public final class PreferenceUtils {

	/**
	 * Keeps the preference summary in step with its value and forwards each change to secondary,
	 * which may be null.
	 */
	public static void bindSummary(Preference preference, Preference.OnPreferenceChangeListener secondary) {
		bindAndNotify(preference, new SummaryUpdater(secondary));
	}

	private static void bindAndNotify(Preference preference, Preference.OnPreferenceChangeListener listener) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(listener);

		// Trigger the listener immediately with the preference's 'current' value.
		Context context = preference.getContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String key = preference.getKey();
		// A missing key yields the empty string; a value stored as another type makes getString
		// throw ClassCastException.
		String initialValue = sp.getString(key, "");
		// The direct call only sets the initial summary; its return value is ignored.
		listener.onPreferenceChange(preference, initialValue);
	}

	private static class SummaryUpdater implements Preference.OnPreferenceChangeListener {
		private final Preference.OnPreferenceChangeListener delegate;

		private SummaryUpdater(Preference.OnPreferenceChangeListener delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value must be non-null.
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				CharSequence[] entries = listPreference.getEntries();
				// findIndexOfValue returns -1 for a value not in the list, which clears the
				// summary.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				CharSequence summary = index >= 0 ? entries[index] : null;

				if (summary != null) {
					// %% used to display a single percent character.
					String summaryString = summary.toString();
					summaryString = summaryString.replaceAll("%", "%%");
					summary = summaryString;
				}
				preference.setSummary(summary);
			} else if (preference instanceof RingtonePreference) {
				// For ringtone preferences, look up the correct display value using RingtoneManager.
				if (!TextUtils.isEmpty(stringValue)) {
					Context context = preference.getContext();
					Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(stringValue));

					// An unresolvable URI leaves the summary null, clearing it; an empty value
					// skips the update entirely.
					CharSequence summary = null;
					if (ringtone != null) {
						// Get the ringtone title from the media provider.
						summary = ringtone.getTitle(context);
					}
					preference.setSummary(summary);
				}
			} else {
				// For all other preferences, set the summary to the value's simple string representation.
				preference.setSummary(stringValue);
			}

			// Without a delegate every change is accepted; otherwise the delegate decides whether
			// the value is stored.
			return delegate == null || delegate.onPreferenceChange(preference, value);
		}
	}
}
