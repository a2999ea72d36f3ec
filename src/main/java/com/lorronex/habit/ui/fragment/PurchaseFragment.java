/*
 * Drives in-app billing for the inherited account and mirrors each billing outcome into it. When
 * the account changes and is not subscribed, the first call creates and starts a BillingHelper,
 * and later calls query inventory only while an update is in progress. The setup, inventory and
 * purchase callbacks each set account.status to 200 or 400, record entitlements or subscriptions
 * per SKU, and save the account to default preferences. The three purchase methods map to fixed
 * SKUs, and the host activity must pass its results through handleActivityResult for purchase
 * flows to complete.
 */
package com.lorronex.habit.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.mobileapptracker.MobileAppTracker;
import com.lorronex.habit.billing.util.BillingHelper;
import com.lorronex.habit.billing.util.BillingResult;
import com.lorronex.habit.billing.util.Inventory;
import com.lorronex.habit.billing.util.Purchase;
import com.lorronex.habit.purchase.GooglePurchaseProvider;

public class PurchaseFragment extends BaseBillingFragment implements
        BillingHelper.PurchaseFinishedListener,
        BillingHelper.SetupListener,
        BillingHelper.InventoryListener {

    private static final String TAG = PurchaseFragment.class.getSimpleName();

    private BillingHelper billingHelper;

    /**
     * Premium SKUs go through the subscription flow and pro SKUs through the one-time flow; a SKU
     * in neither group starts nothing. An IllegalStateException from the helper is recorded as
     * status 400 instead of propagating.
     */
    private void startPurchase(String sku) {
        if (isAdded()) {
            try {
                if (GooglePurchaseProvider.isPremiumSku(sku)) {
                    billingHelper.launchSubscriptionPurchaseFlow(getActivity(), sku, 10001, this);
                } else if (GooglePurchaseProvider.isProSku(sku)) {
                    billingHelper.launchPurchaseFlow(getActivity(), sku, 10001, this);
                }
            } catch (IllegalStateException ex) {
                account.status = 400;
                account.save(PreferenceManager.getDefaultSharedPreferences(getActivity()));
            }
        }
    }

    @Override
    protected void onAccountChanged() {
        if (!isAdded()) return;
        if (!account.isSubscribed()) {
            // The helper is created once and kept across configuration changes because onCreate
            // retains this instance; it is disposed only in onDestroy.
            if (billingHelper == null) {
                FragmentActivity activity = getActivity();
                billingHelper = new BillingHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
                billingHelper.enableDebugLogging(true);
                billingHelper.startSetup(this);
            } else if (account.isUpdateInProgress()) {
                Log.v(TAG, "Setup successful. Querying inventory.");
                billingHelper.queryInventoryAsync(this);
            }
        }
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        Log.v(TAG, "onIabSetupFinished received: " + result);

        // Results arriving after the fragment is detached are dropped, since saving needs the
        // activity.
        if (isAdded()) {
            boolean isSuccess = result.isSuccess();
            if (!isSuccess) {
                account.status = 400;
            } else {
                account.status = 200;
            }
            account.save(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        }
    }

    @Override
    public void onInventoryQueried(BillingResult result, Inventory inventory) {
        Log.v(TAG, "onQueryInventoryFinished received: " + result + ", " + inventory);

        if (isAdded()) {
            boolean isFailure = result.isFailure();
            if (!isFailure) {
                account.status = 200;

                // Stops at the first owned pro SKU, so at most one pro purchase is applied per
                // query, while the premium loop below applies every owned subscription SKU.
                for (String sku : GooglePurchaseProvider.getProSkus()) {
                    if (inventory.hasPurchase(sku)) {
                        Purchase purchase = inventory.getPurchase(sku);
                        Log.d(TAG, purchase.toString());
                        if (purchase.purchaseState == 0) {  // 0 - purchased
                            account.setSkuEntitled(purchase.sku, purchase.token);
                        } else {
                            account.revokeSku(purchase.sku);
                        }
                        break;
                    }
                }

                for (String sku : GooglePurchaseProvider.getPremiumSkus()) {
                    if (inventory.hasPurchase(sku)) {
                        Purchase purchase = inventory.getPurchase(sku);
                        Log.d(TAG, purchase.toString());
                        if (purchase.purchaseState == 0) {  // 0 - purchased
                            account.setSkuSubscribed(purchase.sku, purchase.token, purchase.purchaseTime);
                        } else {
                            account.revokeSku(purchase.sku);
                        }
                    }
                }

            } else {
                account.status = 400;
            }
            // Saved on both branches, so even a failed query persists the 400 status.
            account.save(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        }
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase info) {
        Log.v(TAG, "onIabPurchaseFinished received: " + result + ", " + info);

        if (isAdded()) {
            boolean isFailure = result.isFailure();
            if (isFailure) {
                account.status = 400;
            } else {
                account.status = 200;

                // A SKU classified as neither pro nor premium changes nothing but the status
                // before tracking and saving.
                String sku = info.sku;
                if (GooglePurchaseProvider.isProSku(sku)) {
                    if (info.purchaseState == 0) {  // 0 - purchased
                        account.setSkuEntitled(info.sku, info.token);
                    } else {
                        account.revokeSku(info.sku);
                    }
                } else if (GooglePurchaseProvider.isPremiumSku(sku)) {
                    if (info.purchaseState == 0) {  // 0 - purchased
                        account.setSkuSubscribed(info.sku, info.token, info.purchaseTime);
                    } else {
                        account.revokeSku(info.sku);
                    }
                }

                // The purchase is reported to MobileAppTracker with zero revenue, along with the
                // raw purchase JSON and its signature.
                MobileAppTracker.getInstance().measureAction("purchase", 0.0, null, null, info.originalJson, info.signature);
            }
            account.save(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whether the helper consumed this result; the caller should fall back to its own
        // handling when false.
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void purchaseFirstSku() {
        startPurchase(GooglePurchaseProvider.getYearlySku());
    }

    @Override
    public void purchaseSecondSku() {
        startPurchase(GooglePurchaseProvider.getMonthlySku());
    }

    @Override
    public void purchaseThirdSku() {
        startPurchase(GooglePurchaseProvider.getProAltSku());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps billingHelper and its pending flows alive across activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.dispose();
        }
    }
}
