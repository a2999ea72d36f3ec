/*
 * Exercises the habit list screen against the content provider. It covers the row texts with entry
 * counts, drag reordering, rebuilding when the stored account changes, and updating and deleting
 * through the popup, the context menu and the delete-all menu. Each test starts from list(), which
 * holds three good habits with logs only for the first. Results are read through habits(), which
 * reads the table in position order, and logs(), which counts every log row.
 */
package com.lorronex.habit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.lorronex.habit.Screen;
import com.lorronex.habit.StartApp;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.UserAccount;
import com.lorronex.habit.provider.HabitLogTable;
import com.lorronex.habit.provider.HabitTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the habit list, its reordering by the grabber, the update dialog and deleting. */
@RunWith(RobolectricTestRunner.class)
public class HabitListTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /** Three habits, two logs for the first, and the list screen after the first run. */
    private Screen list() throws Exception {
        // Saved in this order, so the rows show Walk, Read, Swim and the quickaction_more#1 taps
        // below act on Read.
        for (String name : new String[] {"Walk", "Read", "Swim"}) {
            Habit habit = new Habit();
            habit.displayName = name;
            habit.good = true;
            habit.save(cr);
        }
        // One day in milliseconds is 86,400,000. The two logs fall one and two days back, so Walk
        // shows 2 entries and the others show 0.
        long day = 24 * 60 * 60 * 1000L;
        new HabitLog(1, System.currentTimeMillis() - day, 1).save(cr, true);
        new HabitLog(1, System.currentTimeMillis() - 2 * day, 2).save(cr, true);
        StartApp.standIns();
        return Screen.launch(HomeActivity.class).tap("eula_accept").tap("wizard_pager_skip").tap("upgrade_accept").nav(2);
    }

    private String habits() {
        String out = "";
        for (Habit habit : HabitTable.queryHabits(cr, HabitTable.CONTENT_URI, null, null, "habit.position")) {
            out += habit.displayName + (habit.good ? "+" : "-") + " ";
        }
        return out;
    }

    /**
     * Counts the log rows of all habits, and try-with-resources closes the cursor.
     */
    private int logs() {
        try (Cursor cursor = cr.query(HabitLogTable.CONTENT_URI, HabitLogTable.PROJECTION, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void rowsShowCountsAndDragReorders() throws Exception {
        Screen screen = list();
        // The habits are saved during the test, so their added date is today in the activity's
        // locale date format.
        String added = DateFormat.getDateFormat(screen.activity).format(System.currentTimeMillis());
        assertTrue(screen.texts(), screen.texts().contains("Walk\nGood\nAdded " + added + ", 2 entries\nRead\nGood\nAdded " + added + ", 0 entries\nSwim"));

        // Dragging row 0 onto row 2 moves Walk to the end and shifts the others up, so Walk Read
        // Swim becomes Read Swim Walk in both the stored positions and the shown rows.
        screen.drag("grabber_container#0", "grabber_container#2");
        assertEquals("Read+ Swim+ Walk+ ", habits());
        assertTrue(screen.texts().startsWith("Read\n"));
        // Row 2 (Walk) onto row 1 puts it back between Read and Swim.
        screen.drag("grabber_container#2", "grabber_container#1");
        assertEquals("Read+ Walk+ Swim+ ", habits());

        // An account saved while the list shows: the list is built again with the new account.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.activity);
        UserAccount account = UserAccount.fromPreferences(prefs, 1);
        account.rateState.displayed++;
        account.save(prefs);
        // Lets the screen react to the saved account before the fragment's arguments are checked.
        screen.idle();
        Fragment list = ((FragmentActivity) screen.activity).getSupportFragmentManager().findFragmentByTag("habit_list");
        // The fragment's USER_ACCOUNT argument must carry the incremented displayed count, and the
        // order left by the drags must stay.
        assertEquals(account.rateState.displayed, ((UserAccount) list.getArguments().getParcelable("USER_ACCOUNT")).rateState.displayed);
        assertTrue(screen.texts(), screen.texts().startsWith("Read\n"));
    }

    @Test
    public void updateAndDeleteFromPopupAndContextMenuThenDeleteAll() throws Exception {
        Screen screen = list();
        // Row 1 is Read. Renaming it to Run and tapping the good toggle stores it as not good,
        // since it started good.
        screen.tap("quickaction_more#1").tap("habit_action_update")
                .type("habit_update_name", "Run").tap("habit_update_is_good").dialog(-1);
        assertEquals("Walk+ Run- Swim+ ", habits());

        // The context menu's delete asks first; cancel keeps the habit, OK removes it with its logs.
        screen.longTap("android:text1#0").item("android:select_dialog_listview", 1).dialog(-2);
        assertEquals("Walk+ Run- Swim+ ", habits());
        screen.longTap("android:text1#0").item("android:select_dialog_listview", 1).dialog(-1);
        assertEquals("Run- Swim+ ", habits());
        // Walk held both logs, so deleting it empties the log table.
        assertEquals(0, logs());

        screen.tap("quickaction_more#1").tap("habit_action_delete").dialog(-1);
        assertEquals("Run- ", habits());

        // Delete-all is cancelled first and then confirmed. With no habits left, the app moves to
        // the add screen.
        screen.menu("menu_habit_delete_all").dialog(-2);
        assertEquals("Run- ", habits());
        screen.menu("menu_habit_delete_all").dialog(-1);
        assertEquals("", habits());
        assertTrue(screen.activity instanceof HabitAddActivity);
    }
}
