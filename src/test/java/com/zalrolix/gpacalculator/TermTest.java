/*
 * Robolectric tests that drive the term screen the way a user would: open a term from the main
 * screen, add courses through their views, then check the shown GPA, the TermsData and Term1
 * database rows, and what survives reopening, rotation, deletion and changes to the grade scale.
 * The helpers share one flow: openNewTerm adds and opens term 0, addCourse fills the last course
 * row, and gpa and termsData read back the result.
 */
package com.zalrolix.gpacalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TermTest {

    /** Opens a new term from the main screen, the way the user does. */
    private static TermActivity openNewTerm() {
        MainActivity main = MainScreenTest.main();
        main.findViewById(R.id.add_term).performClick();
        // Term 0 is the term that add_term has just created, so this test always works with the
        // first term.
        MainScreenTest.term(main, 0).findViewById(R.id.openTermButton).performClick();
        return App.next(main);
    }

    private static CourseItem addCourse(TermActivity term, String name, int grade, String credits) {
        term.findViewById(R.id.add_course).performClick();
        LinearLayout courses = term.findViewById(R.id.courses_layout);
        // A new course row is appended at the end of courses_layout, so the last child is the row
        // just added.
        CourseItem course = (CourseItem) courses.getChildAt(courses.getChildCount() - 1);
        ((EditText) course.findViewById(R.id.course)).setText(name);
        ((Spinner) course.findViewById(R.id.grade)).setSelection(grade);
        // Spinner reports a selection change through the main looper, so the queue is drained here
        // to let the grade take effect before the credits are typed.
        App.idle();
        ((EditText) course.findViewById(R.id.credit)).setText(credits);
        return course;
    }

    private static String gpa(TermActivity term) {
        return ((TextView) term.findViewById(R.id.term_gpa)).getText().toString();
    }

    private static String[] termsData(TermActivity term) {
        // ID 1 is the row of the only term these tests create. Columns come back as strings and
        // callers parse them.
        Cursor cursor = term.databaseWriter.rawQuery("SELECT GPA, Points, Credits FROM TermsData WHERE ID = 1", null);
        cursor.moveToFirst();
        String[] row = {cursor.getString(0), cursor.getString(1), cursor.getString(2)};
        cursor.close();
        return row;
    }

    @Test
    public void termGpaIsWorkedOutAndStored() {
        TermActivity term = openNewTerm();
        assertEquals("Term 1", term.getTitle().toString());
        assertEquals("NEW", gpa(term));
        addCourse(term, "Math", 2, "3");   // A, 4.0
        addCourse(term, "Art", 4, "4");    // B+, 3.3
        addCourse(term, "Music", 8, "2");  // C, 2.0

        // Points are 4.0*3 + 3.3*4 + 2.0*2 = 12 + 13.2 + 4 = 29.2 over 9 credits, which is 3.2444,
        // shown with two decimals as 3.24. The database keeps the unrounded quotient.
        assertEquals("3.24", gpa(term));
        String[] row = termsData(term);
        assertEquals(29.2 / 9, Double.parseDouble(row[0]), 1e-9);
        assertEquals(29.2, Double.parseDouble(row[1]), 1e-9);
        assertEquals(9, Double.parseDouble(row[2]), 1e-9);

        MainActivity main = MainScreenTest.main();
        // With one term, the cumulative GPA on the main screen equals the term GPA.
        assertEquals("3.24", ((TextView) main.findViewById(R.id.cumulative_gpa)).getText().toString());
        term.finish();
        // Reopening the same term shows what was loaded from storage, not the views already in
        // memory.
        TermActivity reopened = openNewTermAgain(main);
        LinearLayout courses = reopened.findViewById(R.id.courses_layout);
        assertEquals(3, courses.getChildCount());
        assertEquals("Art", ((CourseItem) courses.getChildAt(1)).getCourseName());
        assertEquals(4, ((CourseItem) courses.getChildAt(1)).getGradePos());
        assertEquals("3.24", gpa(reopened));
    }

    private static TermActivity openNewTermAgain(MainActivity main) {
        // No add_term click here, since term 0 already exists and a second term would change its
        // position.
        MainScreenTest.term(main, 0).findViewById(R.id.openTermButton).performClick();
        return App.next(main);
    }

    @Test
    public void aGradeWithoutCreditsOrCreditsWithoutAGradeIsAnError() {
        TermActivity term = openNewTerm();
        CourseItem course = addCourse(term, "Math", 2, "");
        // A grade with empty credits makes the term invalid: the screen shows ERROR and the stored
        // GPA is -2.
        assertEquals("ERROR", gpa(term));
        assertEquals(-2, Double.parseDouble(termsData(term)[0]), 0);

        ((EditText) course.findViewById(R.id.credit)).setText("3");
        // Once credits are set the A at 4.0 over 3 credits gives 4.00. Clearing the grade to
        // position 0 then makes credits without a grade, which is also an error.
        assertEquals("4.00", gpa(term));
        course.setGradePos(0);
        App.idle();
        assertEquals("ERROR", gpa(term));
    }

    @Test
    public void customScaleUsesItsOwnLettersAndPoints() {
        // Custom scale of four rows. Row 2 has no points, and the test expects it to be left out
        // of the spinner, so the grade list holds position 0 plus A and B.
        App.preferences().edit().putString("calculation_scale", "4")
                .putString("grade1", "A").putString("points1", "4.5")
                .putString("grade2", "X").putString("points2", "")
                .putString("grade3", "B").putString("points3", "3").commit();
        TermActivity term = openNewTerm();
        CourseItem first = addCourse(term, "Math", 1, "2");
        addCourse(term, "Art", 2, "2");

        Spinner grades = first.findViewById(R.id.grade);
        assertEquals(3, grades.getAdapter().getCount());
        assertEquals("B", grades.getAdapter().getItem(2));
        // Math is A at 4.5 for 2 credits and Art is B at 3 for 2 credits, so (9 + 6) / 4 = 3.75.
        assertEquals("3.75", gpa(term));
    }

    @Test
    public void aGradeThatTheNewScaleDoesNotHoldIsShownAsNoGrade() {
        TermActivity term = openNewTerm();
        // Position 13 exists only on the default scale. The new two-grade scale has no such
        // position.
        addCourse(term, "Math", 13, "3");  // F, 0.0
        term.finish();
        App.preferences().edit().putString("calculation_scale", "4")
                .putString("grade1", "P").putString("points1", "4")
                .putString("grade2", "N").putString("points2", "0").commit();

        term = openNewTermAgain(MainScreenTest.main());
        CourseItem course = (CourseItem) ((LinearLayout) term.findViewById(R.id.courses_layout)).getChildAt(0);
        assertEquals("Math", course.getCourseName());
        // The stored grade falls outside the new scale, so the row drops back to position 0, and a
        // course with credits but no grade gives ERROR.
        assertEquals(0, course.getGradePos());
        assertEquals("ERROR", gpa(term));
    }

    @Test
    public void turningThePhoneKeepsTheCourses() {
        MainActivity main = MainScreenTest.main();
        main.findViewById(R.id.add_term).performClick();
        MainScreenTest.term(main, 0).findViewById(R.id.openTermButton).performClick();
        App.idle();
        ActivityController<TermActivity> controller =
                Robolectric.buildActivity(TermActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        addCourse(controller.get(), "Math", 2, "3");
        addCourse(controller.get(), "Art", 4, "4");

        Configuration upright = controller.get().getResources().getConfiguration();
        Configuration turned = new Configuration(upright);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped so that the new configuration describes the same screen
        // turned on its side.
        turned.screenWidthDp = upright.screenHeightDp;
        turned.screenHeightDp = upright.screenWidthDp;
        controller.configurationChange(turned);
        App.idle();

        TermActivity term = controller.get();
        LinearLayout courses = term.findViewById(R.id.courses_layout);
        assertEquals("Math", ((CourseItem) courses.getChildAt(0)).getCourseName());
        assertEquals(2, ((CourseItem) courses.getChildAt(0)).getGradePos());
        assertEquals("Art", ((CourseItem) courses.getChildAt(1)).getCourseName());
        assertEquals("4", ((CourseItem) courses.getChildAt(1)).getCredits());
        // Besides the views, the Term1 rows must still hold the courses in order after the
        // activity is recreated.
        Cursor rows = term.databaseWriter.rawQuery("SELECT Course, Grade, Credits FROM Term1 ORDER BY ID", null);
        assertTrue(rows.moveToNext());
        assertEquals("Math", rows.getString(0));
        assertEquals(2, rows.getInt(1));
        assertTrue(rows.moveToNext());
        assertEquals("Art", rows.getString(0));
        assertEquals("4", rows.getString(2));
        rows.close();
    }

    @Test
    public void deletingACourseRenumbersTheRest() {
        TermActivity term = openNewTerm();
        CourseItem first = addCourse(term, "Math", 2, "3");
        addCourse(term, "Art", 4, "4");
        addCourse(term, "Music", 8, "2");

        // Selection mode is entered through the menu. The title then counts the checked courses,
        // and it returns to the term name after the delete.
        shadowOf(term).clickMenuItem(R.id.select);
        first.setChecked(true);
        assertEquals("1 selected", term.getTitle().toString());
        shadowOf(term).clickMenuItem(R.id.delete);

        LinearLayout courses = term.findViewById(R.id.courses_layout);
        assertEquals(2, courses.getChildCount());
        // After Math is removed, Art moves up to number 1, and its ID in Term1 is rewritten from 2
        // to 1 as well.
        assertEquals(1, ((CourseItem) courses.getChildAt(0)).getNumber());
        assertEquals("Term 1", term.getTitle().toString());
        Cursor rows = term.databaseWriter.rawQuery("SELECT ID, Course FROM Term1 ORDER BY ID", null);
        assertTrue(rows.moveToNext());
        assertEquals(1, rows.getInt(0));
        assertEquals("Art", rows.getString(1));
        assertTrue(rows.moveToNext());
        assertEquals(2, rows.getInt(0));
        assertFalse(rows.moveToNext());
        rows.close();
        // What is left is Art at 3.3*4 = 13.2 and Music at 2.0*2 = 4, so 17.2 / 6 = 2.8667, shown
        // as 2.87.
        assertEquals("2.87", gpa(term));
    }

    @Test
    public void noteIsSavedCancelledAndReset() {
        App.preferences().edit().putString("note_color", "2").commit();
        TermActivity term = openNewTerm();
        ColoredNote note = term.findViewById(R.id.term_note);
        // The first save click only enters edit mode, which changes the button label to SAVE. The
        // second click stores the text.
        note.findViewById(R.id.save).performClick();
        assertEquals("SAVE", note.editState.getText().toString());
        note.note.setText("Exams in May");
        note.findViewById(R.id.save).performClick();

        note.findViewById(R.id.save).performClick();
        note.note.setText("Changed my mind");
        // Cancel discards the edit and puts back the text saved last.
        note.findViewById(R.id.cancel).performClick();
        assertEquals("Exams in May", note.note.getText().toString());
        term.finish();

        term = openNewTermAgain(MainScreenTest.main());
        note = term.findViewById(R.id.term_note);
        assertEquals("Exams in May", note.note.getText().toString());
        // The toolbar colour comes from the note_color preference set at the start of this test,
        // and must still apply after reopening.
        assertEquals(0xffc5f7c1, ((ColorDrawable) note.findViewById(R.id.note_tool_bar).getBackground()).getColor());

        note.findViewById(R.id.save).performClick();
        // Reset clears the text while in edit mode, and the following save writes the cleared note
        // to TermsData.
        note.findViewById(R.id.reset).performClick();
        note.findViewById(R.id.save).performClick();
        Cursor saved = term.databaseWriter.rawQuery("SELECT Note FROM TermsData WHERE ID = 1", null);
        saved.moveToFirst();
        assertEquals("", saved.getString(0));
        saved.close();
    }
}
