/*
 * Gives preference screens the same analytics hooks that AnalyticsActivity gives the other
 * screens. Each start opens a Flurry session and each stop ends it, so a session covers the time
 * the screen is visible, and each resume activates Facebook app events. Subclasses that override
 * these lifecycle methods must call through to super for the hooks to run.
 */
package com.lorronex.habit.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;

/**
 * A {@link android.preference.PreferenceActivity} which provides analytics and other base
 * functionality.
 */
public abstract class AnalyticsPreferenceActivity extends PreferenceActivity {

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
