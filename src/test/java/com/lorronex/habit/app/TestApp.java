package com.lorronex.habit.app;

import java.lang.reflect.Field;

/**
 * The application under Robolectric, which creates it anew for every test in one process: a device
 * creates it once. It forgets the analytics singleton of the previous test, starts the Twitter stand-in
 * server (twitter4j reads its settings once, when App first restores the session), sets the host's clock,
 * which starts at 1970, to the real time (android.text.format.Time reads it), then starts as App does.
 * Robolectric picks it up by its name, "Test" + the manifest's application class.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            Field instance = AnalyticsTrackers.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            twitter4j.standin.TwitterStandInServer.start();
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        super.onCreate();
    }
}
