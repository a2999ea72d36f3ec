/*
 * Runs the purchase screen, the billing helper and the rate prompt through the app's Screen driver
 * under Robolectric. The in-app billing component is bound either to an unpaid service or to
 * PaidBillingService, which adds one owned yearly subscription. mainScreen saves habits first and
 * then taps through the EULA, wizard and upgrade prompts to the home screen. After each step the
 * test reloads the account from the default preferences to check status, subscription and rate
 * state: failed billing leaves 400, and a retry brings back 200.
 */
package com.lorronex.habit.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.lorronex.habit.R;
import com.lorronex.habit.Screen;
import com.lorronex.habit.StartApp;
import com.lorronex.habit.billing.util.BillingHelper;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.ui.HabitAddActivity;
import com.lorronex.habit.ui.HomeActivity;
import com.lorronex.habit.ui.PurchaseGoogleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 14 and the free tier of job 2: the buy screen, the purchase check, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The purchase data for the yearly SKU. The paid service reports it as owned, and
     * billingFaults returns it as the flow's result.
     */
    private static final String OWNED = "{\"productId\":\"subscription_yearly\",\"purchaseToken\":\"t\",\"purchaseState\":0}";

    /** Play answering paid (test code only): the yearly subscription is owned. */
    static class PaidBillingService extends UnpaidBillingService {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // Starts from the unpaid answer and appends an entry only for subscription queries.
            // The signature list gets an entry too, so the two lists stay the same length and pair
            // by index.
            Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
            if ("subs".equals(type)) {
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(OWNED);
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("");
            }
            return owned;
        }
    }

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static void registerPlay(IInAppBillingService.Stub play) {
        // Robolectric answers a bindService for that component with the given stub.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), play);
    }

    private Screen mainScreen(int habits) {
        for (int i = 0; i < habits; i++) {
            Habit habit = new Habit();
            habit.displayName = "Habit " + i;
            habit.save(RuntimeEnvironment.getApplication().getContentResolver());
        }
        // Habits are saved before launch, so the home screen opens with them already listed.
        return Screen.launch(HomeActivity.class).tap("eula_accept").tap("wizard_pager_skip").tap("upgrade_accept");
    }

    private UserAccount account() {
        return UserAccount.fromPreferences(prefs, 0);
    }

    private static boolean shown(Screen screen, int id) {
        return screen.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the options menu, as the system prepares it, shows the purchase item. */
    private static boolean purchaseItemShown(Screen screen) {
        // The PopupMenu only supplies an empty Menu. Calling prepare after create means visibility
        // set in onPrepareOptionsMenu decides the result.
        Menu menu = new PopupMenu(screen.activity, null).getMenu();
        screen.activity.onCreateOptionsMenu(menu);
        screen.activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_purchase).isVisible();
    }

    @Test
    public void unpaidBuyButtonsFailAndTheFailureTapRetries() throws Exception {
        StartApp.standIns();
        Screen screen = mainScreen(1);
        assertTrue(purchaseItemShown(screen));
        screen.menu("menu_purchase");
        // Opening the purchase screen with the unpaid service leaves status 200.
        assertEquals(200, account().status);
        // Each buy button fails: the failure message shows, status 400, no subscription. Tapping
        // the message retries: content returns and status goes back to 200.
        for (String buy : new String[] {"buy_pro_yearly", "buy_pro_monthly", "buy_premier"}) {
            screen.tap(buy);
            assertTrue(buy, shown(screen, R.id.message_failure));
            assertEquals(400, account().status);
            assertFalse(account().isSubscribed());
            screen.tap("message_failure");
            assertTrue(shown(screen, R.id.container_content) && !shown(screen, R.id.message_failure));
            assertEquals(200, account().status);
        }
        assertFalse(shown(screen, R.id.message_success));

        // Each details header toggles its container, open on the first tap and closed on the
        // second.
        screen.tap("buy_pro_details_header");
        assertTrue(shown(screen, R.id.buy_pro_details_container));
        screen.tap("buy_pro_details_header");
        assertFalse(shown(screen, R.id.buy_pro_details_container));
        screen.tap("buy_premier_details_header");
        assertTrue(shown(screen, R.id.buy_premier_details_container));
    }

    @Test
    public void freeTierLimitOffersPurchaseAndThePaidCheckAllowsTheFourthHabit() throws Exception {
        registerPlay(new PaidBillingService());
        Screen screen = mainScreen(3);
        // Three habits is the free limit here, so adding a fourth offers the purchase dialog. Its
        // positive button opens PurchaseGoogleActivity.
        screen.menu("menu_habit_add").dialog(AlertDialog.BUTTON_POSITIVE); // the limit's purchase dialog
        assertTrue(screen.activity instanceof PurchaseGoogleActivity);
        assertFalse(account().isSubscribed());

        // The periodic check, fired by the alarm the account's save armed, re-arms itself.
        assertTrue(Screen.alarms().contains("PurchaseUpdatesGoogleService"));
        // Firing the alarm runs the check. The loop idles while no alarm is scheduled, at most 50
        // times, until the check re-arms.
        screen.alarm(1);
        for (int i = 0; i < 50 && Screen.alarms().isEmpty(); i++) screen.idle();
        assertTrue(Screen.alarms().contains("PurchaseUpdatesGoogleService"));
        // The owned yearly SKU marks the account subscribed, shows success and disables the yearly
        // button.
        assertTrue(account().isSubscribed());
        assertTrue(shown(screen, R.id.message_success));
        assertFalse(screen.activity.findViewById(R.id.buy_pro_yearly).isEnabled());

        screen.back();
        // Once subscribed, the purchase menu item hides and adding a habit opens HabitAddActivity.
        assertFalse(purchaseItemShown(screen));
        screen.menu("menu_habit_add");
        assertTrue(screen.activity instanceof HabitAddActivity);
    }

    /** Sets the rate prompt's count of home visits and when counting started. */
    private void rateState(int trying, long age) {
        UserAccount account = account();
        account.rateState.trying = trying;
        // time is now minus age, so age is how long ago counting began.
        account.rateState.time = System.currentTimeMillis() - age;
        account.save(prefs);
    }

    @Test
    public void ratePromptAfterTenVisitsOverThreeDaysUntilNever() throws Exception {
        StartApp.standIns();
        Screen screen = mainScreen(1);
        // Twenty visits but counting began just now, so the prompt stays hidden.
        rateState(20, 0);
        screen.menu("menu_purchase").back(); // enough visits, too soon
        assertFalse(screen.texts().contains("Enjoying the app?"));
        // Eight visits that began four days ago: the 9th visit still shows nothing, and the 10th
        // shows the prompt.
        rateState(8, 4 * 24 * 60 * 60 * 1000L);
        screen.menu("menu_purchase").back(); // the 9th visit
        assertFalse(screen.texts().contains("Enjoying the app?"));
        screen.menu("menu_purchase").back(); // the 10th
        assertTrue(screen.texts().contains("Enjoying the app?"));
        // The negative button means never. After it, a visit leaves displayed at 1 and trying at
        // 0.
        screen.dialog(AlertDialog.BUTTON_NEGATIVE);
        screen.menu("menu_purchase").back(); // never again: not even counted
        assertEquals(1, account().rateState.displayed);
        assertEquals(0, account().rateState.trying);
    }

    @Test
    public void billingFaults() throws Exception {
        // Only the pending flow's request code is claimed; other results go on to the activity.
        registerPlay(new UnpaidBillingService() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle buy = new Bundle();
                buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                        new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
                return buy;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> results = new ArrayList<>();
        BillingHelper billing = new BillingHelper(activity, "key");
        // Setup reports through results. Idling the main looper lets the service connection
        // complete before the flow starts.
        billing.startSetup(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        billing.launchSubscriptionPurchaseFlow(activity, "subscription_yearly", 10001, (result, info) -> results.add(info.sku));
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", OWNED).putExtra("INAPP_DATA_SIGNATURE", "");
        // A result with another request code is not claimed and returns false. The flow's own code
        // 10001 returns true and its listener adds the SKU.
        assertFalse(billing.handleActivityResult(10002, Activity.RESULT_OK, data));
        assertTrue(billing.handleActivityResult(10001, Activity.RESULT_OK, data));
        assertEquals("[BillingResult: Setup (response: 0), subscription_yearly]", results.toString());

        // Without Play the setup fails: status 400, the failure message; buying and retrying fail again.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        Screen screen = mainScreen(1).menu("menu_purchase");
        assertEquals(400, account().status);
        assertTrue(shown(screen, R.id.message_failure));
        screen.tap("buy_pro_yearly");
        assertEquals(400, account().status);
        screen.tap("message_failure");
        assertEquals(400, account().status);
        assertTrue(shown(screen, R.id.message_failure));
    }
}
