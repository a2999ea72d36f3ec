/*
 * Drives the Twitter connect, tweet and disconnect preferences from the settings screen against
 * the TwitterStandInServer started before each test, whose statuses() lists posted tweets in
 * order. Sign-in finishes either through Screen.twitter or by handing callback URLs to the
 * TwitterActivity web view's client. stored() restores the session with fixed key and secret, so
 * it checks what was saved rather than what the screen shows. Each test opens settings after
 * passing the EULA, wizard and upgrade prompts.
 */
package com.lorronex.habit.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorronex.habit.R;
import com.lorronex.habit.Screen;
import com.lorronex.habit.StartApp;
import com.lorronex.habit.model.TwitterSession;
import com.lorronex.habit.ui.HomeActivity;
import com.lorronex.habit.ui.TwitterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import twitter4j.standin.TwitterStandInServer;

/** Job 16: Twitter in settings, against the stand-in service, and the tweet of a new habit. */
@RunWith(RobolectricTestRunner.class)
public class TwitterShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TwitterStandInServer service;
    private Screen screen;

    @Before
    public void openSettings() throws Exception {
        StartApp.standIns();
        // Started before launch, so the app's Twitter requests reach a running server.
        service = TwitterStandInServer.start();
        screen = Screen.launch(HomeActivity.class).tap("eula_accept").tap("wizard_pager_skip").tap("upgrade_accept")
                .menu("menu_about");
    }

    private String lastTweet() {
        List<String> tweets = service.statuses();
        // The most recent status. An empty list makes get(-1) throw.
        return tweets.get(tweets.size() - 1);
    }

    private boolean stored() {
        return TwitterSession.restoreSession(app, "key", "secret").isValid();
    }

    @Test
    public void connectTweetNewHabitDisconnect() throws Exception {
        // Connecting as habit_user shows the user as connected, posts the share tweet and saves a
        // valid session.
        screen.pref("share_connect_twitter").twitter("habit_user");
        assertTrue(screen.texts(), screen.texts().contains("habit_user\nConnected"));
        assertEquals("habit_user: " + app.getString(R.string.share_tweet), lastTweet());
        assertTrue(stored());

        screen.back().type("habit_add_name", "Walk the dog").tap("habit_add_save").tweets();
        assertEquals("habit_user: " + app.getString(R.string.twitter_share_good_habit, "Walk the dog"), lastTweet());

        // Tapping the connect preference again while connected disconnects, and the saved session
        // is no longer valid.
        screen.menu("menu_about").pref("share_connect_twitter");
        // Neither the name nor the picture with its label stays.
        assertTrue(screen.texts(), screen.texts().contains("Twitter\nNot connected\nTweet new habits"));
        assertFalse(stored());
    }

    /** A refused sign-in and a verifier the service rejects both leave Twitter unconnected; only the second is an error. */
    @Test
    public void deniedSignInAndBadVerifier() throws Exception {
        String token = signInPage();
        // A denial carrying the request token leaves Twitter unconnected and shows no toast.
        callback("x-oauthflow-twitter://callback?denied=" + token);
        assertTrue(screen.texts(), screen.texts().contains("Twitter\nNot connected"));
        assertEquals(0, ShadowToast.shownToastCount());

        String approved = service.approve(signInPage(), "habit_user");
        // approve returns the approved callback URL. Inserting text after oauth_verifier= alters
        // the verifier, so the exchange fails. The loop waits up to ten seconds for the error
        // toast.
        callback(approved.replace("oauth_verifier=", "oauth_verifier=bad"));
        for (long end = System.currentTimeMillis() + 10000; ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end; ) {
            screen.idle();
        }
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.texts(), screen.texts().contains("Twitter\nNot connected"));
        assertFalse(stored());
    }

    @Test
    public void newHabitNotTweetedWhenDisabled() throws Exception {
        // The second preference turns habit tweets off. The session stays valid with
        // isHabitEnabled false, and the tweet count taken next must not grow.
        screen.pref("share_connect_twitter").twitter("habit_user").pref("share_twitter_habit_enable");
        assertTrue(stored());
        assertFalse(TwitterSession.restoreSession(app, "key", "secret").isHabitEnabled());
        int tweets = service.statuses().size();

        screen.back().type("habit_add_name", "Walk the dog").tap("habit_add_save").tweets();
        assertEquals(tweets, service.statuses().size());
    }

    // Connects, waits for the sign-in page and returns its request token.
    private String signInPage() {
        screen.pref("share_connect_twitter");
        // Polls for up to ten seconds until TwitterActivity is in front, then reads the request
        // token from its intent data.
        for (long end = System.currentTimeMillis() + 10000; !(screen.activity instanceof TwitterActivity) && System.currentTimeMillis() < end; ) {
            screen.idle();
        }
        return screen.activity.getIntent().getData().getQueryParameter("oauth_token");
    }

    // The sign-in page redirects to the callback URL.
    private void callback(String url) {
        // Calls the web view client directly, as a page redirect would, then idles so the callback
        // is handled.
        screen.webView().getWebViewClient().shouldOverrideUrlLoading(screen.webView(), url);
        screen.idle();
    }
}
