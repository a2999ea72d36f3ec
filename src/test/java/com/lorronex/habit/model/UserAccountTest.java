package com.lorronex.habit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private UserAccount load() {
        return UserAccount.fromPreferences(prefs, 1);
    }

    @Test
    public void freshAccountStartsAtEulaAndUpdatesUntilBillingAnswers() {
        UserAccount account = load();
        assertEquals("eula", account.launchState.pendingStep(context));
        assertTrue(account.isUpdateInProgress());
        for (int status : new int[]{200, 400}) {
            account.status = status;
            account.save(prefs);
            assertFalse(load().isUpdateInProgress());
        }
    }

    @Test
    public void skuStateAndBackupJsonRoundTrip() throws Exception {
        UserAccount account = load();
        account.launchState.acceptEula();
        account.status = 200;
        account.setSkuSubscribed("monthly", "token", 5);
        account.save(prefs);
        account = load();
        assertTrue(account.isSubscribed());
        JSONObject json = new JSONObject(account.asJson().toString());
        account.revokeSku("yearly");
        assertTrue(account.isSubscribed());
        account.revokeSku("monthly");
        assertFalse(account.isSubscribed());
        account.status = 0;
        account.save(prefs);
        assertFalse(load().isSubscribed());

        // Restoring the backup brings the purchase back and leaves the launch steps as they are.
        new UserAccount(json).save(prefs);
        UserAccount restored = load();
        assertTrue(restored.isSubscribed());
        assertFalse(restored.isUpdateInProgress());
        assertEquals("wizard", restored.launchState.pendingStep(context));
    }
}
