/*
 * Drives the add-habit flow through the UI and checks the stored habits after each step. The
 * helper turns the habit table, in position order, into one string of names with + or - for the
 * good flag, so each assertion compares the whole stored list at once. The single test first
 * passes the first-run screens. It then checks that an empty name is refused, that a typed habit
 * and two templates are stored in order, and that a fourth add leaves the count at three and shows
 * the limit text.
 */
package com.lorronex.habit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.widget.TextView;

import com.lorronex.habit.Screen;
import com.lorronex.habit.StartApp;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.provider.HabitTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: adding habits, typed or from a template, up to the free version's limit. */
@RunWith(RobolectricTestRunner.class)
public class HabitAddTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds a string such as "Walk- Smoking- " from the habits sorted by habit.position. An empty
     * table gives "", which the test uses to show that nothing was saved.
     */
    private String habits() {
        String out = "";
        for (Habit habit : HabitTable.queryHabits(cr, HabitTable.CONTENT_URI, null, null, "habit.position")) {
            out += habit.displayName + (habit.good ? "+" : "-") + " ";
        }
        return out;
    }

    @Test
    public void typedAndTemplateHabitsUpToThreeThenThePurchaseDialog() throws Exception {
        StartApp.standIns();
        Screen screen = Screen.launch(HomeActivity.class).tap("eula_accept").tap("wizard_pager_skip").tap("upgrade_accept");
        assertTrue(screen.activity instanceof HabitAddActivity);

        // Saving with an empty name must set an error on the name field and store no habit.
        screen.tap("habit_add_save");
        assertNotNull(screen.<TextView>find("habit_add_name").getError());
        assertEquals("", habits());

        // The expected "Walk-" below shows the habit is stored as not good after the
        // habit_add_is_good tap.
        screen.type("habit_add_name", "Walk").tap("habit_add_is_good").tap("habit_add_save");
        assertTrue(screen.activity instanceof HomeActivity);
        // Positions 4 and 0 of the template list are added in that order after Walk, and the
        // assertion pins them as Smoking (bad) and Exercise (good).
        screen.menu("menu_habit_add").item("android:list", 4);
        screen.menu("menu_habit_add").item("android:list", 0);
        assertTrue(screen.activity instanceof HomeActivity);
        assertEquals("Walk- Smoking- Exercise+ ", habits());

        // The fourth habit needs a subscription.
        screen.menu("menu_habit_add");
        assertTrue(screen.activity instanceof HomeActivity);
        assertTrue(screen.texts().contains("Free version limit reached"));
        assertEquals(3, HabitTable.count(cr));
    }
}
