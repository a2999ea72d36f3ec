/*
 * Wraps a Facebook SDK login together with the signed-in user's cached profile, stored in the
 * private "facebook-session" preferences file. restoreSession rebuilds the SDK token and the
 * profile fields from that file. authorize and onActivityResult drive the login, fetchProfile
 * requests the profile asynchronously, and loadProfile copies a profile response into the fields
 * and caches the picture on disk. Nothing is stored until save is called, and clear empties both
 * the fields and the file. shareLink and share post to the user's feed through the async runner.
 */
package com.lorronex.habit.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lorronex.habit.R;
import com.lorronex.habit.util.BitmapDownloader;
import com.lorronex.habit.util.BitmapFileSaver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookSession
{
    /**
     * Set together with picture in loadProfile; the constructor decodes picture from this path on
     * the next restore.
     */
    private String picturePath;
    private Bitmap picture;

    private final Facebook facebook;
    /**
     * Read with a default of true, so a missing key means enabled.
     */
    private boolean habitEnabled;

    private String userId;
    private String fullName;
    private String birthday;
    private String gender;
    private String email;
    private String username;
    private String pictureUrl;

    /**
     * Reached only through restoreSession. Any key that is absent from the preferences leaves its
     * field null.
     */
    private FacebookSession(Facebook facebook, SharedPreferences prefs) {
        this.facebook = facebook;

        userId = prefs.getString("uid", null);
        fullName = prefs.getString("fullname", null);
        birthday = prefs.getString("birthday", null);
        gender = prefs.getString("gender", null);
        email = prefs.getString("email", null);
        username = prefs.getString("username", null);
        pictureUrl = prefs.getString("picture_url", null);

        picturePath = prefs.getString("picture_path", null);
        // picture stays null when no path has been stored.
        if (!TextUtils.isEmpty(picturePath)) {
            picture = BitmapFactory.decodeFile(picturePath);
        }
        habitEnabled = prefs.getBoolean("habit_enabled", true);
    }

    public String getFullName() {
        return fullName;
    }

    public static FacebookSession restoreSession(Context context, String appId) {
        SharedPreferences prefs = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        Facebook fb = new Facebook(appId);
        // When nothing is stored, the SDK receives a null token with expiry and update times of 0.
        fb.setTokenFromCache(prefs.getString("access_token", null),
                prefs.getLong("expires_in", 0),
                prefs.getLong("last_update", 0));
        return new FacebookSession(fb, prefs);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The hosting activity has to forward its results here so that the SDK can finish an
        // authorize call made with the same request code.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

    public void authorize(Activity activity, String[] permissions, int activityRequestCode, final Facebook.DialogListener listener) {
        facebook.authorize(activity, permissions, activityRequestCode, listener);
    }

    public void logout(Context context, AsyncFacebookRunner.RequestListener requestListener) {
        // Runs asynchronously and does not touch the local fields or preferences; clear resets
        // those.
        new AsyncFacebookRunner(facebook).logout(context, requestListener, null);
    }

    public void extendAccessToken(Context context, Facebook.ServiceListener listener) {
        facebook.extendAccessTokenIfNeeded(context, listener);
    }

    public void shareLink(final Context context, String post, AsyncFacebookRunner.RequestListener listener) {
        final Bundle params = new Bundle();

        // The message is optional. The link, name, caption, description and picture always come
        // from string resources.
        if (!TextUtils.isEmpty(post)) {
            params.putString("message", post);
        }
        params.putString("link", context.getString(R.string.share_link_url));
        params.putString("name", context.getString(R.string.share_link_name));
        params.putString("caption", context.getString(R.string.share_link_caption));
        params.putString("description", context.getString(R.string.share_link_description));
        params.putString("picture", context.getString(R.string.facebook_share_picture));
        postFeed(params, listener);
    }

    private void postFeed(Bundle params, AsyncFacebookRunner.RequestListener listener) {
        final JSONObject json = new JSONObject();
        try {
            // The privacy parameter is the JSON {"value":"EVERYONE"}, which asks for a public
            // post.
            json.put("value", "EVERYONE");
        }
        catch (JSONException e) {
        }
        params.putString("privacy", json.toString());
        // The POST is asynchronous; its outcome reaches only the listener.
        new AsyncFacebookRunner(facebook).request("me/feed", params, "POST", listener, null);
    }

    public void loadProfile(Context context, JSONObject json) throws FileNotFoundException, JSONException {
        // Each getString throws when its key is absent. The fields assigned before the missing key
        // keep their new values, and the picture step is then skipped.
        userId = json.getString("id");
        fullName = json.getString("name");
        email = json.getString("email");
        birthday = json.getString("birthday");
        gender = json.getString("gender");
        username = json.getString("username");

        final JSONObject pictureJson = json.getJSONObject("picture").getJSONObject("data");

        // A silhouette leaves the earlier pictureUrl, picture and picturePath unchanged.
        if (pictureJson != null && !pictureJson.getBoolean("is_silhouette")) {
            pictureUrl = pictureJson.getString("url");

            if (null != pictureUrl) {
                picture = BitmapDownloader.download(pictureUrl);
                if (null != picture) {
                    // picturePath changes only when a bitmap was downloaded. save stores this
                    // path, and the next restore decodes it.
                    picturePath = BitmapFileSaver.saveToFile(context, picture).getAbsolutePath();
                }
            }
        }
    }

    public void fetchProfile(final AsyncFacebookRunner.RequestListener listener) {
        Bundle params = new Bundle();
        // This field list matches the keys that loadProfile reads.
        params.putString("fields", "name,picture,email,birthday,gender,username");
        new AsyncFacebookRunner(facebook).request("me", params, listener);
    }

    public void setHabitEnabled(boolean enabled) {
        habitEnabled = enabled;
    }

    public boolean save(Context context) {
        // Writes the current SDK token values along with the profile. commit runs synchronously
        // and reports whether the write succeeded.
        final SharedPreferences.Editor editor = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();

        // facebook session
        editor.putString("access_token", facebook.getAccessToken());
        editor.putLong("expires_in", facebook.getAccessExpires());
        editor.putLong("last_update", facebook.getLastAccessUpdate());

        editor.putString("uid", userId);
        editor.putString("fullname", fullName);
        editor.putString("email", email);
        editor.putString("birthday", birthday);
        editor.putString("gender", gender);
        editor.putString("username", username);

        editor.putString("picture_url", pictureUrl);
        editor.putString("picture_path", picturePath);
        editor.putBoolean("habit_enabled", habitEnabled);

        return editor.commit();
    }

    public Bitmap getPicture() {
        return picture;
    }


    public void clear(Context context) {
        // Resets the SDK token to null with zero expiry and zero update time.
        facebook.setTokenFromCache(null, 0, 0);

        userId = null;
        fullName = null;
        email = null;
        birthday = null;
        gender = null;
        username = null;

        pictureUrl = null;
        picturePath = null;
        picture = null;

        final SharedPreferences.Editor editor = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
        // Removes every key in the file, using apply, which is asynchronous, unlike the commit in
        // save. habitEnabled keeps its value in memory, but a later restore reads it as the
        // default true.
        editor.clear();
        editor.apply();
    }

    public void share(Context context, String message) {
        // Fire-and-forget: errors and the response are only logged.
        shareLink(context, message, new AsyncFacebookRunner.RequestListener() {
            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                Log.e(null, e.getMessage(), e);
            }
            @Override
            public void onIOException(IOException e, Object state) {
                Log.e(null, e.getMessage(), e);
            }
            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                Log.e(null, e.getMessage(), e);
            }
            @Override
            public void onFacebookError(FacebookError e, Object state) {
                Log.e(null, e.getMessage(), e);
            }

            @Override
            public void onComplete(String response, Object state) {
                Log.d(null, response);
            }
        });
    }

    public boolean isHabitEnabled() {
        return habitEnabled;
    }

    public boolean isValid() {
        // Validity comes only from the SDK's token state, not from whether a profile is loaded.
        return facebook.isSessionValid();
    }

    @Override
    public String toString() {
        return "FacebookSession [fb=" + facebook + ", uid=" + userId + ", fullname=" + fullName + ", email=" + email + ", birthday=" + birthday
                + ", gender=" + gender + ", username=" + username
                + ", pictureUrl=" + pictureUrl + ", picturePath=" + picturePath +", habitEnabled=" + habitEnabled +"]";
    }
}
