/*
 * Hosts the screen for adding a habit. On first creation it adds two fragments: HabitAddFragment,
 * built from the launching intent's extras, goes into the content container, and a view-less
 * AccountLoaderFragment is added under the tag "account_info". That loader reports the user's
 * account through onAccountReady. Each accepted account is stored and triggers updateVisibility.
 * The stored account then feeds the settings intent and the purchase menu item.
 */
package com.lorronex.habit.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorronex.habit.R;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.purchase.PurchaseHelper;
import com.lorronex.habit.ui.fragment.AccountLoaderFragment;
import com.lorronex.habit.ui.fragment.HabitAddFragment;
import com.lorronex.habit.util.UiUtils;

public class HabitAddActivity extends AnalyticsActivity implements AccountLoaderFragment.AccountCallback {
	private static final String TAG = HabitAddActivity.class.getSimpleName();
	
	/**
	 * Set between onPause and onResume; while it is set, onAccountReady ignores incoming accounts.
	 */
	private boolean paused;
	/**
	 * Null until the loader delivers an account, so onPrepareOptionsMenu and the settings intent
	 * can receive null before then.
	 */
	private UserAccount userAccount;
	
	private View progressView;
	private View contentView;
	
	private void setContentVisibility(int idToShow) {
		UiUtils.setVisibleIfIdMatches(idToShow, progressView);
		UiUtils.setVisibleIfIdMatches(idToShow, contentView);
	}
	
	/**
	 * Both containers are checked against the content container's id; this runs after each
	 * accepted account.
	 */
	private void updateVisibility() {
		setContentVisibility(contentView.getId());
	}
	
	@Override
	public void onAccountReady(UserAccount account) {
		Log.d(TAG, "onUserAccountAvailable(" + account + ")");
		
		if (!paused && account != null) {
			// Takes the account only if it differs from the held one and is not older by
			// updateTime. Example: with a held updateTime of 200, an incoming 150 is dropped,
			// while an unequal 200 or 250 is taken.
			if ((userAccount == null || !userAccount.equals(account)) && (userAccount == null || userAccount.updateTime <= account.updateTime)) {
				userAccount = account;
				updateVisibility();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_habit_add);
		setTitle(R.string.habit_add_new);
		
		getSupportActionBar().setTitle(R.string.habit_add_new);
		
		progressView = findViewById(R.id.container_progress);
		contentView = findViewById(R.id.container_content);
		
		// Only on first creation: after recreation the FragmentManager restores both fragments
		// itself, so adding them again would duplicate them.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			
			HabitAddFragment habitAddFragment = HabitAddFragment.newInstance(getIntent().getExtras());
			AccountLoaderFragment accountLoaderFragment = new AccountLoaderFragment();

			FragmentTransaction ft = fm.beginTransaction();
			
			ft.add(R.id.habit_add_content, habitAddFragment);
			ft.add(accountLoaderFragment, "account_info");
			
			ft.commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_options, menu);
		
		// Unhides the about and tutorial items of the shared home_options menu for this screen.
		menu.findItem(R.id.menu_about).setVisible(true);
		menu.findItem(R.id.menu_tutorial).setVisible(true);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up returns at once, so neither the purchase helper nor the superclass sees it. Every
			// other item, handled below or not, goes on to PurchaseHelper.handleMenuItem and then
			// the superclass.
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			case R.id.menu_about:
				startActivity(SettingsActivity.createIntent(this, userAccount));
				break;
			case R.id.menu_tutorial:
				startActivity(new Intent(this, WizardActivity.class));
				break;
		}
		
		PurchaseHelper.handleMenuItem(this, item);
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PurchaseHelper.updatePurchaseMenuItem(menu, userAccount);
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}
}
