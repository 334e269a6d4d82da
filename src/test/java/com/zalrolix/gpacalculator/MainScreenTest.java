/*
 * Robolectric tests of the terms list. They start MainActivity directly and add terms either
 * through the add button or straight into TermsData. They then check the list, the cumulative GPA
 * and the database. Starting a second MainActivity is how the tests see data reloaded, since
 * onResume rebuilds the list from the database. The helpers find a TermItem by its position in
 * terms_layout and read its text views.
 */
package com.zalrolix.gpacalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static MainActivity main() {
        return App.start(new Intent(App.context(), MainActivity.class));
    }

    static TermItem term(MainActivity main, int index) {
        return (TermItem) ((LinearLayout) main.findViewById(R.id.terms_layout)).getChildAt(index);
    }

    static int terms(MainActivity main) {
        return ((LinearLayout) main.findViewById(R.id.terms_layout)).getChildCount();
    }

    static String text(TermItem term, int id) {
        return ((TextView) term.findViewById(id)).getText().toString();
    }

    @Test
    public void addRenameAndOpenTerms() {
        MainActivity main = main();
        main.findViewById(R.id.add_term).performClick();
        main.findViewById(R.id.add_term).performClick();
        assertEquals(2, terms(main));
        // The second term was just added with GPA -1, which shows as the word NEW.
        assertEquals("NEW", text(term(main, 1), R.id.gpaTextView));
        ((EditText) term(main, 1).findViewById(R.id.termNameEditText)).setText("Spring");

        // TermActivity reads its title from TermsData, so "Spring" in the title shows that the
        // typed name was already stored.
        term(main, 1).findViewById(R.id.openTermButton).performClick();
        TermActivity term = App.next(main);
        assertEquals(2, term.termNumber);
        assertEquals("Spring", term.getTitle().toString());

        // A new MainActivity reads both terms back; the first was never named and so has an empty
        // name.
        MainActivity reopened = main();
        assertEquals(2, terms(reopened));
        assertEquals("Spring", text(term(reopened, 1), R.id.termNameEditText));
        assertEquals("", text(term(reopened, 0), R.id.termNameEditText));
    }

    @Test
    public void cumulativeGpaCountsOnlyTermsWithAGpa() {
        MainActivity main = main();
        SQLiteDatabase database = main.databaseWriter;
        // Only the first two rows count: (9 + 16) / (3 + 4) = 25 / 7, about 3.571, shown with two
        // places as 3.57. The -1.0 and -3 rows fail the GPA >= 0 filter.
        addTerm(database, "3.0", "9", "3");
        addTerm(database, "4.0", "16", "4");
        addTerm(database, "-1.0", "0", "0");
        addTerm(database, "-3", "0", "0");

        // Restarted, because rows inserted directly reach the list only when it is rebuilt.
        main = main();
        assertEquals("3.57", ((TextView) main.findViewById(R.id.cumulative_gpa)).getText().toString());
        // Index 3 is the fourth row, the one holding the -3 marker.
        assertEquals("UPDATE", text(term(main, 3), R.id.gpaTextView));
    }

    @Test
    public void cumulativeGpaWithoutTermsIsAWord() {
        assertEquals("NEW", ((TextView) main().findViewById(R.id.cumulative_gpa)).getText().toString());
    }

    @Test
    public void deletingATermRenumbersTheRest() {
        MainActivity main = main();
        for (int i = 0; i < 3; i++)
            main.findViewById(R.id.add_term).performClick();
        ((EditText) term(main, 2).findViewById(R.id.termNameEditText)).setText("Third");
        // A course in Term3 lets the test check that the table keeps its data under its new name.
        main.databaseWriter.execSQL("INSERT INTO Term3 (Course) VALUES ('Physics')");

        shadowOf(main).clickMenuItem(R.id.select);
        // The title changes from a check made on the item itself.
        term(main, 1).setChecked(true);
        assertEquals("1 selected", main.getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.delete);

        // Term 2 is gone, and the old term 3 now shows number 2 and keeps its name.
        assertEquals(2, terms(main));
        assertEquals("2", text(term(main, 1), R.id.termNumberTextView));
        assertEquals("Third", text(term(main, 1), R.id.termNameEditText));
        Cursor ids = main.databaseWriter.rawQuery("SELECT ID, Name FROM TermsData ORDER BY ID", null);
        assertTrue(ids.moveToNext());
        assertEquals(1, ids.getInt(0));
        assertTrue(ids.moveToNext());
        assertEquals(2, ids.getInt(0));
        assertEquals("Third", ids.getString(1));
        assertFalse(ids.moveToNext());
        ids.close();
        Cursor course = main.databaseWriter.rawQuery("SELECT Course FROM Term2", null);
        assertTrue(course.moveToNext());
        assertEquals("Physics", course.getString(0));
        course.close();
        // sqlite_master lists tables by name; no Term3 left means the table was renamed, not
        // copied.
        Cursor term3 = main.databaseWriter.rawQuery("SELECT name FROM sqlite_master WHERE name = 'Term3'", null);
        assertEquals(0, term3.getCount());
        term3.close();

        term(main, 1).findViewById(R.id.openTermButton).performClick();
        assertEquals("Third", App.<TermActivity>next(main).getTitle().toString());
    }

    /**
     * Values are strings, as MainFragment parses them; no ID is given here.
     */
    static void addTerm(SQLiteDatabase database, String gpa, String points, String credits) {
        ContentValues values = new ContentValues();
        values.put("GPA", gpa);
        values.put("Points", points);
        values.put("Credits", credits);
        database.insert("TermsData", null, values);
    }
}
