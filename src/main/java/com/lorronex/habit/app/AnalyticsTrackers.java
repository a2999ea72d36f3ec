package com.lorronex.habit.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Trackers for analytics.
 */
final class AnalyticsTrackers {
    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * Activity alive.
     */
    private final Context appContext;
    private final Map<Object, Object> trackers =
            new HashMap<>();
    private static AnalyticsTrackers instance;

    /**
     * Initializes the singleton instance.
     *
     * @param context The context.
     *
     * @throws IllegalStateException if initialize is called more than once.
     */
    static synchronized void initialize(Context context) {
        // synchronized, so two concurrent calls cannot both pass this null check.
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }
        instance = new AnalyticsTrackers(context);
    }

    /**
     * Constructs the trackers for the specified context.
     *
     * @param context The context.
     */
    private AnalyticsTrackers(Context context) {
        appContext = context.getApplicationContext();
    }
}
