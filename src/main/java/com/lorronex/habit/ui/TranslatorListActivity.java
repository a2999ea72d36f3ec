/*
 * Hosts a TranslatorsFragment as the whole content of an analytics-tracked activity, with an
 * action bar menu and up navigation to the parent activity.
 */
package com.lorronex.habit.ui;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.lorronex.habit.R;
import com.lorronex.habit.ui.fragment.TranslatorsFragment;

public class TranslatorListActivity extends AnalyticsActivity {

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start: after recreation the fragment manager restores the fragment
        // itself, and a new one would replace the restored fragment and lose its state.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            TranslatorsFragment fragment = new TranslatorsFragment();
            fm.beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(
            final Menu menu) {
        // The menu comes from home_options, and returning true shows it.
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
            // The up button returns to the parent activity declared for this one; any other item
            // goes to the superclass.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
