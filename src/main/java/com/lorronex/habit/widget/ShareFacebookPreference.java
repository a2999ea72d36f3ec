/*
 * A settings row that connects or disconnects a Facebook account through a FacebookSession and
 * shows progress in its title, summary and avatar. attach and setSession must be called before the
 * row is bound or clicked, since binding, the title, the summary and clicks all use the session,
 * activity, handler and request code. Connecting runs a chain: authorize with the permissions from
 * XML, save the session, fetch the profile, load and save it, then post a share message.
 * Disconnecting logs out and clears the session. Each callback posts its UI update to the handler,
 * and setStatus re-renders the row after each step or failure.
 */
package com.lorronex.habit.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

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

public class ShareFacebookPreference extends Preference {
	private FacebookSession session;
	/**
	 * While true with a non-empty statusMessage, the summary shows that message and the title
	 * falls back to the XML title.
	 */
	private boolean statusActive = false;
	private String statusMessage;

	private Activity activity;
	private int requestCode;
	private Handler handler;
	/**
	 * Permission names from the XML attribute; set once in the constructor and empty, never null,
	 * when the attribute is missing or empty.
	 */
	private final String permissions[];

	public ShareFacebookPreference(Context context) {
		this(context, null);
	}

	public ShareFacebookPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShareFacebookPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Only the FacebookPlatform permissions attribute is read, as a comma-separated permission
		// list.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FacebookPlatform, defStyle, 0);

		String permissionsAttribute = ta.getString(R.styleable.FacebookPlatform_permissions);

		ta.recycle();

