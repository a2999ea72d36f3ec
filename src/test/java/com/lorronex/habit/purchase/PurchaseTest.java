package com.lorronex.habit.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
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
import com.lorronex.habit.billing.util.BillingResult;
import com.lorronex.habit.billing.util.Purchase;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 14 and the free tier of job 2: the buy screen, the purchase check, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static final String OWNED = "{\"productId\":\"subscription_yearly\",\"purchaseToken\":\"t\",\"purchaseState\":0}";

    /** Play answering paid (test code only): the yearly subscription is owned. */
    static class PaidBillingService extends UnpaidBillingService {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
            if ("subs".equals(type)) {
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(OWNED);
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("");
            }
            return owned;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static void registerPlay(IInAppBillingService.Stub play) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), play);
    }

    private Screen mainScreen(int habits) {
        for (int i = 0; i < habits; i++) {
            Habit habit = new Habit();
            habit.displayName = "Habit " + i;
            habit.save(cr);
        }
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
        Menu menu = new PopupMenu(screen.activity, null).getMenu();
        screen.activity.onCreateOptionsMenu(menu);
        screen.activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_purchase).isVisible();
    }

    private static boolean dialogShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void unpaidBuyButtonsFailAndTheFailureTapRetries() throws Exception {
        StartApp.standIns();
        Screen screen = mainScreen(1);
        assertTrue(purchaseItemShown(screen));
        screen.menu("menu_purchase");
        assertTrue(screen.activity instanceof PurchaseGoogleActivity);
        assertEquals(200, account().status);
        for (String buy : new String[] {"buy_pro_yearly", "buy_pro_monthly", "buy_premier"}) {
            screen.tap(buy);
            assertTrue(buy, shown(screen, R.id.message_failure));
            assertEquals(400, account().status);
            assertFalse(account().isSubscribed());
            screen.tap("message_failure");
            assertFalse(shown(screen, R.id.message_failure));
            assertTrue(shown(screen, R.id.container_content));
            assertEquals(200, account().status);
        }
        assertFalse(shown(screen, R.id.message_success));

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
        screen.menu("menu_habit_add");
        assertTrue(screen.activity instanceof HomeActivity);
        screen.dialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.activity instanceof PurchaseGoogleActivity);
        assertFalse(account().isSubscribed());

        // The periodic check, fired by the alarm the account's save armed, re-arms itself.
        assertTrue(Screen.alarms().contains("PurchaseUpdatesGoogleService"));
        screen.alarm(1);
        for (int i = 0; i < 50 && Screen.alarms().isEmpty(); i++) screen.idle();
        assertTrue(Screen.alarms().contains("PurchaseUpdatesGoogleService"));
        assertTrue(account().isSubscribed());
        assertTrue(shown(screen, R.id.message_success));
        assertFalse(screen.activity.findViewById(R.id.buy_pro_yearly).isEnabled());

        screen.back();
        assertFalse(purchaseItemShown(screen));
        screen.menu("menu_habit_add");
        assertTrue(screen.activity instanceof HabitAddActivity);
    }

    @Test
    public void ratePromptAfterTenVisitsOverThreeDaysUntilNever() throws Exception {
        StartApp.standIns();
        Screen screen = mainScreen(1);
        UserAccount account = account();
        account.rateState.trying = 20;
        account.rateState.time = System.currentTimeMillis();
        account.save(prefs);
        screen.menu("menu_purchase").back(); // enough visits, too soon
        assertFalse(dialogShown());

        account = account();
        account.rateState.trying = 8;
        account.rateState.time = System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L;
        account.save(prefs);
        screen.menu("menu_purchase").back(); // the 9th visit
        assertFalse(dialogShown());
        screen.menu("menu_purchase").back(); // the 10th
        assertTrue(screen.texts().contains("Enjoying the app?"));
        screen.dialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, account().rateState.displayed);

        screen.menu("menu_purchase").back();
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
        System.err.println("T0 " + System.currentTimeMillis());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.err.println("T1 " + System.currentTimeMillis());
        final List<BillingResult> results = new ArrayList<>();
        final List<Purchase> purchases = new ArrayList<>();
        BillingHelper billing = new BillingHelper(activity, "key");
        billing.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                results.add(result);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.get(0).isSuccess());
        billing.launchSubscriptionPurchaseFlow(activity, "subscription_yearly", 10001,
                new BillingHelper.PurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(BillingResult result, Purchase info) {
                        results.add(result);
                        purchases.add(info);
                    }
                });
        System.err.println("T2 " + System.currentTimeMillis());
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", OWNED).putExtra("INAPP_DATA_SIGNATURE", "");
        assertFalse(billing.handleActivityResult(10002, Activity.RESULT_OK, data));
        assertEquals(1, results.size());
        assertTrue(billing.handleActivityResult(10001, Activity.RESULT_OK, data));
        assertTrue(results.get(1).isSuccess());
        assertEquals("subscription_yearly", purchases.get(0).sku);

        // Without Play the setup fails: status 400, the failure message; buying and retrying fail again.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        System.err.println("T3 " + System.currentTimeMillis());
        Screen screen = mainScreen(1).menu("menu_purchase");
        System.err.println("T4 " + System.currentTimeMillis());
        assertEquals(400, account().status);
        assertTrue(shown(screen, R.id.message_failure));
        screen.tap("buy_pro_yearly");
        assertEquals(400, account().status);
        screen.tap("message_failure");
        assertEquals(400, account().status);
        assertTrue(shown(screen, R.id.message_failure));
    }
}
