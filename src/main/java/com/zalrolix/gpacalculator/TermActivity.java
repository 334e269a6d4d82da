/*
 * Edits the courses of one term. It reads the term number from the launching intent and builds the
 * grade list for the chosen calculation scale. It then loads the term's name, note and courses and
 * shows each course as a CourseItem. calculateGpa turns the shown courses into the stored term
 * result; it runs after loading and after each deletion. Adding a course inserts an empty row at
 * once. Selection mode in the shared menu lets checked courses be deleted, and the rest are
 * renumbered.
 */
package com.zalrolix.gpacalculator;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One term: course n is row ID n of table "Term" + termNumber, and the term's GPA, points and
 * credits are kept in its TermsData row.
 */
public class TermActivity extends AppCompatActivity {

    public SQLiteDatabase databaseWriter;
    /**
     * Taken from the "term_number" extra, with 1 as the default. It names both the course table
     * and the TermsData row used throughout.
     */
    public int termNumber;

    private String termName;
    private LinearLayout coursesLayout;
    private TextView termGpa;
    private DecimalFormat df;
    private ArrayAdapter<String> gradesAdapter;
    // The points of each grade spinner position; position 0 is no grade.
    private List<Double> gradePoints = new ArrayList<>();
    private boolean selectionMode;
    /**
     * Count from the last countSelectedCourses call; Delete is enabled only when it is above zero.
     */
    private int selectedCourses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's ColoredNote takes databaseWriter when it is inflated.
        databaseWriter = new DatabaseHelper(this).getWritableDatabase();
        setContentView(R.layout.activity_term);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        termNumber = getIntent().getIntExtra("term_number", 1);
        coursesLayout = findViewById(R.id.courses_layout);
        termGpa = findViewById(R.id.term_gpa);
        df = MainFragment.gpaFormat(this);

