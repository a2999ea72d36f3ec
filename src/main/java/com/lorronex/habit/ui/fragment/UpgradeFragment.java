/*
 * Shows an upgrade message read from a raw HTML resource and reports acceptance to the host
 * activity. onAttach keeps the activity as an UpgradeListener when it implements that interface,
 * onCreateView renders the message and wires the accept button, and onActivityCreated sets up the
 * action bar and asks for options. The accept button and the skip menu item both end in
 * onUpgradeAccepted, and onDetach drops the listener so neither reaches a detached activity.
 */
package com.lorronex.habit.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.util.ResourceReader;

public class UpgradeFragment extends Fragment implements View.OnClickListener {
    public interface UpgradeListener {
        void onUpgradeAccepted();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires the host to be an AppCompatActivity that has a support action bar.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Clearing every display option but the title leaves only the up arrow and the title that are
        // set next.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.upgrade_title);

        // This fragment has options to add.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement UpgradeListener is accepted, but then the accept button
        // and the skip item do nothing.
        if (activity instanceof UpgradeListener) {
            listener = (UpgradeListener)activity;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.upgrade_accept:
                if (listener != null) {
                    listener.onUpgradeAccepted();
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment inflates no menu of its own, so menu_skip must already be in the menu built
        // by the host; here it is only made visible.
        MenuItem skipItem = menu.findItem(R.id.menu_skip);
        skipItem.setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upgrade, container, false);

        // The raw resource is read into a string and rendered through Html.fromHtml, so its markup
        // becomes styled text in the message view.
        String upgradeHtml = ResourceReader.readRawResource(getActivity(), R.raw.upgrade);

        TextView messageView = (TextView)rootView.findViewById(R.id.upgrade_message);
        messageView.setText(Html.fromHtml(upgradeHtml));

        // Register with the button to advance
        rootView.findViewById(R.id.upgrade_accept).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_skip:
                if (listener != null) {
                    listener.onUpgradeAccepted();
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private UpgradeListener listener;
}
