/*
 * At process start, registers crash reporting through Fabric's Crashlytics kit, creates the
 * analytics trackers, restores the social sessions and opens the database once.
 */
package com.lorronex.habit.app;

import android.database.sqlite.SQLiteDatabase;
import android.support.multidex.MultiDexApplication;

import io.fabric.sdk.android.Fabric;

import com.lorronex.habit.model.FacebookSession;
import com.lorronex.habit.model.TwitterSession;
import com.lorronex.habit.provider.DatabaseHelper;

public class App extends MultiDexApplication {
    private FacebookSession facebook;
    private TwitterSession twitter;

    public FacebookSession getFacebook() {
        return facebook;
    }
    public TwitterSession getTwitter() {
        return twitter;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(new Fabric.Builder(this)
                .kits(new com.crashlytics.android.Crashlytics())
                .build());
        // AnalyticsTrackers.initialize throws IllegalStateException on a second call, so it
        // belongs here, where it runs once per process.
        AnalyticsTrackers.initialize(this);
        // The sessions are restored at startup and exposed through getFacebook and
        // getTwitter.
        facebook = FacebookSession.restoreSession(this, "YOUR_FACEBOOK_APP_ID");
        twitter = TwitterSession.restoreSession(this, "YOUR_TWITTER_CONSUMER_KEY",
                "YOUR_TWITTER_CONSUMER_SECRET");
        // Opens the database once so that it is created or upgraded
        SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
        // The handle is only needed to trigger creation or upgrade, so it is closed at once.
        if (db != null) {
            db.close();
        }
    }
}
