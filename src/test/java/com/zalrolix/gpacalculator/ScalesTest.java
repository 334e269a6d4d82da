/*
 * Drives the choice of grading scale through the app's screens under Robolectric, then checks
 * shared preferences and the TermsData table. The welcome helper walks the welcome pages and picks
 * a spinner position. The scales helper reaches the scales screen through the main menu and
 * Settings. Each scale test stores an earlier scale before seeding two terms, so the later change
 * can be seen rewriting the stored GPAs. The custom-scale test checks that grade rows persist as
 * numbered preferences that the welcome screen reads back.
 */
package com.zalrolix.gpacalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScalesTest {

    /** Goes through the four welcome pages, picks the scale at the given position and gets started. */
    private static Activity welcome(WelcomeScreenActivity welcome, int scalePosition) {
        Button next = welcome.findViewById(R.id.next_button);
        // Three clicks move from page 1 to page 4, and App.idle runs after each click before the
        // next one.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            App.idle();
        }
        // On the last page the same button reads "Get started", so the next click leaves the
        // welcome screen.
        assertEquals("Get started", next.getText().toString());
        ((Spinner) welcome.findViewById(R.id.calculationScale)).setSelection(scalePosition);
        next.performClick();
        return App.next(welcome);
    }

    private static String gpa(int id) {
        // The ID is bound as a query argument, the GPA is read as a string for callers to parse,
        // and the cursor is closed before returning.
        Cursor cursor = new DatabaseHelper(App.context()).getReadableDatabase()
                .rawQuery("SELECT GPA FROM TermsData WHERE ID = ?", new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        String gpa = cursor.getString(0);
        cursor.close();
        return gpa;
    }

    private static void addTerms() {
        MainActivity main = MainScreenTest.main();
        // Term 1 is seeded with a GPA of 3.5 and term 2 with -1.0; the scale tests expect these to
        // read back as -3 and -1.
        MainScreenTest.addTerm(main.databaseWriter, "3.5", "7", "2");
        MainScreenTest.addTerm(main.databaseWriter, "-1.0", "0", "0");
    }

    @Test
    public void firstRunWelcomeSavesTheChosenScale() {
        Activity main = welcome(App.launch(), 1);
        assertTrue(main instanceof MainActivity);
        // Spinner position 1 is saved as "2", one past the position; the next test saves position
        // 2 as "3".
        assertEquals("2", App.preferences().getString("calculation_scale", null));
        assertFalse(App.preferences().getBoolean("first_time", true));
    }

    @Test
    public void anotherScaleOnTheWelcomePageTurnsStoredGpasToUpdate() {
        // Scale "1" is stored before the terms exist, so picking another scale afterwards counts
        // as a change.
        App.preferences().edit().putString("calculation_scale", "1").commit();
        addTerms();
        welcome(App.start(new Intent(App.context(), WelcomeScreenActivity.class)), 2);
        assertEquals("3", App.preferences().getString("calculation_scale", null));
        assertEquals(-3, Double.parseDouble(gpa(1)), 0);
        assertEquals(-1, Double.parseDouble(gpa(2)), 0);
    }

    /** Opens the scales screen from Settings, as the user does. */
    private static ScalesActivity scales() {
        MainActivity main = MainScreenTest.main();
        shadowOf(main).clickMenuItem(R.id.settings);
        SettingsActivity settings = App.next(main);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        // Settings places its preferences fragment in android.R.id.content, which is how the
        // calculation_scale entry is reached.
        fragment.findPreference("calculation_scale").performClick(fragment.getPreferenceScreen());
        return App.next(settings);
    }

    @Test
    public void pickingAScaleAfterTheWarningTurnsStoredGpasToUpdate() {
        // The stored scale "1" is why scale1 starts checked.
        App.preferences().edit().putBoolean("first_time", false).putString("calculation_scale", "1").commit();
        addTerms();
        ScalesActivity scales = scales();
        CheckBox scale1 = scales.findViewById(R.id.scale1Check);
        CheckBox scale2 = scales.findViewById(R.id.scale2Check);
        assertTrue(scale1.isChecked());

        // The checkbox gets a touch-up event rather than a click, and the warning it raises
        // becomes the latest dialog.
        scale2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // The assertions below check that scale2 is checked, scale1 is cleared and the GPAs are
        // rewritten only after this confirmation.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();

        assertTrue(scale2.isChecked());
        assertFalse(scale1.isChecked());
        assertEquals("2", App.preferences().getString("calculation_scale", null));
        assertEquals(-3, Double.parseDouble(gpa(1)), 0);
        assertEquals(-1, Double.parseDouble(gpa(2)), 0);
    }

    private static void fill(TableLayout table, int row, String grade, String percentage, String points) {
        GradeItem item = (GradeItem) table.getChildAt(row);
        ((EditText) item.findViewById(R.id.grade)).setText(grade);
        ((EditText) item.findViewById(R.id.percentage)).setText(percentage);
        ((EditText) item.findViewById(R.id.points)).setText(points);
    }

    @Test
    public void customScaleRowsAreAddedRemovedAndKept() {
        App.preferences().edit().putBoolean("first_time", false).commit();
        TableLayout table = scales().findViewById(R.id.table_layout);
        Button add = table.findViewById(R.id.add_grade);
        Button remove = table.findViewById(R.id.remove_grade);
        // While no row has been filled in, the button for adding another row stays disabled.
        assertFalse(add.isEnabled());

        fill(table, 1, "A", "90–100", "4");
        add.performClick();
        fill(table, 2, "B", "80–89", "3");
        add.performClick();
        fill(table, 3, "C", "70–79", "2");
        remove.performClick();

        // Trace: three children to start, two adds make five, and one remove makes four. The
        // dropped third row also loses its grade3 preference, while row 2 stays saved as grade2,
        // percentage2 and points2.
        assertEquals(4, table.getChildCount());
        assertTrue(add.isEnabled());
        assertEquals("B", App.preferences().getString("grade2", null));
        assertEquals("80–89", App.preferences().getString("percentage2", null));
        assertEquals("3", App.preferences().getString("points2", null));
        assertFalse(App.preferences().contains("grade3"));

        WelcomeScreenActivity welcome = App.start(new Intent(App.context(), WelcomeScreenActivity.class));
        for (int page = 1; page < 4; page++) {
            welcome.findViewById(R.id.next_button).performClick();
            App.idle();
        }
        TableLayout welcomeTable = welcome.findViewById(R.id.table_layout);
        // Walked to its last page, the welcome screen builds its table from the same saved rows,
        // so it also shows four children with "A" in row 1.
        assertEquals(4, welcomeTable.getChildCount());
        assertEquals("A", ((EditText) welcomeTable.getChildAt(1).findViewById(R.id.grade)).getText().toString());

        remove.performClick();
        remove.performClick();
        // Two removes starting from four children end at three, with row 1's grade emptied and
        // remove disabled. The last grade row is therefore cleared rather than removed.
        assertEquals(3, table.getChildCount());
        assertEquals("", ((EditText) table.getChildAt(1).findViewById(R.id.grade)).getText().toString());
        assertFalse(remove.isEnabled());
    }
}
