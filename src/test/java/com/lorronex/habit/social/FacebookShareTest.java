package com.lorronex.habit.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebView;

import com.lorronex.habit.R;
import com.lorronex.habit.Screen;
import com.lorronex.habit.StartApp;
import com.lorronex.habit.app.App;
import com.lorronex.habit.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.UnknownHostException;

/**
 * Job 15: Facebook in settings, through the real SDK as far as it goes here. Facebook can't be reached, so
 * each request the SDK makes fails, and that failure reaches the app's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Screen screen;

    @Before
    public void openSettings() throws Exception {
        StartApp.standIns();
        screen = Screen.launch(HomeActivity.class).tap("eula_accept").tap("wizard_pager_skip").tap("upgrade_accept")
                .menu("menu_about");
    }

    // Idles until a toast shows (the SDK answers on its own threads), and returns its text.
    private String awaitToast() {
        for (long end = System.currentTimeMillis() + 10000; ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end; ) {
            screen.idle();
        }
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /**
     * The SDK's login page opens for the app and its permissions; its answer opens the session. The profile
     * request, a new habit's share and the disconnect then fail at the SDK: errors, and the session stays.
     */
    @Test
    public void connectShareAndDisconnectReachTheSdk() throws Exception {
        screen.pref("share_connect_facebook");
        assertEquals("com.facebook.LoginActivity", screen.activity.getClass().getName());
        WebView page = screen.webView();
        assertTrue(page.getUrl(), page.getUrl().contains("/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID")
                && page.getUrl().contains("scope=publish_actions"));
        page.getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token=TOKEN&expires_in=5183999");
        assertEquals(app.getString(R.string.error), awaitToast());
        assertTrue(screen.texts(), screen.texts().contains(app.getString(R.string.settings_share_connected)));
        assertTrue(((App) app).getFacebook().isValid());

        ShadowLog.clear();
        screen.back().type("habit_add_name", "Walk the dog").tap("habit_add_save");
        boolean shared = false;
        for (long end = System.currentTimeMillis() + 10000; !shared && System.currentTimeMillis() < end; screen.idle()) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                shared |= item.type == android.util.Log.ERROR && item.throwable instanceof UnknownHostException;
            }
        }
        assertTrue("the share's request failed", shared);

        screen.menu("menu_about").pref("share_connect_facebook");
        assertEquals(app.getString(R.string.error), awaitToast());
        assertTrue(((App) app).getFacebook().isValid());
    }

    /** A login page that can't load, or that the user leaves, ends the connect with an error. */
    @Test
    public void failedOrLeftLoginPage() throws Exception {
        screen.pref("share_connect_facebook").webError();
        assertEquals(app.getString(R.string.error), awaitToast());
        assertTrue(screen.texts(), screen.texts().contains("Facebook\nNot connected"));

        screen.pref("share_connect_facebook").back();
        assertEquals(app.getString(R.string.error), awaitToast());
        assertTrue(screen.texts(), screen.texts().contains("Facebook\nNot connected"));
        assertFalse(((App) app).getFacebook().isValid());
    }
}
