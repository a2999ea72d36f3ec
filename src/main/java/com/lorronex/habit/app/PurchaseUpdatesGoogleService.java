/*
 * Refreshes the user's purchase state from Google Play billing and schedules the next refresh.
 * onCreate builds the billing helper and loads the stored UserAccount on a worker thread. Once the
 * account is loaded, billing setup starts; its result is written to the account's status and
 * saved, and a successful status leads to an inventory query. The inventory result updates
 * entitlements and is saved, then the next update alarm is set and the service stops itself.
 * Handlers created on the main thread bring each worker-thread step back to it, so the callbacks
 * run one after another.
 */
package com.lorronex.habit.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorronex.habit.billing.util.BillingHelper;
import com.lorronex.habit.billing.util.BillingResult;
import com.lorronex.habit.billing.util.Inventory;
import com.lorronex.habit.billing.util.Purchase;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.purchase.GooglePurchaseProvider;
import com.lorronex.habit.purchase.PurchaseHelper;
import com.lorronex.habit.util.AppInfo;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;

public class PurchaseUpdatesGoogleService extends Service implements BillingHelper.SetupListener,
        BillingHelper.InventoryListener {
    private BillingHelper billingHelper;
    private UserAccount userAccount;

    /**
     * Gets a pending intent for the service that handles purchase updates.
     *
     * @param context The context.
     *
     * @return A pending intent for the service.
     */
    public static PendingIntent getServicePendingIntent(Context context) {
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
        // service.
        return PendingIntent.getService(context, 0,
                new Intent(context, PurchaseUpdatesGoogleService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Loads the persisted user account from the application preferences.
     *
     * Calls {@link #onAccountLoaded} after an account has been loaded.
     */
    private void loadAccount() {
        // The Handler is created on the calling thread, the main thread via onCreate, so
        // onAccountLoaded runs there and not on the worker.
        final Handler handler = new Handler();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final int appVersion = AppInfo.getVersionCode(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final UserAccount account = UserAccount.fromPreferences(prefs, appVersion);
                // With no stored account nothing is posted, and billing setup never starts.
                if (account != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAccountLoaded(account);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called when the user account is loaded from preferences.
     *
     * @param account The user account.
     */
    private void onAccountLoaded(UserAccount account) {
        userAccount = account;
        if (billingHelper != null) {
            billingHelper.startSetup(this);
        }
    }

    /**
     * Writes the account on a worker thread and only afterwards posts next to the caller's thread,
     * so the following step sees the saved state. A null account skips the write but still runs
     * next.
     */
    private void saveAccountThen(final Runnable next) {
        final Handler handler = new Handler();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (userAccount != null) {
                    userAccount.save(prefs);
                }
                handler.post(next);
            }
        }).start();
    }

    private void startInventoryQuery() {
        // Status is HTTP_OK only when billing setup succeeded; otherwise the service stops without
        // querying.
        if (userAccount == null || userAccount.status != HttpURLConnection.HTTP_OK) {
            stopSelf();
            return;
        }
        Log.v("PurchaseUpdatesGoogle", "Setup successful. Querying inventory.");
        if (billingHelper != null) {
            billingHelper.queryInventoryAsync(this);
        }
    }

    private void scheduleAlarm() {
        if (userAccount != null && userAccount.status == HttpURLConnection.HTTP_OK) {
            long alarmTime = userAccount.alarmTime;
            // An alarm time of zero or less means no further update. RTC, unlike RTC_WAKEUP, does
            // not wake the device to deliver the alarm.
            if (alarmTime > 0) {
                final PendingIntent intent = PurchaseHelper.getUpdatePendingIntent(this);
                AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
                Log.i("PurchaseUpdatesGoogle", "Alarm at " + SimpleDateFormat
                        .getDateTimeInstance().format(alarmTime));
                alarms.set(AlarmManager.RTC, alarmTime, intent);
            }
        }
        // Every call to scheduleAlarm reaches this line, ending the service after the final save.
        stopSelf();
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        Log.v("PurchaseUpdatesGoogle", "onIabSetupFinished received: " + result);

        if (userAccount != null) {
            // HTTP status codes serve as the account's status: 200 after successful setup, 400
            // otherwise.
            userAccount.status = result.isSuccess()
                    ? HttpURLConnection.HTTP_OK
                    : HttpURLConnection.HTTP_BAD_REQUEST;
        }
        saveAccountThen(new Runnable() {
            @Override
            public void run() {
                startInventoryQuery();
            }
        });
    }

    @Override
    public void onInventoryQueried(BillingResult result, Inventory inv) {
        Log.v("PurchaseUpdatesGoogle", "onQueryInventoryFinished received: " + result + ", " + inv);

        if (userAccount != null) {
            // Any result that is not a failure counts as success and resets status to HTTP_OK
            // before entitlements are applied.
            if (!result.isFailure()) {
                userAccount.status = HttpURLConnection.HTTP_OK;

                // Only the first owned pro SKU is applied
                for (String sku : GooglePurchaseProvider.getProSkus()) {
                    if (!inv.hasPurchase(sku)) {
                        continue;
                    }
                    Purchase purchase = inv.getPurchase(sku);
                    Log.d("PurchaseUpdatesGoogle", purchase.toString());
                    // State 0 entitles the SKU with its token; any other state revokes it.
                    if (purchase.purchaseState == 0) {
                        userAccount.setSkuEntitled(purchase.sku, purchase.token);
                    } else {
                        userAccount.revokeSku(purchase.sku);
                    }
                    break;
                }

                // Unlike the pro loop, this one has no break, so every owned premium SKU is
                // applied in list order.
                for (String sku : GooglePurchaseProvider.getPremiumSkus()) {
                    if (!inv.hasPurchase(sku)) {
                        continue;
                    }
                    Purchase purchase = inv.getPurchase(sku);
                    Log.d("PurchaseUpdatesGoogle", purchase.toString());
                    if (purchase.purchaseState == 0) {
                        userAccount.setSkuSubscribed(purchase.sku, purchase.token,
                                purchase.purchaseTime);
                    } else {
                        userAccount.revokeSku(purchase.sku);
                    }
                }
            } else {
                userAccount.status = HttpURLConnection.HTTP_BAD_REQUEST;
            }

            // The save and the alarm happen only for a loaded account.
            saveAccountThen(new Runnable() {
                @Override
                public void run() {
                    scheduleAlarm();
                }
            });
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("PurchaseUpdatesGoogle", "onCreate()");
        super.onCreate();

        // The helper is created before loadAccount, so it exists by the time onAccountLoaded
        // starts setup.
        billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.enableDebugLogging(true);

        loadAccount();
    }

    @Override
    public void onDestroy() {
        Log.i("PurchaseUpdatesGoogle", "onDestroy()");
        // Releases the billing connection when the service ends.
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        super.onDestroy();
    }
}
