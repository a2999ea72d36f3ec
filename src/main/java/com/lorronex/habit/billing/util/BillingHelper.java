/*
 * Wraps the in-app billing service's binder calls behind callbacks. startSetup binds the service
 * and, once it connects, stores the binder interface and whether subscriptions are supported.
 * queryInventoryAsync and the purchase launchers read that shared service field: without it,
 * queries report billing unavailable and launches throw. A purchase stores its request code and
 * listener, and the calling activity must pass its activity result to handleActivityResult, which
 * clears the listener and reports the outcome once. dispose unbinds the service and drops the
 * service and any pending listener.
 */
package com.lorronex.habit.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3). Bind with startSetup, then query the
 * inventory or launch a purchase; all listeners are called on the main thread.
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryQueried(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    /**
     * Response codes of the billing service; 0 is the only success value, which is what
     * BillingResult.isSuccess checks.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final String TAG = BillingHelper.class.getSimpleName();
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private final Context context;
    /**
     * Posts results from the query thread back to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Set when the service connects and cleared on disconnect or dispose; the connection callback
     * writes it and the query thread reads it.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * True only when the subs check returned OK during setup; queryInventoryAsync skips
     * subscriptions otherwise.
     */
    private boolean subscriptionsSupported;
    /**
     * Request code and listener of the purchase in flight; handleActivityResult matches on both
     * and clears the listener.
     */
    private int requestCode;
    private PurchaseFinishedListener purchaseListener;

    /**
     * The public key would verify purchase signatures; the stand-in service signs nothing, so it
     * is not used.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        // Only the application context is kept; it is used for binding, unbinding and the package
        // name.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * The listener is called from onServiceConnected after the isBillingSupported checks, or right
     * away if bindService refuses; if the bind succeeds but the service never connects, it is not
     * called.
     */
    public void startSetup(final SetupListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    String packageName = context.getPackageName();
                    // API version 3 is requested; the in-app check decides the setup result, while
                    // the subs check only sets subscriptionsSupported.
                    response = service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    subscriptionsSupported = service.isBillingSupported(3, packageName,
                            ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    // A failure of either call makes setup an error; if the first call fails,
                    // subscriptionsSupported keeps its earlier value.
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                listener.onSetupFinished(new BillingResult(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Without the binder, queries report billing unavailable and launches throw until
                // the service connects again.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the Play Store app.
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // bindService returned false, so no connection exists; clearing it keeps dispose from
            // unbinding a connection that was never bound.
            connection = null;
            listener.onSetupFinished(new BillingResult(
                    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    /**
     * Reads the owned in-app items and subscriptions on a background thread; without a connected
     * service it answers billing unavailable.
     */
    public void queryInventoryAsync(final InventoryListener listener) {
        // Each query gets a new thread because the binder calls block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    // Subscriptions are read only after a successful in-app read, and only if
                    // setup found them supported; their response then becomes the result, and both
                    // lists go into the same Inventory.
                    if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                    }
                } catch (RemoteException | JSONException e) {
                    // The inventory may still hold items read before the failure; it is passed to
                    // the listener either way.
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                final BillingResult result = new BillingResult(response, "Inventory");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryQueried(result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Pairs the bundle's data and signature lists by index, adds each purchase to the inventory
     * and returns the bundle's RESPONSE_CODE.
     */
    private int queryPurchases(Inventory inventory, String type)
            throws RemoteException, JSONException {
        if (service == null) { // setup did not connect
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }
        Bundle owned = service.getPurchases(3, context.getPackageName(), type, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < data.size(); i++) {
                // Malformed purchase JSON throws here, which ends the loop and turns the whole
                // query into an error.
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
        }
        return response;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener) {
        // Both launchers share launchFlow and differ only in item type.
        launchFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener) {
        launchFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Throws IllegalStateException when setup has not connected the service.
     */
    private void launchFlow(Activity activity, String sku, String type, int requestCode,
            PurchaseFinishedListener listener) {
        if (service == null) {
            throw new IllegalStateException("Billing service is not set up.");
        }
        int response;
        try {
            // The last argument is the developer payload, here empty.
            Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, type, "");
            response = buy.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // Request code and listener are stored only after an OK buy intent, so a failure
                // is reported straight to the listener and leaves any earlier pending purchase in
                // place.
                this.requestCode = requestCode;
                purchaseListener = listener;
                // The purchase screen's result arrives in the activity's onActivityResult, which
                // must forward it to handleActivityResult.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        logDebug("Unable to buy " + sku + ": " + response);
        // Failure is reported at once with a null purchase; for example, a RESPONSE_CODE of 3
        // gives a failure result with response 3.
        listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
    }

    /**
     * Completes a purchase flow. Returns false for results of any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns without changing state, so the caller can route the result elsewhere.
        if (purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the callback so the same result is not delivered twice.
        purchaseListener = null;
        // A null intent counts as an error; a missing RESPONSE_CODE extra counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // For example, RESULT_CANCELED with no RESPONSE_CODE extra starts at 0 and becomes 1, user
        // canceled.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException e) {
                // Unparsable purchase data gives an error result with a null purchase.
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
        }
        logDebug("Purchase result: " + response);
        listener.onPurchaseFinished(new BillingResult(response, "Purchase"), purchase);
        return true;
    }

    public void dispose() {
        // A second call finds connection null and only clears the fields again; after dispose,
        // launches throw and queries answer billing unavailable.
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        purchaseListener = null;
    }
}
