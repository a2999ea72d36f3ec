/*
 * A settings row that connects or disconnects a Twitter account through a TwitterSession and shows
 * progress in its title, summary and avatar. attach and setSession must come first, and the host
 * activity must pass its results to handleActivityResult. Connecting runs a chain: request a
 * token, open TwitterActivity on the authorization URL for a result, take the verifier from the
 * returned URI, fetch and save the user, then post a tweet. Disconnecting logs out and clears the
 * session. Callbacks post their UI updates through the handler, and setStatus re-renders the row
 * after each step or failure.
 */
package com.lorronex.habit.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorronex.habit.R;
import com.lorronex.habit.model.TwitterSession;
import com.lorronex.habit.ui.TwitterActivity;

/**
 * Twitter platform settings preference.
 */
public class ShareTwitterPreference extends Preference {
	private final static String TAG = ShareTwitterPreference.class.getSimpleName();

	private TwitterSession twitter;
	/**
	 * While true with a non-empty statusMessage, the summary shows that message and the title
	 * falls back to the XML title.
	 */
	private boolean statusActive = false;
	private String statusMessage;

	private Activity activity;
	private int requestCode;
	private Handler handler;

	public ShareTwitterPreference(final Context context) {
		this(context, null);
	}

	public ShareTwitterPreference(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShareTwitterPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	private void setStatus(final boolean active) {
		setStatus(active, null);
	}

	private void setStatus(final boolean active, final int resId) {
		setStatus(active, getContext().getString(resId));
	}

	private void setStatus(final boolean active, final String message) {
		this.statusActive = active;
		this.statusMessage = message;

		// notifyChanged makes the row rebind, which reads the title, summary and avatar again.
		notifyChanged();
	}

	/**
	 * Handles the result of the Twitter login activity.
	 * @param requestCode the request code.
	 * @param resultCode the result code.
	 * @param data the result data.
	 */
	public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results with other request codes are ignored, so the host can forward all of its results
		// here.
		if (requestCode == this.requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				setStatus(true, R.string.settings_share_request_user_data);

				// The result's data URI must be present and carry an oauth_verifier query
				// parameter. For example, a URI ending in ?oauth_verifier=abc sets the verifier
				// "abc" before the user fetch.
				twitter.setVerifier(data.getData().getQueryParameter("oauth_verifier"));
				twitter.fetchUser(getContext(), new TwitterUserListener());
			} else {
				// Any result other than RESULT_OK, cancelling included, only resets the status,
				// with no error toast.
				setStatus(false);
			}
		}
	}

	/**
	 * The activity launches TwitterActivity, the handler carries callback results back to its
	 * thread, and requestCode tags that activity's result.
	 */
	public void attach(final Activity activity, final Handler handler, final int requestCode) {
		this.activity = activity;
		this.handler = handler;
		this.requestCode = requestCode;
	}

	public void setSession(final TwitterSession twitter) {
		this.twitter = twitter;
	}

	@Override
	public CharSequence getSummary() {
		if (statusActive && !TextUtils.isEmpty(statusMessage)) {
			return statusMessage;
		}

		return twitter.isValid() ? getContext().getString(R.string.settings_share_connected) : getContext().getString(R.string.settings_share_not_connected);
	}

	@Override
	public CharSequence getTitle() {
		if (!statusActive && twitter.isValid()) {
			// The user name replaces the XML title only when connected and no step is pending.
			return twitter.getUserName();
		}

		return super.getTitle();
	}

	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);

		final Bitmap picture = twitter.getPicture();

		if (twitter.isValid() && picture != null) {
			final ImageView avatar = (ImageView) view.findViewById(R.id.user_picture);
			if (avatar != null) {
				avatar.setImageBitmap(picture);

				final View icon = view.findViewById(R.id.twitter_icon);
				// Looked up only once the avatar view exists, and dereferenced directly, so a
				// layout with user_picture must also have twitter_icon.
				icon.setVisibility(View.VISIBLE);
			}
		} else if (view.findViewById(R.id.user_picture) != null) {
			// A row the list recycles would still show the picture of a user since disconnected.
			((ImageView) view.findViewById(R.id.user_picture)).setImageBitmap(null);
			view.findViewById(R.id.twitter_icon).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onClick() {
		// The session state at click time picks logout or a new token request. The status is set
		// first so the row shows progress during the asynchronous call.
		if (twitter.isValid()) {
			setStatus(true, R.string.settings_share_logout);

			twitter.logout(getContext(), new TwitterLogoutListener());
		} else {
			setStatus(true, R.string.settings_share_login);

			twitter.requestToken(new TwitterTokenListener());
		}
	}

	/**
	 * Callback for twitter request token.
	 */
	private class TwitterTokenListener implements TwitterSession.TwitterCallback {

		@Override
		public void onSuccess() {
			//redirect user to twitter login page
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Intent intent = new Intent(getContext(), TwitterActivity.class);
					intent.setData(Uri.parse(twitter.getAuthorizationUrl()));

					// The result returns to the attached activity, which must call
					// handleActivityResult with this same requestCode to continue the chain.
					activity.startActivityForResult(intent, requestCode);
				}
			});
		}

		@Override
		public void onError(final TwitterSession.TwitterException ex) {
			Log.e(TAG, "TwitterRequestTokenListener - " + ex.getMessage(), ex);

			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(false);
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Callback for twitter link user account.
	 */
	private class TwitterLinkListener implements TwitterSession.TwitterCallback {

		@Override
		public void onSuccess() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The tweet was posted, so the connect chain ends and the row shows the
					// connected user.
					setStatus(false);
				}
			});
		}

		@Override
		public void onError(final TwitterSession.TwitterException ex) {
			Log.e(TAG, "TwitterLinkRequestListener - " + ex.getMessage(), ex);

			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(false);
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Callback for fetch twitter user data.
	 */
	public class TwitterUserListener implements TwitterSession.TwitterCallback {

		@Override
		public void onSuccess() {
			// Saved on the callback's own thread before the tweet step is posted to the handler.
			twitter.save(getContext());

			handler.post(new Runnable() {
				@Override
				public void run() {
				    final String tweet = getContext().getString(R.string.share_tweet);

					// The status stays active until TwitterLinkListener resets it.
					twitter.postTweet(tweet, new TwitterLinkListener());
				}
			});
		}

		@Override
		public void onError(final TwitterSession.TwitterException ex) {
			Log.e(TAG, "TwitterUserRequestListener - " + ex.getMessage(), ex);

			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(false);
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Callback for logout event.
	 */
	private class TwitterLogoutListener implements TwitterSession.TwitterCallback {

		@Override
		public void onSuccess() {
			// Cleared before the UI update, so the rebind caused by setStatus sees a disconnected
			// session.
			twitter.clear(getContext());

			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(false);
				}
			});
		}

		@Override
		public void onError(final TwitterSession.TwitterException ex) {
			Log.e(TAG, "TwitterLogoutRequestListener - " + ex.getMessage(), ex);

			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(false);
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
