/*
 * Shows the upgrade text, stored as an HTML raw resource, in a TextView under the upgrade title,
 * with the home menu and up navigation.
 */
package com.lorronex.habit.ui;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.util.ResourceReader;

public class UpgradeActivity extends AnalyticsActivity {

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        setTitle(R.string.upgrade_title);
        getSupportActionBar().setTitle(R.string.upgrade_title);
        // The raw resource is read whole into a string and rendered with Html.fromHtml, so only
        // the tags that method supports are styled.
        String upgrade = ResourceReader.readRawResource(this, R.raw.upgrade);
        ((TextView) findViewById(R.id.upgrade_text)).setText(Html.fromHtml(upgrade));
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

}
