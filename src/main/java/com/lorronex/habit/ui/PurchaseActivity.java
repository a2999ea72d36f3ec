/*
 * Base screen for buying subscription tiers: subclasses supply the billing fragment and the
 * failure text, and this class wires the layout and passes clicks on to the fragment. On first
 * creation the fragment is added without a view under the tag "account_info", and after recreation
 * it is found again by that tag. The fragment reports account state back through onAccountReady,
 * which switches between the progress and content containers and updates the buy buttons. Purchase
 * result intents go to the fragment first in onActivityResult. The paused flag, set in onPause and
 * cleared in onResume, makes account updates that arrive while paused be ignored.
 */
package com.lorronex.habit.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.ui.fragment.AccountLoaderFragment;
import com.lorronex.habit.ui.fragment.BaseBillingFragment;
import com.lorronex.habit.util.UiUtils;

abstract class PurchaseActivity extends AnalyticsActivity implements View.OnClickListener, AccountLoaderFragment.AccountCallback {

    private static final String TAG = PurchaseActivity.class.getSimpleName();

    /**
     * Last account accepted by onAccountReady, and null until the first non-null value arrives
     * while resumed. updateButtons dereferences it, so it must only run after this is set.
     */
    private UserAccount account;
    private BaseBillingFragment accountFragment;
    private boolean paused;

    private View progressContainer;
    private View contentContainer;

    private TextView failureMessage;
    private TextView successMessage;

    private View buyProYearly;
    private View buyProMonthly;
    private View buyPremier;

    private TextView proDetailsHeader;
    private View proDetailsContainer;

    private TextView premierDetailsHeader;
    private View premierDetailsContainer;

    /**
     * Passes the same id to UiUtils.setVisibleIfIdMatches for both containers; showProgress and
     * showContent call it with one container's own id.
     */
    private void showContainer(int id) {
        UiUtils.setVisibleIfIdMatches(id, progressContainer);
        UiUtils.setVisibleIfIdMatches(id, contentContainer);
    }

    /**
     * Resets all three buy buttons to enabled first, so an earlier disable does not stick when the
     * account changes. A status of 400 shows the failure message, which is clickable and retries
     * through resetPurchases, and hides success. Otherwise the failure text is hidden, and a
     * subscribed account shows success and disables every buy button. An unsubscribed account
     * leaves the success message's visibility as it was.
     */
    private void updateButtons() {
        buyProMonthly.setEnabled(true);
        buyProYearly.setEnabled(true);
        buyPremier.setEnabled(true);

        if (account.status == 400) {
            failureMessage.setVisibility(View.VISIBLE);
            successMessage.setVisibility(View.GONE);
        } else {
            failureMessage.setVisibility(View.GONE);
            if (account.isSubscribed()) {
                successMessage.setVisibility(View.VISIBLE);

                buyProMonthly.setEnabled(false);
                buyProYearly.setEnabled(false);
                buyPremier.setEnabled(false);
            }
        }
    }

    private void showProgress() {
        showContainer(progressContainer.getId());
    }

    private void showContent() {
        showContainer(contentContainer.getId());
    }

    /**
     * Drops null values, anything delivered while paused, and values equal to the current account.
     * A value replaces the current one only if its updateTime is not older: with a current
     * updateTime of 100, an incoming 90 is dropped and an incoming 100 replaces it. While the new
     * account reports an update in progress the progress container stays up; otherwise the buttons
     * are refreshed and the content is shown.
     */
    @Override
    public void onAccountReady(UserAccount value) {
        Log.d(TAG, String.format("onUserAccountAvailable(%s)", value));

        if (paused || (value == null)) {
            return;
        }

        if ((account != null) && account.equals(value)) {
            return;
        }

        if ((account == null) || (account.updateTime <= value.updateTime)) {
            account = value;

            if (!account.isUpdateInProgress()) {
                updateButtons();
                showContent();
            } else {
                showProgress();
            }
        }
    }

    /**
     * Called on first creation only; after recreation the existing fragment is looked up by tag
     * instead.
     */
    protected abstract BaseBillingFragment createAccountFragment();

    /**
     * String resource id shown in the failure message, set once in onCreate.
     */
    protected abstract int getFailureMessageId();

    /**
     * The billing fragment gets the first chance to consume the result, and only results it
     * reports as unhandled reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!accountFragment.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tapping the failure message resets purchases and shows progress until the fragment reports
     * the account again. The yearly, monthly and premier buttons map to the fragment's first,
     * second and third SKU, in that order. Each details header toggles its container and flips its
     * end-side arrow drawable to match.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.message_failure:
                accountFragment.resetPurchases();
                showProgress();
                break;

            case R.id.buy_pro_yearly:
                accountFragment.purchaseFirstSku();
                break;

            case R.id.buy_pro_monthly:
                accountFragment.purchaseSecondSku();
                break;

            case R.id.buy_premier:
                accountFragment.purchaseThirdSku();
                break;

            case R.id.buy_pro_details_header:
                if (proDetailsContainer.getVisibility() == View.VISIBLE) {
                    proDetailsContainer.setVisibility(View.GONE);
                    proDetailsHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_buy_details_arrow_down, 0);
                } else {
                    proDetailsContainer.setVisibility(View.VISIBLE);
                    proDetailsHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_buy_details_arrow_up, 0);
                }
                break;

            case R.id.buy_premier_details_header:
                if (premierDetailsContainer.getVisibility() == View.VISIBLE) {
                    premierDetailsContainer.setVisibility(View.GONE);
                    premierDetailsHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_buy_details_arrow_down, 0);
                } else {
                    premierDetailsContainer.setVisibility(View.VISIBLE);
                    premierDetailsHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_buy_details_arrow_up, 0);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase);
        setTitle(R.string.buy_title);
        getSupportActionBar().setTitle(R.string.buy_title);

        // The fragment is added only when there is no saved state, because the fragment manager
        // restores the earlier one on recreation and a second copy would be added. The tag used in
        // the add must match the lookup.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            accountFragment = createAccountFragment();
            fragmentManager.beginTransaction().add(accountFragment, "account_info")
                    .commit();
        } else {
            accountFragment = (BaseBillingFragment) fragmentManager
                    .findFragmentByTag("account_info");
        }

        progressContainer = findViewById(R.id.container_progress);
        contentContainer = findViewById(R.id.container_content);

        failureMessage = (TextView) findViewById(R.id.message_failure);
        successMessage = (TextView) findViewById(R.id.message_success);

        buyProYearly = findViewById(R.id.buy_pro_yearly);
        buyProMonthly = findViewById(R.id.buy_pro_monthly);
        buyPremier = findViewById(R.id.buy_premier);

        proDetailsHeader = (TextView) findViewById(R.id.buy_pro_details_header);
        proDetailsContainer = findViewById(R.id.buy_pro_details_container);

        premierDetailsHeader = (TextView) findViewById(R.id.buy_premier_details_header);
        premierDetailsContainer = findViewById(R.id.buy_premier_details_container);

        // The failure text comes from the subclass, and tapping it runs the reset branch in
        // onClick.
        failureMessage.setText(getFailureMessageId());
        failureMessage.setOnClickListener(this);

        buyProYearly.setOnClickListener(this);
        buyProMonthly.setOnClickListener(this);
        buyPremier.setOnClickListener(this);

        proDetailsHeader.setOnClickListener(this);
        premierDetailsHeader.setOnClickListener(this);
    }

    /**
     * The home (up) item navigates to this activity's declared parent within the same task; all
     * other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
    }
}
