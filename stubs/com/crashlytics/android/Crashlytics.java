package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for com.crashlytics.android.Crashlytics, which is not served (its service is shut
 * down). A kit that reports nothing.
 */
public class Crashlytics extends Kit {
}
