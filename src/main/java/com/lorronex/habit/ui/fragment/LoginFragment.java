/*
 * Shows a Facebook login screen and forwards its outcomes to the hosting activity. The activity
 * becomes the LoginListener in onAttach only if it implements that interface, and every callback
 * checks for null, so any other host receives nothing. onCreateView finds the login button,
 * onActivityCreated then configures it with the app's shared Facebook session and registers this
 * fragment as its auth listener, and onDestroyView unhooks it again. A cancelled login and the
 * Skip menu item both end in onSkip.
 */
package com.lorronex.habit.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorronex.habit.R;
import com.lorronex.habit.app.App;
import com.lorronex.habit.model.FacebookSession;
import com.lorronex.habit.widget.LoginFacebookButton;

public class LoginFragment extends Fragment implements LoginFacebookButton.AuthListener {
    private LoginFacebookButton loginButton;
    private LoginListener listener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast
        // or the calls on ab fail.
        ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(R.string.title_facebook);

        FacebookSession facebook = ((App) getActivity().getApplicationContext()).getFacebook();
        // Runs after onCreateView, so loginButton is already set here.
        loginButton.configure(getActivity(), 2, facebook);
        loginButton.setAuthListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof LoginListener) {
            listener = (LoginListener) activity;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Only reveals an existing menu_skip item; nothing is inflated here, so the item must
        // already be in the menu.
        menu.findItem(R.id.menu_skip).setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_launch_share, container, false);
        loginButton = (LoginFacebookButton) rootView.findViewById(R.id.splash_btn_facebook);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the listener keeps the button from calling back into a fragment whose view is
        // gone.
        loginButton.setAuthListener(null);
        loginButton = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_skip:
                if (listener != null) {
                    listener.onSkip();
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        FacebookSession facebook = ((App) getActivity().getApplicationContext()).getFacebook();
        if (facebook.isValid()) {
            // Only a session that is already valid is extended on resume, and no callback is
            // passed.
            facebook.extendAccessToken(getActivity(), null);
        }
    }

    @Override
    public void onLoginSuccess() {
        if (listener != null) {
            listener.onLoggedIn();
        }
    }

    @Override
    public void onLoginError(String message) {
        if (listener != null) {
            listener.onLoginError(message);
        }
    }

    @Override
    public void onLoginCancel() {
        if (listener != null) {
            listener.onSkip();
        }
    }

    public interface LoginListener {
        public void onLoggedIn();

        public void onLoginError(String message);

        public void onSkip();
    }

}