        // The letters and their positions are those that SettingsFragment.exportTerms writes.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored as a string. 4 selects the custom grades below; any other value indexes
        // scalePoints as scale - 1, so it must be 1 to 3.
        int scale = Integer.parseInt(preferences.getString("calculation_scale", "1"));
        List<String> gradeLetters = new ArrayList<>();
        // Placeholder for position 0, so gradePoints stays aligned with the adapter positions.
        gradePoints.add(0.0);
        if (scale == 4) {
            gradeLetters.add("––");
            for (int i = 1; i <= 13; i++) {
                // Up to 13 custom pairs are read, and a pair with either half empty is skipped, so
                // positions stay dense. For example, if only pairs 1 and 3 are set, they take
                // positions 1 and 2.
                String letter = preferences.getString("grade" + i, "");
                String points = preferences.getString("points" + i, "");
                if (!letter.isEmpty() && !points.isEmpty()) {
                    gradeLetters.add(letter);
                    gradePoints.add(Double.parseDouble(points));
                }
            }
        } else {
            // calculateGpa looks up gradePoints by position, so the chosen points array needs an
            // entry for every letter after position 0.
            gradeLetters.addAll(Arrays.asList(getResources().getStringArray(R.array.app_scales_letters)));
            int[] scalePoints = {R.array.scale_1_points, R.array.scale_2_points, R.array.scale_3_points};
            for (String points : getResources().getStringArray(scalePoints[scale - 1]))
                gradePoints.add(Double.parseDouble(points));
        }
        gradesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, gradeLetters);
        gradesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Cursor termCursor = databaseWriter.rawQuery("SELECT Name, Note FROM TermsData WHERE ID = ?",
                new String[]{String.valueOf(termNumber)});
        // The term's TermsData row must exist. An unnamed term is titled from its number, for
        // example "Term 2".
        termCursor.moveToFirst();
        termName = termCursor.getString(0);
        if (termName == null || termName.isEmpty())
            termName = "Term " + termNumber;
        setTitle(termName);

        ColoredNote coloredNote = findViewById(R.id.term_note);
        coloredNote.setNoteNumber(termNumber);
        coloredNote.note.setText(termCursor.getString(1));
        coloredNote.setNoteColor(preferences.getString("note_color", "1"));
        termCursor.close();

        Cursor coursesCursor = databaseWriter.rawQuery("SELECT Course, Grade, Credits FROM Term" + termNumber
                + " ORDER BY ID", null);
        while (coursesCursor.moveToNext()) {
            CourseItem courseItem = addCourseItem();
            courseItem.setCourseName(coursesCursor.getString(0));
            // A grade that the current scale does not hold is shown as no grade.
            int gradePos = coursesCursor.getInt(1);
            courseItem.setGradePos(gradePos < gradesAdapter.getCount() ? gradePos : 0);
            // Stored as typed: "" is no credits and "." counts as 0, as in getCreditsValue.
            String credits = coursesCursor.getString(2);
            if (credits == null || credits.isEmpty())
                courseItem.setCreditsValue(-1);
            else
                courseItem.setCreditsValue(credits.equals(".") ? 0 : Double.parseDouble(credits));
        }
        coursesCursor.close();
        // Run on open, so the stored GPA, points and credits are replaced by values computed from
        // the courses, whatever they were before.
        calculateGpa();

        findViewById(R.id.add_course).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues contentValues = new ContentValues();
                // The row ID is the next course number, the same number addCourseItem gives the
                // view, so rows and views stay numbered 1..n.
                contentValues.put("ID", coursesLayout.getChildCount() + 1);
                databaseWriter.insert("Term" + termNumber, null, contentValues);
                addCourseItem();
            }
        });
    }

    private CourseItem addCourseItem() {
        // Numbered before addView, so the number is one past the current count.
        CourseItem courseItem = new CourseItem(this, coursesLayout.getChildCount() + 1);
        courseItem.setGradesAdapter(gradesAdapter);
        coursesLayout.addView(courseItem);
        // Keeps a course added during selection mode in step with the items already shown in that
        // mode.
        if (selectionMode)
            courseItem.toggleItemFrame(false);
        return courseItem;
    }

    /**
     * GPA = sum of points x credits over sum of credits, over the courses with both a grade and
     * credits. A course with only one of them gives ERROR (-2); no complete course gives NEW (-1).
     */
    public void calculateGpa() {
        double points = 0;
        double credits = 0;
        boolean error = false;

        for (int i = 0; i < coursesLayout.getChildCount(); i++) {
            CourseItem courseItem = (CourseItem) coursesLayout.getChildAt(i);
            double courseCredits = courseItem.getCreditsValue();

            // Position 0 means no grade, and credits of -1 (empty) or 0 (".") count as none. For
            // example, points 4.0 with 3 credits and 3.0 with 4 credits give 24 / 7, about 3.43.
            if (courseItem.getGradePos() > 0 && courseCredits > 0) {
                points += gradePoints.get(courseItem.getGradePos()) * courseCredits;
                credits += courseCredits;
            } else if (courseItem.getGradePos() > 0 || courseCredits > 0)
                error = true;
        }

        // ERROR wins over NEW and over a valid result: one half-filled course marks the whole term
        // -2, even when other courses are complete.
        double gpa = error ? -2 : credits == 0 ? -1 : points / credits;
        termGpa.setText(error ? "ERROR" : credits == 0 ? "NEW" : df.format(gpa));

        ContentValues contentValues = new ContentValues();
        // Points and credits are stored even for ERROR. MainFragment's cumulative sum leaves such
        // rows out through its GPA >= 0 filter.
        contentValues.put("GPA", gpa);
        contentValues.put("Points", points);
        contentValues.put("Credits", credits);
        databaseWriter.update("TermsData", contentValues, "ID = ?", new String[]{String.valueOf(termNumber)});
    }

    /**
     * Recounts every item from scratch, then invalidates the menu so Delete's enabled state
     * follows the count.
     */
    public void countSelectedCourses() {
        selectedCourses = 0;
        for (int i = 0; i < coursesLayout.getChildCount(); i++)
            if (((CourseItem) coursesLayout.getChildAt(i)).isChecked())
                selectedCourses++;

        setTitle(selectedCourses + " selected");
        invalidateOptionsMenu();
    }

    /**
     * All items are unchecked and their frames toggled only when the mode actually changes.
     * Leaving the mode restores the term name as the title.
     */
    private void setSelectionMode(boolean selectionMode) {
        if (this.selectionMode != selectionMode)
            for (int i = 0; i < coursesLayout.getChildCount(); i++) {
                CourseItem courseItem = (CourseItem) coursesLayout.getChildAt(i);
                courseItem.setChecked(false);
                courseItem.toggleItemFrame(true);
            }

        this.selectionMode = selectionMode;
        if (selectionMode)
            countSelectedCourses();
        else {
            setTitle(termName);
            invalidateOptionsMenu();
        }
    }

    // setCourseNumber renumbers only the view, so the rows are renumbered here.
    private void deleteSelectedCourses() {
        // Same compaction as for terms: newNumber counts the kept courses. For example, courses 1,
        // 2, 3 with 1 checked leave rows 1 and 2, holding the old 2 and 3.
        int newNumber = 0;
        for (int i = 0; i < coursesLayout.getChildCount(); i++) {
            CourseItem courseItem = (CourseItem) coursesLayout.getChildAt(i);
            String[] id = {String.valueOf(courseItem.getNumber())};

            if (courseItem.isChecked()) {
                databaseWriter.delete("Term" + termNumber, "ID = ?", id);
                // i steps back because the removal shifts the next view into this index.
                coursesLayout.removeViewAt(i--);

            } else if (courseItem.getNumber() != ++newNumber) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("ID", newNumber);
                databaseWriter.update("Term" + termNumber, contentValues, "ID = ?", id);
                courseItem.setCourseNumber(newNumber);
            }
        }

        setSelectionMode(false);
        // Recomputed because a deleted course may have held grades or been the cause of ERROR.
        calculateGpa();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.select).setTitle(selectionMode ? "Done" : "Select");
        // Delete is hidden outside selection mode and disabled while nothing is checked.
        menu.findItem(R.id.delete).setVisible(selectionMode).setEnabled(selectedCourses > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select:
                setSelectionMode(!selectionMode);
                return true;
            case R.id.delete:
                deleteSelectedCourses();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
