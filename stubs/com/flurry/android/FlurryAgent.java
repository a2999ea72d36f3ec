package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for Flurry's com.flurry.android.FlurryAgent: the served versions lack these two
 * members. Both are no-ops; no session is reported.
 */
public final class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
