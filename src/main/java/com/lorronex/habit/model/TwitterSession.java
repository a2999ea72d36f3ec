package com.lorronex.habit.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.lorronex.habit.util.BitmapDownloader;
import com.lorronex.habit.util.BitmapFileSaver;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Holds the Twitter login (OAuth 1.0a through twitter4j) plus cached profile fields, persisted in
 * the "twitter-session" preferences file. Changes stay in memory until save() is called. The calls
 * that reach the service run on a worker thread and report to a TwitterCallback there.
 */
public final class TwitterSession
{
    private static final String TAG = TwitterSession.class.getSimpleName();
    // TwitterActivity catches this URL in its web view.
    private static final String CALLBACK_URL = "x-oauthflow-twitter://callback";

    private final Twitter twitter;
    private RequestToken requestToken;
    private String verifier;
    private boolean habitEnabled;

    private String accessToken;
    private String accessTokenSecret;
    private String userName;
    private String pictureUrl;
    private String picturePath;
    private Bitmap picture;

    public interface TwitterCallback {
        void onSuccess();
        void onError(TwitterException ex);
    }

    public static class TwitterException extends Exception {
        TwitterException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    // A network step run by background().
    private interface Step {
        void run() throws Exception;
    }

    private TwitterSession(Twitter twitter, SharedPreferences prefs) {
        this.twitter = twitter;

        accessToken = prefs.getString("access_token", null);
        accessTokenSecret = prefs.getString("access_token_secret", null);
        userName = prefs.getString("username", null);
        pictureUrl = prefs.getString("picture_url", null);
        picturePath = prefs.getString("picture_path", null);
        if (!TextUtils.isEmpty(picturePath)) {
            picture = BitmapFactory.decodeFile(picturePath);
        }
        habitEnabled = prefs.getBoolean("habit_enabled", true);
        if (accessToken != null) {
            twitter.setOAuthAccessToken(new AccessToken(accessToken, accessTokenSecret));
        }
    }

    /**
     * The service addresses are twitter4j's own, which its twitter4j.* system properties override.
     */
    public static TwitterSession restoreSession(Context context, String consumerKey, String consumerSecret) {
        final Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
        return new TwitterSession(twitter, context.getSharedPreferences("twitter-session", Context.MODE_PRIVATE));
    }

    public boolean isValid() {
        return accessToken != null;
    }

    public boolean isHabitEnabled() {
        return habitEnabled;
    }

    public void setHabitEnabled(boolean enabled) {
        habitEnabled = enabled;
    }

    public String getUserName() {
        return userName;
    }

    public Bitmap getPicture() {
        return picture;
    }

    /** Step one of the login: a request token whose authorization URL TwitterActivity shows. */
    public void requestToken(TwitterCallback callback) {
        background(callback, new Step() {
            @Override
            public void run() throws Exception {
                requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
            }
        });
    }

    public String getAuthorizationUrl() {
        return requestToken.getAuthorizationURL();
    }

    /** The oauth_verifier from the callback URL TwitterActivity returns; fetchUser trades it. */
    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }

    /**
     * Trades the request token and verifier for the access token, then loads the user and the
     * picture. Nothing is persisted here; call save() afterwards.
     */
    public void fetchUser(final Context context, TwitterCallback callback) {
        background(callback, new Step() {
            @Override
            public void run() throws Exception {
                final AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
                final User user = twitter.verifyCredentials();
                accessToken = token.getToken();
                accessTokenSecret = token.getTokenSecret();
                userName = user.getScreenName();
                pictureUrl = user.getProfileImageURL();
                if (pictureUrl != null) {
                    picture = BitmapDownloader.download(pictureUrl);
                    if (null != picture) {
                        picturePath = BitmapFileSaver.saveToFile(context, picture).getAbsolutePath();
                    }
                }
            }
        });
    }

    public void postTweet(final String message, TwitterCallback callback) {
        background(callback, new Step() {
            @Override
            public void run() throws Exception {
                twitter.updateStatus(message);
            }
        });
    }

    /** With no callback the outcome is only logged. */
    public void share(String message, TwitterCallback callback) {
        postTweet(message, callback);
    }

    /**
     * twitter4j 4.0.7 has no call that revokes an OAuth 1.0a token, so logging out is forgetting
     * it: the callback's clear() does that.
     */
    public void logout(Context context, TwitterCallback callback) {
        callback.onSuccess();
    }

    public boolean save(Context context) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("twitter-session", Context.MODE_PRIVATE).edit();
        editor.putString("access_token", accessToken);
        editor.putString("access_token_secret", accessTokenSecret);
        editor.putString("username", userName);
        editor.putString("picture_url", pictureUrl);
        editor.putString("picture_path", picturePath);
        editor.putBoolean("habit_enabled", habitEnabled);
        return editor.commit();
    }

    public void clear(Context context) {
        twitter.setOAuthAccessToken(null);
        requestToken = null;
        verifier = null;
        accessToken = null;
        accessTokenSecret = null;
        userName = null;
        pictureUrl = null;
        picturePath = null;
        picture = null;

        final SharedPreferences.Editor editor = context.getSharedPreferences("twitter-session", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    // Runs the step on a worker thread; the outcome goes to the callback, when there is one.
    private void background(final TwitterCallback callback, final Step step) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    step.run();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    if (callback != null) {
                        callback.onError(new TwitterException(e));
                    }
                }
            }
        }).start();
    }
}
