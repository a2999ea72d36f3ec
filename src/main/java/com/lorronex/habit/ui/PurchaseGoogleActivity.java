/*
 * Specializes PurchaseActivity by supplying a PurchaseFragment as its billing fragment and the
 * string resource for its failure message.
 */
package com.lorronex.habit.ui;

import com.lorronex.habit.R;
import com.lorronex.habit.ui.fragment.BaseBillingFragment;
import com.lorronex.habit.ui.fragment.PurchaseFragment;

public class PurchaseGoogleActivity extends PurchaseActivity {
	
	@Override
	protected BaseBillingFragment createAccountFragment() {
		return new PurchaseFragment();
	}
	
	@Override
	protected int getFailureMessageId() {
		return R.string.buy_unknown_issue_google;
	}
}
