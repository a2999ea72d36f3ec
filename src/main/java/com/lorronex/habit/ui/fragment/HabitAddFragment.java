/*
 * Lets the user create a habit either by typing a name and choosing good or bad, or by tapping a
 * template from a fixed list. A template tap fills the same inputs and saves at once. Saving
 * writes the habit through the content resolver and starts a background task that posts to
 * Facebook and Twitter wherever that session is present, enabled for habits and valid. It then
 * opens HomeActivity and finishes the current activity. The template list is built from two
 * parallel string arrays in the resources.
 */
package com.lorronex.habit.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorronex.habit.R;
import com.lorronex.habit.app.App;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.model.FacebookSession;
import com.lorronex.habit.model.TwitterSession;
import com.lorronex.habit.ui.HomeActivity;

public class HabitAddFragment extends ListFragment implements View.OnClickListener {

    /**
     * Builds its rows once from resources. The names array and the is-good array are read by the
     * same index, so the second must be at least as long as the first. An entry counts as good
     * when it equals the good template string, ignoring case; any other value is bad.
     */
    private static final class TemplateAdapter extends BaseAdapter {

        private final Habit[] habits;
        private final LayoutInflater inflater;

        private TemplateAdapter(Context context) {
            String good = context.getString(R.string.habit_template_good);

            String[] displayNames = context.getResources().getStringArray(R.array.habit_template_name);
            String[] goodValues = context.getResources().getStringArray(R.array.habit_template_is_good);
            habits = new Habit[displayNames.length];
            for (int i = 0; i < displayNames.length; i++) {
                habits[i] = new Habit();
                habits[i].displayName = displayNames[i];
                habits[i].good = good.equalsIgnoreCase(goodValues[i]);
            }

            inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public Habit getHabit(int position) {
            return habits[position];
        }

        @Override
        public int getCount() {
            return habits.length;
        }

        @Override
        public Object getItem(int position) {
            return getHabit(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id because the template list never changes after
            // construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is available to reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_habit_template, parent, false);
            }

            TextView displayName = (TextView) convertView.findViewById(android.R.id.text1);
            TextView isGood = (TextView) convertView.findViewById(android.R.id.text2);

            Habit habit = habits[position];
            displayName.setText(habit.displayName);
            isGood.setText(habit.good ? R.string.habit_template_good : R.string.habit_template_bad);

            return convertView;
        }
    }

    public static HabitAddFragment newInstance(Bundle args) {
        HabitAddFragment fragment = new HabitAddFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private EditText nameInput;
    private ToggleButton goodToggle;

    private TemplateAdapter templateAdapter;

    /**
     * An empty name sets an error on the field and returns before anything is saved. The name and
     * flag are captured as finals so the background task can use them, and the task holds the
     * activity context. Navigation to HomeActivity starts right after execute, without waiting for
     * the shares to finish.
     */
    private void saveHabit() {
        final String name = nameInput.getText().toString();
        final boolean good = goodToggle.isChecked();

        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.error_habit_name_empty));
            nameInput.requestFocus();
            return;
        }

        final Context context = getActivity();
        Habit habit = new Habit();
        habit.displayName = name;
        habit.good = good;
        habit.save(context.getContentResolver());

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                App app = (App) context.getApplicationContext();

                FacebookSession facebook = app.getFacebook();
                if ((facebook != null) && facebook.isHabitEnabled() && facebook.isValid()) {
                    // The Facebook text takes the session's full name and the habit name as format
                    // arguments; the Twitter text takes only the habit name.
                    int resId = good ? R.string.facebook_share_good_habit : R.string.facebook_share_bad_habit;
                    String message = context.getString(resId, facebook.getFullName(), name);
                    facebook.share(context, message);
                }

                TwitterSession twitter = app.getTwitter();
                if ((twitter != null) && twitter.isHabitEnabled() && twitter.isValid()) {
                    int resId = good ? R.string.twitter_share_good_habit : R.string.twitter_share_bad_habit;
                    twitter.share(context.getString(resId, name), null);
                }

                return null;
            }
        }.execute();

        getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
        getActivity().finish();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The template values are copied into the inputs before saving, so saveHabit validates and
        // stores them exactly as it would a manual entry.
        Habit habit = templateAdapter.getHabit(position);
        nameInput.setText(habit.displayName);
        goodToggle.setChecked(habit.good);

        saveHabit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter needs the activity for its resources, so it is built once the activity
        // exists.
        templateAdapter = new TemplateAdapter(getActivity());
        setListAdapter(templateAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.habit_add_save:
                saveHabit();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_habit_add, container, false);

        View saveButton = rootView.findViewById(R.id.habit_add_save);
        nameInput = (EditText) rootView.findViewById(R.id.habit_add_name);
        goodToggle = (ToggleButton) rootView.findViewById(R.id.habit_add_is_good);

        saveButton.setOnClickListener(this);

        return rootView;
    }
}
