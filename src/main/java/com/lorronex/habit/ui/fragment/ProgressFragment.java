/*
 * Shows a fixed progress layout; onCreateView inflates it with the container's layout params but
 * does not attach it, because the fragment manager adds the returned view itself.
 */
package com.lorronex.habit.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorronex.habit.R;

/**
 * An indeterminate progress, shown until the user account has loaded.
 */
public class ProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }
}
