/*
 * Shows the end-user license agreement: the raw eula resource is read into a string, parsed as
 * HTML and set on the activity's text view. The options menu comes from home_options. The up
 * button returns to the parent activity, and any other item goes to the superclass.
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

public class EulaActivity extends AnalyticsActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_eula);
		setTitle(R.string.eula_title);
		
		getSupportActionBar().setTitle(R.string.eula_title);
		
		String eulaText = ResourceReader.readRawResource(this, R.raw.eula);
		
		TextView textView = (TextView) findViewById(R.id.eula_text);
		// Html.fromHtml turns the markup into styled text, so the tags in the raw file render
		// instead of showing as plain text.
		textView.setText(Html.fromHtml(eulaText));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
