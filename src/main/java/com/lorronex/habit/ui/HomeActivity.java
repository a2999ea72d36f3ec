/*
 * Hosts the main screen: a string tag names which fragment fills the content area, and updateView
 * picks that tag from the loaded account. Until AccountLoaderFragment delivers an account, a
 * progress screen shows. After that, a pending step from the account's launch state takes
 * priority. Otherwise the action bar becomes a list spinner whose four rows map to tags through
 * NavigationAdapter. Fragment callbacks either store state (date ranges, the chosen habit) or
 * start UserAccountService or HabitLogService. The selected tag and both date ranges are kept
 * across recreation in the saved state.
 */
package com.lorronex.habit.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mobileapptracker.MobileAppTracker;
import com.lorronex.habit.R;
import com.lorronex.habit.app.HabitLogService;
import com.lorronex.habit.app.UserAccountService;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.DateRange;
import com.lorronex.habit.model.Period;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.provider.HabitTable;
import com.lorronex.habit.purchase.PurchaseHelper;
import com.lorronex.habit.ui.fragment.AccountLoaderFragment;
import com.lorronex.habit.ui.fragment.EulaFragment;
import com.lorronex.habit.ui.fragment.HabitListFragment;
import com.lorronex.habit.ui.fragment.HabitLogFragment;
import com.lorronex.habit.ui.fragment.HabitNotesFragment;
import com.lorronex.habit.ui.fragment.LoginFragment;
import com.lorronex.habit.ui.fragment.NoteDialogFragment;
import com.lorronex.habit.ui.fragment.ProgressFragment;
import com.lorronex.habit.ui.fragment.TrendPagerFragment;
import com.lorronex.habit.ui.fragment.UpgradeFragment;
import com.lorronex.habit.ui.fragment.WizardPagerFragment;
import com.lorronex.habit.widget.EventCheckView;

