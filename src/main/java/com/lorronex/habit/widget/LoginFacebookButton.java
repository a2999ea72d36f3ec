/*
 * Drives a Facebook sign-in, profile fetch and link share from a single button, showing progress
 * in its label. configure must be called first: it supplies the activity, request code and
 * FacebookSession, creates the handler and installs the click listener. A click either authorizes
 * through LoginDialogListener or, with a valid session, fetches the profile at once;
 * UserRequestListener then loads and saves the profile and shares a link, and LinkRequestListener
 * reports success. Every failure resets the label to splash_option_facebook and passes the
 * exception message to the AuthListener, which may be null.
 */
package com.lorronex.habit.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lorronex.habit.R;
import com.lorronex.habit.model.FacebookSession;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class LoginFacebookButton extends Button {

    /**
     * Handles the result of the authorization dialog started by LoginClickListener.
     */
    private final class LoginDialogListener implements Facebook.DialogListener {
        /**
         * Reports a login error via {@link #authListener}.
         */
        private void reportLoginError(final Throwable throwable) {
            Log.e(TAG, "LoginDialogListener - " + throwable.getMessage(), throwable);

            // Callback on main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Resetting the label lets the user start again from the first step.
                    LoginFacebookButton.this.setText(R.string.splash_option_facebook);

                    if (authListener != null) {
                        authListener.onLoginError(throwable.getMessage());
                    }
                }
            });
        }

        @Override
        public void onCancel() {
            // Callback on main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFacebookButton.this.setText(R.string.splash_option_facebook);

                    if (authListener != null) {
                        authListener.onLoginCancel();
                    }
                }
            });
        }

        /**
         * On success the session is saved before the profile fetch, so the new authorization is
         * kept even if that fetch fails.
         */
        @Override
        public void onComplete(Bundle values) {
            // Callback on main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFacebookButton.this.setText(R.string.settings_share_request_user_data);

                    facebookSession.save(getContext());
                    // Load user data
                    facebookSession.fetchProfile(new UserRequestListener());
                }
            });
        }

        @Override
        public void onError(DialogError e) {
            // Dialog errors and Facebook errors take the same path: log, restore the label, report
            // the message.
            reportLoginError(e);
        }

        @Override
        public void onFacebookError(FacebookError e) {
            reportLoginError(e);
        }
    }

    /**
     * Last step of the chain: waits for the shareLink request and turns its outcome into
     * onLoginSuccess or onLoginError.
     */
    private final class LinkRequestListener implements AsyncFacebookRunner.RequestListener {
        /**
         * Reports a link error via {@link #authListener}.
         */
        private void reportLinkError(final Exception exception) {
            Log.e(TAG, "FacebookLinkRequestListener - " + exception.getMessage(), exception);

            // Callback on main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFacebookButton.this.setText(R.string.splash_option_facebook);

                    if (authListener != null) {
                        authListener.onLoginError(exception.getMessage());
                    }
                }
            });
        }

        @Override
        public void onComplete(String response, Object state) {
            // Callback on main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Success leaves the label at settings_share_request_user_data rather than
                    // resetting it.
                    LoginFacebookButton.this.setText(R.string.settings_share_request_user_data);

                    if (authListener != null) {
                        authListener.onLoginSuccess();
                    }
                }
            });
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            reportLinkError(e);
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException fileNotFoundException, Object state) {
            reportLinkError(fileNotFoundException);
        }

        @Override
        public void onIOException(IOException ioException, Object state) {
            reportLinkError(ioException);
        }

        @Override
        public void onMalformedURLException(MalformedURLException malformedURLException, Object state) {
            reportLinkError(malformedURLException);
        }
    }

    private final class LoginClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the session, activity and request code from configure and the permissions from
            // the constructor; the label switches to settings_share_login or
            // settings_share_request_user_data to show which step is under way.
            if (! facebookSession.isValid()) {
                // Login to Facebook required
                setText(R.string.settings_share_login);

                // Request data from user via explicit authentication
                facebookSession.authorize(activity, permissions, requestCode, new LoginDialogListener());
            } else {
                // Already authenticated, proceed to user request
                setText(R.string.settings_share_request_user_data);

                // Load user data
                facebookSession.fetchProfile(new UserRequestListener());
            }
        }
    }

    /**
     * Receives the profile request made after login or on a click with a valid session, and chains
     * on to the link share.
     */
    public final class UserRequestListener implements AsyncFacebookRunner.RequestListener {
        /**
         * Reports a user request error via {@link #authListener}.
         *
         * @param exception
         */
        private void reportUserError(final Exception exception) {
            Log.e(TAG, "FacebookUserRequestListener - " + exception.getMessage(), exception);

            // Callback on main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFacebookButton.this.setText(R.string.splash_option_facebook);

                    if (authListener != null) {
                        authListener.onLoginError(exception.getMessage());
                    }
                }
            });
        }

        @Override
        public void onComplete(String response, Object state) {
            // Unlike the other callbacks this work is not posted to handler: parsing, loadProfile,
            // save and shareLink run on the thread that calls onComplete. Any exception thrown
            // here, such as from parsing a malformed response, is caught and reported like a
            // request error.
            try {
                JSONObject json = new JSONObject(response);

                facebookSession.loadProfile(getContext(), json);

                // Cache
                facebookSession.save(getContext());

                // The full name is passed as the format argument of facebook_share_message.
                String message = getContext().getString(R.string.facebook_share_message, facebookSession.getFullName());

                facebookSession.shareLink(getContext(), message, new LinkRequestListener());
            } catch (Exception exception) {
                reportUserError(exception);
            }
        }

        @Override
        public void onFacebookError(FacebookError exception, Object state) {
            reportUserError(exception);
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException fileNotFoundException, Object state) {
            reportUserError(fileNotFoundException);
        }

        @Override
        public void onIOException(IOException ioException, Object state) {
            reportUserError(ioException);
        }

        @Override
        public void onMalformedURLException(MalformedURLException malformedURLException, Object state) {
            reportUserError(malformedURLException);
        }
    }

    public LoginFacebookButton(Context context) {
        // Chains to the two-argument constructor with no attributes, which in turn uses the
        // platform buttonStyle as the default style.
        this(context, null);
    }

    public LoginFacebookButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginFacebookButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Only the permissions attribute is read. It holds a comma-separated list of permissions.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.FacebookPlatform, defStyle, 0);
        // With attrs null, as from the one-argument constructor, only defStyle can supply a value;
        // otherwise getString returns null.
        String permissionsString = styledAttributes.getString(R.styleable.FacebookPlatform_permissions);
        styledAttributes.recycle();

        // A missing or empty attribute gives a zero-length array. Otherwise the split keeps blanks
        // as they are: "a,b" gives {"a", "b"} while "a, b" gives {"a", " b"}.
        if (TextUtils.isEmpty(permissionsString)) {
            this.permissions = new String[0];
        } else {
            this.permissions = TextUtils.split(permissionsString, ",");
        }
    }

    /**
     * Must run before the button is clicked, since the click listener and handler exist only after
     * it; calling it again replaces all three values and installs a fresh listener.
     */
    public void configure(Activity activity, int requestCode, FacebookSession facebookSession) {
        this.activity = activity;
        this.requestCode = requestCode;

        this.facebookSession = facebookSession;

        // The handler binds to the looper of the calling thread; every posted label change and
        // listener call runs there.
        handler = new Handler();

        setOnClickListener(new LoginClickListener());
    }

    /**
     * May be left unset or set to null; each callback site checks for null before calling it.
     */
    public void setAuthListener(AuthListener authListener) {
        this.authListener = authListener;
    }

    /**
     * onLoginSuccess comes only after the link share completes; onLoginError carries the exception
     * message, which may be null.
     */
    public interface AuthListener {
        void onLoginSuccess();

        void onLoginError(String message);

        void onLoginCancel();
    }

    private AuthListener authListener;

    private int requestCode;

    private FacebookSession facebookSession;

    /**
     * Parsed once in the constructor from the FacebookPlatform_permissions attribute and passed to
     * every authorize call.
     */
    private String[] permissions;

    private Activity activity;

    // Posts listener callbacks to the thread that configured this button.
    private Handler handler;

    public static final String TAG = LoginFacebookButton.class.getSimpleName();
}
