/*
 * Supplies the first wizard page by inflating a fixed layout without attaching it, leaving the
 * pager to add the view.
 */
package com.lorronex.habit.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorronex.habit.R;

public class WizardHomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard_home, container, false);
    }
}