public class HomeActivity extends AnalyticsActivity
implements ActionBar.OnNavigationListener,
		   EulaFragment.Callbacks,
	       HabitListFragment.OnHabitSelectedListener,
	       NoteDialogFragment.NoteDialogListener,
	       HabitLogFragment.HabitLogDateRangeListener,
	       TrendPagerFragment.OnDateRangeChangedListener,
	       UpgradeFragment.UpgradeListener,
	       AccountLoaderFragment.AccountCallback,
	       WizardPagerFragment.WizardListener,
	       EventCheckView.EventActionsListener {
	private static final String TAG = HomeActivity.class.getSimpleName();
	
	/**
	 * Tag of the screen shown or about to be shown; it also picks the spinner row through
	 * NavigationAdapter.tagToPosition and is saved across recreation.
	 */
	private String selectedTag; 
	/**
	 * Range handed to a newly built habit log fragment; it starts as the current week and follows
	 * HabitLogFragment's callbacks.
	 */
	private DateRange habitLogRange;
	/**
	 * Range handed to a newly built trend fragment; it starts as the current year and follows
	 * TrendPagerFragment's callbacks.
	 */
	private DateRange trendRange;
	
	private boolean paused;
	/**
	 * Null until AccountLoaderFragment delivers one, which keeps updateView on the progress
	 * screen.
	 */
	private UserAccount userAccount;
	/**
	 * The fragment last placed in the content area; setting it to null makes toggleFragment build
	 * a fresh one even for an unchanged tag.
	 */
	private Fragment currentFragment = null;
	/**
	 * Habit passed to a new notes fragment; set by onHabitSelected and cleared whenever the
	 * spinner picks a screen.
	 */
	private Habit habitNotes = null;
	
	private void toggleFragment(String tag) {
		Log.d(TAG, "toggleFragment(" + tag + ")");
		
		// Does nothing when the current fragment already has this tag, so repeated updateView
		// calls leave the shown screen alone.
		if (currentFragment == null || !currentFragment.getTag().equals(tag)) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment f = fm.findFragmentByTag(tag);
			
			// A fragment already held under this tag is reused, unless currentFragment was cleared
			// to rebuild it; otherwise a new one is built from the current state.
			if (f != null && currentFragment != null) {
				currentFragment = f;
				
				ft.attach(f);
			} else {
				currentFragment = createFragment(tag);
				
				// replace removes whatever fragment is in the activity's root content view and
				// puts the new one there under this tag, so findFragmentByTag can find it later.
				ft.replace(android.R.id.content, currentFragment, tag);
			}
			
			ft.commit();
		}
	}
	
	/**
	 * Maps a tag, compared without regard to case, to a new fragment. The data screens receive the
	 * current account, ranges and habit when they are built, so later changes to those fields only
	 * reach fragments built afterwards. An unknown tag throws IllegalStateException.
	 */
	private Fragment createFragment(String tag) {
		Log.d(null, "newInstance(" + tag + ")");
		
		Fragment f;
		if ("progress".equalsIgnoreCase(tag)) {
			f = new ProgressFragment();
		} else if ("eula".equalsIgnoreCase(tag)) {
			f = new EulaFragment();
		} else if ("wizard".equalsIgnoreCase(tag)) {
			f = new WizardPagerFragment();
		} else if ("upgrade".equalsIgnoreCase(tag)) {
			f = new UpgradeFragment();
		} else if ("share".equalsIgnoreCase(tag)) {
			f = new LoginFragment();
		} else if ("habit_log".equalsIgnoreCase(tag)) {
			f = HabitLogFragment.newInstance(userAccount, habitLogRange);
		} else if ("trend".equalsIgnoreCase(tag)) {
			f = TrendPagerFragment.newInstance(userAccount, trendRange);
		} else if ("habit_list".equalsIgnoreCase(tag)) {
			f = HabitListFragment.newInstance(userAccount);
		} else if ("habit_notes".equalsIgnoreCase(tag)) {
			f = HabitNotesFragment.newInstance(userAccount, habitNotes);
		} else {
			throw new IllegalStateException();
		}
		
		return f;
	}
	
	/**
	 * Acts only when the mode actually changes, so the adapter and callbacks are not rebuilt on
	 * every updateView.
	 */
	private void setNavigationMode(int mode) {
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar.getNavigationMode() != mode) {
			if (mode == ActionBar.NAVIGATION_MODE_STANDARD) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setDisplayShowTitleEnabled(true);
			}
			
			if (mode == ActionBar.NAVIGATION_MODE_LIST) {
				NavigationAdapter navigationAdapter = new NavigationAdapter(this);

				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				actionBar.setListNavigationCallbacks(navigationAdapter, this);
				// tagToPosition gives -1 for null or for a setup tag; clamping turns that into
				// position 0, the habit log row.
				actionBar.setSelectedNavigationItem(Math.max(NavigationAdapter.tagToPosition(selectedTag), 0));
			}
		}
	}
	
	/**
	 * Null or empty gives false, as do the five setup and status tags; any other tag, including
	 * the four list screens, gives true.
	 */
	private boolean isNavigableTag(String tag) {
		return (!TextUtils.isEmpty(tag) && 
				!"progress".equalsIgnoreCase(tag) &&
				!"eula".equalsIgnoreCase(tag) && 
				!"wizard".equalsIgnoreCase(tag) && 
				!"upgrade".equalsIgnoreCase(tag) && 
				!"share".equalsIgnoreCase(tag));
	}
	
	private void openAddHabit() {
		// Without a subscription only three habits are allowed: with 2 the add screen opens, with
		// 3 the purchase dialog shows. An account not yet loaded counts as not subscribed.
		if ((userAccount != null && userAccount.isSubscribed()) || HabitTable.count(getContentResolver()) < 3) {
			startActivity(new Intent(this, HabitAddActivity.class));
		} else {
			PurchaseHelper.showPurchaseDialog(this);
		}
	}
	
	/**
	 * Progress while no account is loaded, then a pending launch step, and otherwise the list
	 * screens.
	 */
	private void updateView() {
		Log.d(TAG, "updateView() selectedTag:" + selectedTag);
		
		if (userAccount == null) {
			setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			
			toggleFragment("progress");	
		} else {
			// A non-empty step tag becomes the shown screen, so it must be one createFragment
			// knows, or toggleFragment throws.
			String nextTag = userAccount.launchState.pendingStep(this);
			Log.d(TAG, "updateView() tag:" + nextTag);
			
			if (!TextUtils.isEmpty(nextTag)) {
				selectedTag = nextTag;
				
				setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			} else {
				// With no habits at all, the user goes straight to the add screen and this
				// activity finishes; the return skips toggling a fragment in a closing activity.
				if (HabitTable.count(getContentResolver()) == 0) {
					startActivity(new Intent(this, HabitAddActivity.class));
					finish();
					return;
				} else if (TextUtils.isEmpty(selectedTag)) {
					selectedTag = "habit_log";
				}
				
				// The mode switch runs before the toggle, so the spinner row is chosen from the
				// already updated selectedTag.
				setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			}
			
			toggleFragment(selectedTag);
		}
	}
	
	@Override
	public void onHabitSelected(Habit habit) {
		habitNotes = habit;
		selectedTag = "habit_notes";
		updateView();
		
		// After updateView shows the notes screen, the spinner is moved to row 3 so it matches
		// what is shown.
		final int position = Math.max(NavigationAdapter.tagToPosition(selectedTag), 0);
		getSupportActionBar().setSelectedNavigationItem(position);
	}
	
	@Override
	public void onEventActions(HabitLog event) {
		NoteDialogFragment.show(getSupportFragmentManager(), null, event);
	}
	
	@Override
	public void onAccountReady(UserAccount account) {
		Log.d(TAG, "onUserAccountAvailable(" + account + ")");
		
		if (!paused && account != null) {
			// Same filter as the add screen: only while resumed, only a non-null account, and only
			// one that differs from the held one and is not older by updateTime (held 200,
			// incoming 150 is dropped).
			if ((userAccount == null || !userAccount.equals(account)) && (userAccount == null || userAccount.updateTime <= account.updateTime)) {
				userAccount = account;
				// Clearing this makes the following toggleFragment rebuild the screen with the new
				// account even if the tag stays the same.
				currentFragment = null;
				
				updateView();
				// Reruns onPrepareOptionsMenu so the purchase item reflects the new account.
				invalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public void onDateRangeChanged(DateRange dateRange) {
		Log.d(TAG, "onTrendDateRangeSelected(" + dateRange + ")");
		// Only stored: it reaches a trend fragment built later and the saved state, not the one
		// now shown.
		trendRange = dateRange;
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Log.d(TAG, "onNavigationItemSelected(" + itemPosition + ")");
		
		boolean handled;
		// Rows 0 to 3 are the list screens; picking the one already shown does nothing, and any
		// other position is reported as unhandled.
		switch (itemPosition) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (NavigationAdapter.tagToPosition(selectedTag) != itemPosition) {
					selectedTag = NavigationAdapter.positionToTag(itemPosition);
					// A notes screen opened from the spinner has no chosen habit.
					habitNotes = null;
		
					toggleFragment(selectedTag);
				}
				
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		
		return handled;
	}
	
	@Override
	public void onNoteSaved(HabitLog event) {
		startService(HabitLogService.createSaveIntent(this, event, true));
	}
	
	@Override
	public void onHabitLogDateRangeSelected(DateRange dateRange) {
		Log.d(TAG, "onHabitLogDateRangeSelected(" + dateRange + ")");
		this.habitLogRange = dateRange;
	}
	
	@Override
	public void onAcraToggled(boolean enabled) {
		startService(UserAccountService.getEnableAcraIntent(this, enabled));
	}
	
	/**
	 * These setup callbacks only start the service and do not change the screen; updateView runs
	 * again only from onCreate, onHabitSelected and onAccountReady.
	 */
	@Override
	public void onEulaAccepted() {
		startService(UserAccountService.getEulaAcceptedIntent(this));
	}
	
	@Override
	public void onEulaDeclined() {
		// Declining the agreement closes the activity.
		finish();
	}
	
	@Override
	public void onWizardFinished() {
		startService(UserAccountService.getWizardAcceptedIntent(this));
	}
	
	@Override
	public void onUpgradeAccepted() {
		startService(UserAccountService.getUpgradeAcceptedIntent(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		MobileAppTracker.init(getApplicationContext(), "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
		final MobileAppTracker tracker = MobileAppTracker.getInstance();
        tracker.setReferralSources(this);
        tracker.setDebugMode(true);
        tracker.setAllowDuplicates(false);
        tracker.setExistingUser(false);
        
        // Looks up the advertising id off the main thread
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// getAdvertisingIdInfo blocks, and it must not be called on the main thread;
					// any failure is only logged.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					tracker.setGoogleAdvertisingId(adInfo.getId());
					tracker.setGoogleAdTrackingLimited(adInfo.isLimitAdTrackingEnabled());
				} catch (Exception e) {
					Log.e(TAG, null, e);
				}
			}
		}).start();
		
		// Defaults; after recreation they are replaced below by the saved ranges.
		habitLogRange = Period.WEEK.currentRange(this);
		trendRange = Period.YEAR.currentRange(this);
		
		// The loader is added only on first creation; after recreation the FragmentManager
		// restores it under the same tag.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			AccountLoaderFragment accountLoaderFragment = new AccountLoaderFragment();
			
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(accountLoaderFragment, "account_info");
			ft.commit();
		} else {
			// These keys must match the ones written in onSaveInstanceState.
			selectedTag = savedInstanceState.getString("selected_tag");
			habitLogRange = savedInstanceState.getParcelable("habit_log_daterange");
			trendRange = savedInstanceState.getParcelable("trend_daterange");
		}
		
		// Without an account yet, this shows the progress screen; the real screen follows once
		// onAccountReady accepts one.
		updateView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_habit_add:
				openAddHabit();
				break;
			case R.id.menu_habit_delete_all:
				// Only asks for confirmation here; the rows are deleted in ClearHabitsDialog's OK
				// handler.
				ClearHabitsDialog.newInstance().show(getSupportFragmentManager(), null);
				break;
			case R.id.menu_about:
				startActivity(SettingsActivity.createIntent(this, userAccount));
				break;
			case R.id.menu_tutorial:
				startActivity(new Intent(this, WizardActivity.class));
				break;
		}
		
		// Every item reaches the purchase helper and then the superclass, whether or not it was
		// handled above.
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
		// The purchase item is updated only on the list screens, not during progress or setup
		// steps.
		if (isNavigableTag(selectedTag)) {
			PurchaseHelper.updatePurchaseMenuItem(menu, userAccount);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		paused = false;
		
		// The rate prompt is likewise limited to the list screens; the session measure and the app
		// activation below run on every resume.
		if (isNavigableTag(selectedTag)) {
			PurchaseHelper.maybeShowRateDialog(this);
		}
		
		MobileAppTracker.getInstance().measureSession();
		AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("selected_tag", selectedTag);
		outState.putParcelable("habit_log_daterange", habitLogRange);
		outState.putParcelable("trend_daterange", trendRange);
	}
	
	/**
	 * Asks before deleting all habits. OK deletes at HabitTable.CONTENT_URI with a null selection
	 * and null arguments, which by content resolver convention matches every row. Cancel only
	 * dismisses the dialog.
	 */
	public static final class ClearHabitsDialog extends DialogFragment {
		public static ClearHabitsDialog newInstance() {
			return new ClearHabitsDialog();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.dialog_delete_title);
			builder.setMessage(R.string.dialog_habit_delete_all_message);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContentResolver resolver = getActivity().getContentResolver();
					resolver.delete(HabitTable.CONTENT_URI, null, null);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
	}
	
	/**
	 * Supplies the four spinner rows. TITLES and ICONS are parallel arrays indexed by row
	 * position, in the same order as tagToPosition and positionToTag, so all four must change
	 * together.
	 */
	private static final class NavigationAdapter extends BaseAdapter {
		private static final int[] TITLES = {
			R.string.title_habit_log,
			R.string.title_trend,
			R.string.title_habit_list,
			R.string.title_notes					
		};
		
		private static final int[] ICONS = {
			R.drawable.header_btn_ic_journal,
			R.drawable.header_btn_ic_trend,
			R.drawable.header_btn_ic_lifestyle,
			R.drawable.header_btn_ic_notes
		};
		
		private final LayoutInflater inflater;
		
		public NavigationAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
        /**
         * Gives -1 for null or any other tag; callers clamp it with Math.max.
         */
        private static int tagToPosition(String tag) {
            return "habit_log".equalsIgnoreCase(tag) ? 0 :
                 "trend".equalsIgnoreCase(tag) ? 1 :
                 "habit_list".equalsIgnoreCase(tag) ? 2 :
                 "habit_notes".equalsIgnoreCase(tag) ? 3 : -1;
        }  
 
        /**
         * Inverse of tagToPosition; it returns null outside 0 to 3.
         */
        private static String positionToTag(int position) {
            switch (position) {
                case 0:
                    return "habit_log";
                case 1:
                    return "trend";
                case 2:
                    return "habit_list";
                case 3:
                    return "habit_notes";
            }
            
            return null;
        }
        
        @Override
        public int getCount() {
        	return TITLES.length;
        }
        
        @Override
        public Object getItem(int position) {
            // Rows carry no item object; the navigation callback works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Reuses a recycled row when one is given and only inflates a new row when there is
        	// none.
        	View view = convertView;
        	if (view == null) {
        		view = inflater.inflate(R.layout.list_item_header_section, parent, false);
            }
            
            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            TextView label = (TextView) view.findViewById(android.R.id.text1);
            
            label.setText(TITLES[position]);
            icon.setImageResource(ICONS[position]);

            return view;
        }
	}
}
