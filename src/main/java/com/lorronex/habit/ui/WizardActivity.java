/*
 * Shows the tutorial as a WizardPagerFragment that fills the content view, and closes when the
 * fragment reports the end through the WizardListener callback. The launching intent's extras
 * become the fragment's arguments, and the action bar has the home menu with up navigation.
 */
package com.lorronex.habit.ui;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.lorronex.habit.R;
import com.lorronex.habit.ui.fragment.WizardPagerFragment;

public class WizardActivity
        extends AnalyticsActivity
        implements WizardPagerFragment.WizardListener {

    /**
     * WizardListener callback that only finishes the activity.
     */
    @Override
    public void onWizardFinished() {
        finish();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_tutorial);
        getSupportActionBar().setTitle(R.string.title_tutorial);
        WizardPagerFragment wizard = new WizardPagerFragment();
        // getExtras may return null, in which case the fragment gets no arguments.
        wizard.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, wizard)
                .commit();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(
            final Menu menu) {
        getMenuInflater().inflate(R.menu.home_options, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(
            final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up button returns to the declared parent activity; any other item goes to the
            // superclass.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(
            final Bundle outState) {
        outState.putBoolean("~~~", true);
    }

}
