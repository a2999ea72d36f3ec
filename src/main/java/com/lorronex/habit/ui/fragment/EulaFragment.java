/*
 * Shows the end-user agreement, read as HTML from a raw resource, together with accept and decline
 * buttons and a checkbox whose state goes to onAcraToggled, and forwards each choice to the
 * hosting activity. The host receives these events only if it implements Callbacks. The reference
 * is taken in onAttach and dropped in onDetach, and clicks made while it is null do nothing. Once
 * the activity exists, its support action bar is switched to standard navigation and given the
 * agreement title.
 */
package com.lorronex.habit.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.util.ResourceReader;

public class EulaFragment extends Fragment implements View.OnClickListener {

    public interface Callbacks {
        void onAcraToggled(boolean enabled);

        void onEulaAccepted();

        void onEulaDeclined();
    }

    private Callbacks callbacks;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be an AppCompatActivity; the bar itself may be null, which
        // is why it is checked.
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.eula_title);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // attach callbacks
        if (activity instanceof Callbacks) {
            callbacks = (Callbacks) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.eula_accept:
                if (callbacks != null) {
                    callbacks.onEulaAccepted();
                }
                break;

            case R.id.eula_decline:
                if (callbacks != null) {
                    callbacks.onEulaDeclined();
                }
                break;

            // The clicked view is the checkbox itself, already toggled by the click, so isChecked
            // gives the new state.
            case R.id.eula_toogle_acra:
                if (callbacks != null) {
                    CheckBox checkBox = (CheckBox) v;
                    callbacks.onAcraToggled(checkBox.isChecked());
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_eula, container, false);
        String eula = ResourceReader.readRawResource(getActivity(), R.raw.eula);
        TextView eulaText = (TextView) rootView.findViewById(R.id.eula_text);
        eulaText.setText(Html.fromHtml(eula));

        rootView.findViewById(R.id.eula_accept).setOnClickListener(this);
        rootView.findViewById(R.id.eula_decline).setOnClickListener(this);

        rootView.findViewById(R.id.eula_toogle_acra).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // de-attach callbacks
        callbacks = null;
    }
}
