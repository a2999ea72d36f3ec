package com.lorronex.habit.ui;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;

/**
 * A {@link android.support.v7.app.AppCompatActivity} which reports sessions to {@link FlurryAgent} and
 * activates Facebook app events.
 */
public abstract class AnalyticsActivity extends android.support.v7.app.AppCompatActivity {

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Facebook app events are activated on every resume, not only the first one.
        AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Each start opens a Flurry session and onStop closes it, so a session covers only the
        // time the screen is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
