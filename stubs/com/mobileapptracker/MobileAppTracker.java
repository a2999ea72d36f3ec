package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for HasOffers' com.mobileapptracker.MobileAppTracker, which is not served. It only
 * stores the values it is given; nothing is measured or sent.
 */
public class MobileAppTracker {
    private static MobileAppTracker instance;

    final Context context;
    final String advertiserId;
    final String conversionKey;
    Activity referralSource;
    boolean debugMode;
    boolean allowDuplicates;
    boolean existingUser;
    String googleAdvertisingId;
    boolean googleAdTrackingLimited;
    int sessionCount;
    String lastAction;

    private MobileAppTracker(Context context, String advertiserId, String conversionKey) {
        this.context = context;
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
    }

    public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(context, advertiserId, conversionKey);
        return instance;
    }

    /** Null until init is called. */
    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
        referralSource = activity;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setAllowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    public void setExistingUser(boolean existing) {
        existingUser = existing;
    }

    public void setGoogleAdvertisingId(String adId) {
        googleAdvertisingId = adId;
    }

    public void setGoogleAdTrackingLimited(boolean limited) {
        googleAdTrackingLimited = limited;
    }

    public void measureSession() {
        sessionCount++;
    }

    public void measureAction(String event, double revenue, String currency, String refId,
            String purchaseData, String signature) {
        lastAction = event;
    }
}
