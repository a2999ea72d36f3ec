package com.lorronex.habit.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.util.AppInfo;

/**
 * Holds the current {@link UserAccount}. Subclasses can react to changes in the UserAccount by
 * overriding {@link #onAccountChanged()}.
 * <p>
 * The fragment listens to the model (i.e., {@link UserAccount}) for persistence changes through a
 * loader and notifies the attached {@link Activity} with a copy of the loaded account.
 * </p>
 */
@SuppressWarnings("JavaDoc")
public class AccountLoaderFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    public interface AccountCallback {
        /**
         * Receives notification that account details are available or have been updated. The
         * {@link UserAccount} supplied to this callback is a copy of the loaded account.
         */
        void onAccountReady(UserAccount account);
    }

    /**
     * Receives persisted data from the asynchronous loader.
     *
     * @param loader Loader that loaded the data.
     * @param account Data that was loaded from disk.
     */
    @SuppressWarnings("unchecked")
    public void deliverAccount(Loader<UserAccount> loader, UserAccount account) {
        // Stored before onAccountChanged runs, so subclasses see the new account there.
        this.account = account;

        Log.d(null, this.account.toString());

        onAccountChanged();

        // Notify UserAccount listeners.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The callback field is read when the runnable runs, not when it is posted. An
                // activity that detached in between gets the no-op callback. Each delivery passes
                // its own clone().
                callback.onAccountReady(AccountLoaderFragment.this.account.clone());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 must match the id destroyed in onDetach.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Unlike the other fragments here, this one requires its host to implement the callback.
        // Attaching to any other activity throws.
        if (! (activity instanceof AccountCallback)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        this.callback = (AccountCallback)activity;

        // In case the account was loaded before the activity attached, notify it here.
        if (account != null) {
            // Posted so the activity receives the account after onAttach has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onAccountReady(account.clone());
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained across configuration changes, so a loaded account survives and is re-sent to
        // the new activity in onAttach.
        setRetainInstance(true);
    }


    @Override
    public Loader<UserAccount> onCreateLoader(int id, Bundle args) {
        // Returns no loader while not added, since the loader needs the activity as its context.
        return isAdded() ? new AccountLoader(getActivity()) : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A no-op callback rather than null, so runnables posted earlier still have something to
        // call.
        callback = NO_OP_CALLBACK;

        // Destroying the loader resets it, and AccountLoader.onReset then stops the preference
        // listener.
        getLoaderManager().destroyLoader(0);
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        deliverAccount(loader, (UserAccount)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /** Called when {@link #deliverAccount(Loader, UserAccount)} is called with a new account. */
    protected void onAccountChanged() {

    }

    protected UserAccount account;

    private AccountCallback callback = NO_OP_CALLBACK;

    /** Loads the {@link UserAccount} from preferences and reloads it when it changes. */
    private static final class AccountLoader extends AsyncTaskLoader implements UserAccount.AccountInfoCallback {
        private AccountLoader(Context context) {
            super(context);
        }

        /** Sends UserAccount to our observers and caches it. */
        public void deliverAccount(UserAccount result) {
            Log.v(null, "deliverResult()");

            Log.v(null, "deliverResult(): " + result);
            if (isReset()) {
                // The loader was reset; don't notify observers.
                return;
            } else {
                // Cached before the started check, so a stopped loader still keeps the latest
                // result.
                cachedAccount = result;
            }

            if (isStarted()) {
                // Calls Loader's implementation directly. Calling deliverResult here would loop
                // back through the override below.
                super.deliverResult(result);
            }
        }

        public UserAccount loadAccount() {
            Log.v(null, "loadInBackground()");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Runs on the loader's background thread. The app version code is passed along with
            // the preferences.
            UserAccount account = UserAccount.fromPreferences(prefs, AppInfo.getVersionCode(getContext()));

            Log.v(null, "loadInBackground(): " + account);

            return account;
        }

        @Override
        public Object loadInBackground() {
            return loadAccount();
        }

        /**
         * While started, onContentChanged forces a reload. Otherwise it only sets the flag read by
         * takeContentChanged in onStartLoading.
         */
        @Override
        public void onAccountInfoChanged() {
            // Mark cached data as stale and load.
            onContentChanged();
        }

        @Override
        public void deliverResult(Object data) {
            // Every background result goes through deliverAccount, so the reset check and the
            // caching happen in one place.
            deliverAccount((UserAccount)data);
        }

        @Override
        protected void onForceLoad() {
            Log.v(null, "onForceLoad()");

            super.onForceLoad();
        }

        @Override
        protected void onReset() {
            Log.v(null, "onReset()");

            // Ensure load is stopped, made unavailable, etc.
            onStopLoading();

            if (accountListener != null) {
                // Stop listening for changes to the data.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                accountListener.stopListening(preferences);

                accountListener = null;
            }
        }

        @Override
        protected void onStartLoading() {
            Log.v(null, "onStartLoading()");

            // The listener is registered only when none is active, which is the first start or the
            // first start after a reset. The cache is cleared then, so that start always loads.
            if (accountListener == null) {
                // Start listening for changes to the data.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                accountListener = new UserAccount.AccountInfoListener();
                accountListener.startListening(preferences, this);
                cachedAccount = null;
            }

            // If we have cached data, deliver it
            if (cachedAccount != null) {
                Log.v(null, "onStartLoading(): " + cachedAccount);
                deliverAccount(cachedAccount);
            }

            // If account information changed or account data have not been retrieved yet; load
            if (takeContentChanged() || cachedAccount == null) {
                // A changed flag triggers a load even when a cached account was just delivered.
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            Log.v(null, "onStopLoading()");

            // Also reached from onReset, which relies on this to cancel a running load.
            cancelLoad();

            // If cached data, clear it
            if (cachedAccount != null) {
                Log.v(null, "onStopLoading(): " + cachedAccount);
                // With the cache cleared, the next start always reloads from preferences.
                cachedAccount = null;
            }
        }

        private UserAccount.AccountInfoListener accountListener;

        private UserAccount cachedAccount;
    }

    /** A callback used while no activity is attached. */
    private static final AccountCallback NO_OP_CALLBACK = new AccountCallback() {
        @Override
        public void onAccountReady(UserAccount account) {

        }
    };
}
