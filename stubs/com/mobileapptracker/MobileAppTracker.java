package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for HasOffers' com.mobileapptracker.MobileAppTracker, which is not served. Its calls do
 * nothing; nothing is measured or sent.
 */
public class MobileAppTracker {
    private static MobileAppTracker instance;

    public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker();
        return instance;
    }

    /** Null until init is called. */
    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
    }

    public void setDebugMode(boolean debug) {
    }

    public void setAllowDuplicates(boolean allow) {
    }

    public void setExistingUser(boolean existing) {
    }

    public void setGoogleAdvertisingId(String adId) {
    }

    public void setGoogleAdTrackingLimited(boolean limited) {
    }

    public void measureSession() {
    }

    public void measureAction(String event, double revenue, String currency, String refId,
            String purchaseData, String signature) {
    }
}
