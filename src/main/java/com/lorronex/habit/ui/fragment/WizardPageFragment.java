/*
 * Shows one wizard step, a text resource above an image resource, from a WizardStep passed in
 * through the fragment arguments.
 */
package com.lorronex.habit.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.model.WizardStep;

public class WizardPageFragment extends Fragment {
    /**
     * Puts the step in the arguments bundle under PAGE rather than in a field, so the framework
     * can restore it when it recreates the fragment.
     */
    public static WizardPageFragment newInstance(WizardStep wizardStep) {
        WizardPageFragment fragment = new WizardPageFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(WizardPageFragment.PAGE, wizardStep);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_page, container, false);

        TextView message = (TextView)rootView.findViewById(R.id.tutorial_description);
        ImageView wizardView = (ImageView)rootView.findViewById(R.id.tutorial_image);

        // Arguments are only set by newInstance, so a fragment built any other way has none to
        // read here.
        WizardStep wizardStep = getArguments().getParcelable(WizardPageFragment.PAGE);
        message.setText(wizardStep.textResId);
        wizardView.setImageResource(wizardStep.imageResId);

        return rootView;
    }

    private static final String PAGE = "PAGE";
}
