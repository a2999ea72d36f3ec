/*
 * Walks through the first-run sequence, the journal's week and month views and notes, checking
 * results on screen, in preferences and in stored logs. habits() saves good habits, and
 * mainScreen() passes the licence, tutorial and upgrade screens. The static helpers read the
 * action bar title, the period label, a cell's background resource and the logs of a period's
 * current range. Cell states are told apart by the drawable a cell's background was created from:
 * white for no answer, green for done, red for not done, with a noted variant of green.
 */
package com.lorronex.habit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorronex.habit.R;
import com.lorronex.habit.Screen;
import com.lorronex.habit.StartApp;
import com.lorronex.habit.entity.Habit;
import com.lorronex.habit.entity.HabitLog;
import com.lorronex.habit.model.DateRange;
import com.lorronex.habit.model.Period;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 1, 5 and 6: the first run to the main screen, the journal's week and month pages, notes. */
@RunWith(RobolectricTestRunner.class)
public class HomeJournalTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Saves each name as a good habit, in order, and returns them so tests can query their logs.
     */
    private Habit[] habits(String... names) {
        Habit[] habits = new Habit[names.length];
        for (int i = 0; i < names.length; i++) {
            habits[i] = new Habit();
            habits[i].displayName = names[i];
            habits[i].good = true;
            habits[i].save(cr);
        }
        return habits;
    }

    private static Screen mainScreen() throws Exception {
        StartApp.standIns();
        return Screen.launch(HomeActivity.class).tap("eula_accept").tap("wizard_pager_skip").tap("upgrade_accept");
    }

    /** The title the action bar shows, if any. */
    private static String title(Screen screen) {
        // Takes the first visible TextView child of the action bar, or returns null if there is
        // none.
        ViewGroup bar = screen.find("action_bar");
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) return ((TextView) v).getText().toString();
        }
        return null;
    }

    private static String label(Screen screen) {
        return screen.<TextView>find("habit_log_date").getText().toString();
    }

    private static boolean shows(View cell, int drawable) {
        // Robolectric's shadow records the resource id a drawable was created from, and that id is
        // compared with the expected one.
        return shadowOf(cell.getBackground()).getCreatedFromResId() == drawable;
    }

    private HabitLog[] logs(Habit habit, Period period) {
        // Returns the logs inside the period's current range, the one the journal opens on. The
        // tests answer one cell, so they read element 0.
        return habit.findLogs(cr, period.currentRange(app));
    }

    @Test
    public void firstRunShowsProgressEulaTutorialAndUpgradeThenTheAddScreen() throws Exception {
        StartApp.standIns();
        // The activity is only created and started, so the progress fragment can be checked before
        // the full launch below.
        AppCompatActivity starting = Robolectric.buildActivity(HomeActivity.class).create().start().get();
        assertNotNull(starting.getSupportFragmentManager().findFragmentByTag("progress"));

        Screen screen = Screen.launch(HomeActivity.class);
        assertEquals("Licence agreement", title(screen));
        // The crash report box starts checked. The false value asserted below is read with true as
        // its default, so an unsaved preference would fail.
        assertTrue(screen.texts().contains("Send anonymous crash reports [x]"));
        screen.tap("eula_toogle_acra").tap("eula_accept");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("acra.enable", true));

        assertEquals("Tutorial", title(screen));
        ViewPager pager = screen.find("wizard_pager_content");
        // Five taps move the pager to pages 1 to 5, and the sixth tap leaves the tutorial for the
        // what's-new screen.
        for (int page = 1; page < 6; page++) {
            screen.tap("wizard_pager_next");
            assertEquals(page, pager.getCurrentItem());
        }
        screen.tap("wizard_pager_next");
        assertEquals("What is new", title(screen));
        screen.menu("menu_skip");
        assertTrue(screen.activity instanceof HabitAddActivity);
    }

    @Test
    public void declinedEulaClosesTheApp() throws Exception {
        StartApp.standIns();
        Screen screen = Screen.launch(HomeActivity.class).tap("eula_decline");
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void tutorialFromTheMenuThenWeekCellsAnswerYesNoAndSkip() throws Exception {
        Habit walk = habits("Walk")[0];
        Screen screen = mainScreen().menu("menu_tutorial");
        assertTrue(screen.activity instanceof WizardActivity);
        screen.tap("wizard_pager_skip");
        assertEquals("This week", label(screen));

        // weekday_0 is the first cell of the first habit's week row, whose left-edge drawable has
        // white, green and red variants.
        View first = screen.find("weekday_0");
        assertTrue(shows(first, R.drawable.eventline_bg_left_white));
        screen.tap("weekday_0");
        // A cell with no answer has no Clear item in its popup.
        assertFalse(screen.texts().contains("Clear"));
        screen.tap("habit_action_yes");
        assertTrue(logs(walk, Period.WEEK)[0].isDone());
        assertTrue(shows(first, R.drawable.eventline_bg_left_green));

        screen.tap("weekday_0").tap("habit_action_no");
        assertTrue(logs(walk, Period.WEEK)[0].isSkipped());
        assertTrue(shows(first, R.drawable.eventline_bg_left_red));

        // Skip removes the log rather than storing a third state, so the range holds no logs and
        // the cell is white again.
        screen.tap("weekday_0").tap("habit_action_skip");
        assertEquals(0, logs(walk, Period.WEEK).length);
        assertTrue(shows(first, R.drawable.eventline_bg_left_white));
    }

    /** Cells shown in the first row of each month page the pager holds. */
    private static List<Integer> shownCells(Screen screen) {
        // Counts, for each pager child, the visible monthday cells 0 to 30. An absent id counts as
        // not shown.
        ViewGroup pager = screen.find("habit_log_pager");
        List<Integer> counts = new ArrayList<>();
        for (int p = 0; p < pager.getChildCount(); p++) {
            int n = 0;
            for (int i = 0; i < 31; i++) {
                View cell = pager.getChildAt(p).findViewById(Screen.id("monthday_" + i));
                if (cell != null && cell.getVisibility() == View.VISIBLE) n++;
            }
            counts.add(n);
        }
        return counts;
    }

    @Test
    public void monthPagesGoBackInTimeWithACellPerDayAndTheHostKeepsTheRange() throws Exception {
        Habit walk = habits("Walk")[0];
        // Spinner position 1 switches the journal to months.
        Screen screen = mainScreen().spinner(1);
        DateRange month = Period.MONTH.currentRange(app);
        assertEquals(Period.MONTH.label(app, month), label(screen));
        screen.tap("monthday_0").tap("habit_action_yes");
        assertTrue(logs(walk, Period.MONTH)[0].isDone());
        // Days after today have no popup.
        Calendar cal = Calendar.getInstance();
        // monthday_i is day i+1, so the index DAY_OF_MONTH is tomorrow. On the month's last day
        // there is no later cell, so the check is skipped.
        if (cal.get(Calendar.DAY_OF_MONTH) < cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            assertFalse(screen.find("monthday_" + cal.get(Calendar.DAY_OF_MONTH)).hasOnClickListeners());
        }

        // Back to the last February: its page has 28 or 29 cells, not 31.
        int back = (cal.get(Calendar.MONTH) - Calendar.FEBRUARY + 12) % 12;
        for (int i = 0; i < back; i++) month = Period.MONTH.previousRange(app, month);
        screen.swipe("habit_log_pager", -back);
        assertEquals(Period.MONTH.label(app, month), label(screen));
        cal.setTimeInMillis(month.getStart());
        // At least one pager child must show exactly as many cells as that February has days.
        assertTrue(shownCells(screen).contains(cal.getActualMaximum(Calendar.DAY_OF_MONTH)));

        // The journal opens again at the range shown last.
        screen.nav(3).nav(0);
        assertEquals(Period.MONTH.label(app, month), label(screen));
    }

    @Test
    public void notesAreSavedAndListedForAllHabitsOrTheChosenOne() throws Exception {
        habits("Walk", "Read");
        Screen screen = mainScreen();
        // A note is added after the answer, and the cell then uses the noted green drawable.
        screen.tap("weekday_0").tap("habit_action_yes").tap("weekday_0").tap("habit_action_note")
                .type("habit_log_note", "Walked far").dialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(screen.find("weekday_0"), R.drawable.eventline_bg_left_green_noted));
        // weekday_0#1 is the first cell of the second habit, Read.
        screen.tap("weekday_0#1").tap("habit_action_no").tap("weekday_0#1").tap("habit_action_note")
                .type("habit_log_note", "No book").dialog(AlertDialog.BUTTON_POSITIVE);

        screen.nav(3);
        assertTrue(screen.texts().contains("Walked far"));
        assertTrue(screen.texts().contains("No book"));

        // The notes action of row 1 (Read) must list only Read's note.
        screen.nav(2).tap("quickaction_more#1").tap("habit_action_notes");
        assertTrue(screen.texts().contains("No book"));
        assertFalse(screen.texts().contains("Walked far"));
    }
}