		if (TextUtils.isEmpty(permissionsAttribute)) {
			permissions = new String[0];
		} else {
			// Splits on commas with no trimming, so "a,b" gives two entries and "a, b" keeps the
			// leading space in " b".
			permissions = TextUtils.split(permissionsAttribute, ",");
		}
	}

	/**
	 * Last step of the connect chain, run on the handler after the profile was loaded and saved.
	 * The status stays active until PostMessageListener resets it.
	 */
	private void postShareMessage() {
		setStatus(true, R.string.settings_share_request_user_data);

		// Fills the share message resource with the user's full name.
		String html = getContext().getString(R.string.facebook_share_message, session.getFullName());

		session.shareLink(getContext(), html, new PostMessageListener());
	}

	private void setStatus(boolean active) {
		setStatus(active, null);
	}

	private void setStatus(boolean active, int resId) {
		setStatus(active, getContext().getString(resId));
	}

	/**
	 * notifyChanged makes the row rebind, which reads getTitle, getSummary and onBindView again
	 * with the new status.
	 */
	private void setStatus(boolean active, String message) {
		this.statusActive = active;
		this.statusMessage = message;

		notifyChanged();
	}

	/**
	 * The activity starts authorization, the handler carries callback results back to its thread,
	 * and requestCode tags the authorization result.
	 */
	public void attach(Activity activity, Handler handler, int requestCode) {
		this.activity = activity;
		this.handler  = handler;
		this.requestCode = requestCode;
	}

	public void setSession(FacebookSession session) {
		this.session = session;
	}

	@Override
	public CharSequence getSummary() {
		if (statusActive && !TextUtils.isEmpty(statusMessage)) {
			return statusMessage;
		}

		// Outside a pending step, the summary depends only on whether the session is valid.
		return session.isValid() ? getContext().getString(R.string.settings_share_connected) : getContext().getString(R.string.settings_share_not_connected);
	}

	@Override
	public CharSequence getTitle() {
		// The user's name replaces the XML title only when connected and no step is pending.
		if (!statusActive && session.isValid()) {
			return session.getFullName();
		}

		return super.getTitle();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		Bitmap picture = session.getPicture();

		// A picture without a valid session, or a valid session without a picture, falls to the
		// clearing branch below.
		if (session.isValid() && picture != null) {
			ImageView avatar = (ImageView) view.findViewById(R.id.user_picture);
			if (avatar != null) {
				avatar.setImageBitmap(picture);

				// Looked up only once the avatar view exists, and dereferenced directly, so a
				// layout with user_picture must also have facebook_icon.
				View icon = view.findViewById(R.id.facebook_icon);
				icon.setVisibility(View.VISIBLE);
			}
		} else if (view.findViewById(R.id.user_picture) != null) {
			// A row the list recycles would still show the picture of a user since disconnected.
			((ImageView) view.findViewById(R.id.user_picture)).setImageBitmap(null);
			view.findViewById(R.id.facebook_icon).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onClick() {
		// The session state at click time picks logout or login. The status is set first so the
		// row shows progress before the asynchronous call starts.
		if (session.isValid()) {
			setStatus(true, R.string.settings_share_logout);

			session.logout(getContext(), new LogoutListener());
		} else {
			setStatus(true, R.string.settings_share_login);

			session.authorize(activity, permissions, requestCode, new LoginDialogListener());
		}
	}

	/**
	 * Callback for posting the share message.
	 */
	private class PostMessageListener implements AsyncFacebookRunner.RequestListener {
		/**
		 * Resets the status and shows the generic error toast on the handler's thread; every
		 * failure callback of this listener comes here.
		 */
		private void showError(String error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(false);
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onComplete(String response, Object state) {
			Log.d(null, response);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The share post finished, so the flow ends and the row returns to its normal
					// title and summary.
					setStatus(false);
				}
			});
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			showError(e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			showError(e.getMessage());
		}

		@Override
		public void onIOException(IOException e, Object state) {
			showError(e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			showError(e.getMessage());
		}
	}

	/**
	 * Callback for fetch facebook user data.
	 */
	public class UserInfoListener implements AsyncFacebookRunner.RequestListener {
		private void showError(String error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(false);
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onComplete(String response, Object state) {
			Log.d(null, response);
			try {
				// A response that is not a JSON object throws here and goes to the catch below.
				JSONObject data = new JSONObject(response);

				// Loading and saving run on the callback's own thread; only the next step is
				// posted to the handler.
				session.loadProfile(getContext(), data);

				session.save(getContext());

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Keeps the status active, now for the share post.
						postShareMessage();
					}
				});
			} catch (Exception e) {
				// Any parse, load or save failure resets the status and shows the error toast.
				Log.e(null, e.getMessage(), e);

				handler.post(new Runnable() {
					@Override
					public void run() {
						setStatus(false);
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			showError(e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			showError(e.getMessage());
		}

		@Override
		public void onIOException(IOException e, Object state) {
			showError(e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			showError(e.getMessage());
		}
	}

	/**
	 * Callback for logout event.
	 */
	private class LogoutListener implements AsyncFacebookRunner.RequestListener {
		private void showError(String error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(false);
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onComplete(String response, Object state) {
			// Cleared before the UI update, so the rebind caused by setStatus sees a disconnected
			// session.
			session.clear(getContext());

			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(false);
				}
			});
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			showError(e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			showError(e.getMessage());
		}

		@Override
		public void onIOException(IOException e, Object state) {
			showError(e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			showError(e.getMessage());
		}
	}

	/**
	 * Callback for login dialog.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		private void showError(String error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(false);
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onComplete(Bundle values) {
			// On the handler: show the request status, save the authorized session, then fetch the
			// profile for UserInfoListener.
			handler.post(new Runnable() {
				@Override
				public void run() {
					setStatus(true, R.string.settings_share_request_user_data);

					// Saved before the profile fetch, so the authorization is stored even if the
					// fetch fails.
					session.save(getContext());

					session.fetchProfile(new UserInfoListener());
				}
			});
		}

		@Override
		public void onFacebookError(FacebookError e) {
			showError(e.getMessage());
		}

		@Override
		public void onCancel() {
			// Cancelling is handled like an error, with the status reset and the generic toast.
			showError(getContext().getString(R.string.settings_share_login_canceled));
		}

		@Override
		public void onError(DialogError e) {
			showError(e.getMessage());
		}
	}
}
