package com.lorronex.habit.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.lorronex.habit.R;
import com.lorronex.habit.app.PurchaseUpdatesGoogleService;
import com.lorronex.habit.model.RateState;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.ui.PurchaseGoogleActivity;
import com.lorronex.habit.util.AppInfo;

/**
 * Entry points to the purchase screen, the purchase check and the rate prompt.
 */
public final class PurchaseHelper {
    /** The rate prompt shows after this many home screen visits ... */
    private static final int RATE_MIN_TRYING = 10;
    /** ... spread over at least this time since counting started. */
    private static final long RATE_MIN_TIME = 3 * 24 * 60 * 60 * 1000L;
    private static final int RATE_PRESSED_RATE = 1;
    private static final int RATE_PRESSED_NEVER = 2;

    private static void startPurchase(Activity activity) {
        activity.startActivity(new Intent(activity, PurchaseGoogleActivity.class));
    }

    /**
     * Tells that the free version's limit is reached and offers the purchase screen.
     */
    public static void showPurchaseDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.purchase_dialog_title)
                .setMessage(R.string.purchase_dialog_message)
                .setPositiveButton(R.string.purchase_dialog_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPurchase(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.menu_purchase) {
            startPurchase(activity);
        }
    }

    /**
     * Shows the purchase item only for a loaded account without a subscription.
     */
    public static void updatePurchaseMenuItem(Menu menu, UserAccount account) {
        MenuItem item = menu.findItem(R.id.menu_purchase);
        if (item != null) {
            item.setVisible(account != null && !account.isSubscribed());
        }
    }

    /**
     * Counts the visits of the home screen and, once enough are counted over enough time, asks
     * for a rating. A pressed "rate" or "never" ends the prompts.
     */
    public static void maybeShowRateDialog(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final UserAccount account = UserAccount.fromPreferences(prefs, AppInfo.getVersionCode(activity));
        final RateState rate = account.rateState;
        if (rate.pressed != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (rate.time == 0) {
            rate.time = now;
        }
        rate.trying++;
        boolean show = rate.trying >= RATE_MIN_TRYING && now - rate.time >= RATE_MIN_TIME;
        if (show) {
            rate.displayed++;
            rate.trying = 0;
            rate.time = now;
        }
        account.save(prefs);
        if (!show) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rate.pressed = (which == DialogInterface.BUTTON_POSITIVE)
                        ? RATE_PRESSED_RATE : RATE_PRESSED_NEVER;
                account.save(prefs);
                if (rate.pressed == RATE_PRESSED_RATE) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                }
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_rate, listener)
                .setNeutralButton(R.string.rate_dialog_later, null)
                .setNegativeButton(R.string.rate_dialog_never, listener)
                .show();
    }

    /** The periodic purchase check. */
    public static PendingIntent getUpdatePendingIntent(Context context) {
        return PurchaseUpdatesGoogleService.getServicePendingIntent(context);
    }

    /** Key of the about entry that SettingsActivity removes for this purchase provider. */
    public static String getCurrentAboutKey() {
        return "about_purchase";
    }

    /** The version name with the account's tier, for the settings' version entry. */
    public static String describeAccount(Context context, UserAccount account) {
        return context.getString(account.isSubscribed() ? R.string.account_subscribed
                : R.string.account_free, AppInfo.getVersionName(context));
    }
}
