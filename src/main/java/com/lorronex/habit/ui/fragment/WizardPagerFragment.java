/*
 * Runs a paged tutorial: a ViewPager, with a circle indicator, shows a home page followed by one
 * page per WizardStep. onCreateView inflates the layout, keeps the pager and indicator and wires
 * the next and skip buttons; onActivityCreated, which runs after it, then gives the pager its
 * adapter and ties the indicator to it. The skip button, the skip menu item and pressing next on
 * the last page all call onWizardFinished on the host, if it implements WizardListener.
 */
package com.lorronex.habit.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorronex.habit.R;
import com.lorronex.habit.model.WizardStep;
import com.viewpagerindicator.CirclePageIndicator;

public class WizardPagerFragment extends Fragment implements View.OnClickListener {
    public interface WizardListener {
        void onWizardFinished();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires an AppCompatActivity host with a support action bar; every display option
        // except the title is cleared before the up arrow and the tutorial title are set.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_tutorial);

        // Initialize with our pages, which belong to this fragment.
        FragmentManager fragmentManager = getChildFragmentManager();
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        WizardPagerAdapter wizardAdapter = new WizardPagerAdapter(fragmentManager);
        pager.setAdapter(wizardAdapter);

        // Associate the indicator with the pager.
        indicator.setViewPager(pager);

        // This fragment has options to add.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof WizardListener) {
            listener = (WizardListener)activity;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wizard_pager_skip:
                if (listener != null) {
                    listener.onWizardFinished();
                }
                break;
            case R.id.wizard_pager_next:
                advancePage();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // menu_skip is looked up in the menu the host has built, since this fragment inflates
        // none; here it is only made visible.
        MenuItem skipItem = menu.findItem(R.id.menu_skip);
        skipItem.setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_pager, container, false);

        // Obtain references to the pager and the indicator.
        pager = (ViewPager)rootView.findViewById(R.id.wizard_pager_content);
        indicator = (CirclePageIndicator)rootView.findViewById(R.id.wizard_pager_indicator);

        // Register with the buttons to advance and skip.
        rootView.findViewById(R.id.wizard_pager_next).setOnClickListener(this);
        rootView.findViewById(R.id.wizard_pager_skip).setOnClickListener(this);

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
                    listener.onWizardFinished();
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /** Displays the individual wizard pages. */
    private static final class WizardPagerAdapter extends FragmentStatePagerAdapter {
        public WizardPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }


        @Override
        public Fragment getItem(int i) {
            // Position 0 is the home page and position i after it shows STEPS[i - 1]; for example
            // getItem(3) builds a page for the third entry, wizard_step_4 with image
            // wizard_step_3.
            return i == 0 ? new WizardHomeFragment() : WizardPageFragment.newInstance(STEPS[i - 1]);
        }

        @Override
        public int getCount() {
            // One extra page for the home page: with five steps the pager has six pages, positions
            // 0 to 5.
            return STEPS.length + 1;
        }


        /**
         * Shared by every adapter instance; each page fragment receives its step through
         * newInstance.
         */
        private static final WizardStep[] STEPS = {
                new WizardStep(R.string.wizard_step_2, R.drawable.wizard_step_1),
                new WizardStep(R.string.wizard_step_3, R.drawable.wizard_step_2),
                new WizardStep(R.string.wizard_step_4, R.drawable.wizard_step_3),
                new WizardStep(R.string.wizard_step_5, R.drawable.wizard_step_4),
                new WizardStep(R.string.wizard_step_6, R.drawable.wizard_step_5)
        };
    }

    private void advancePage() {
        int totalCount = pager.getAdapter().getCount();
        int currentPos = pager.getCurrentItem();
        // On the last page, position 5 of 6 pages, next finishes the wizard instead of moving.
        if (currentPos == (totalCount - 1)) {
            if (listener != null) {
                listener.onWizardFinished();
            }
        } else {
            // In this branch currentPos is at most totalCount - 2, so the pager moves to the
            // following page.
            pager.setCurrentItem(Math.min(currentPos + 1, totalCount));
        }
    }

    private WizardListener listener;

    private CirclePageIndicator indicator;
    private ViewPager pager;
}
