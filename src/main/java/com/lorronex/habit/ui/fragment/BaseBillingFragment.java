/*
 * Abstract base for billing screens: subclasses supply three purchase actions and an
 * activity-result hook, while resetPurchases clears the inherited account.
 */
package com.lorronex.habit.ui.fragment;

import android.content.Intent;
import android.preference.PreferenceManager;

public abstract class BaseBillingFragment extends AccountLoaderFragment {


    public abstract void purchaseFirstSku();

    public abstract void purchaseSecondSku();

    public abstract void purchaseThirdSku();

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public void resetPurchases() {
        // Skipped when detached, since getActivity would supply no preferences.
        if (isAdded()) {
            account.clear();
            account.save(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        }
    }

}
