/*
 * One row of a term's course list, holding a course name, a grade chosen from a spinner and a
 * credit value. Each is written at once to the table named "Term" plus the host's termNumber,
 * under a row ID equal to the item's number. Every edit saves itself through saveContentValues.
 * Grade and credit changes also ask the host TermActivity to recalculate the GPA, and the checkbox
 * asks it to recount selected courses. toggleItemFrame swaps the number label for the checkbox,
 * and setCourseNumber moves the item to a different row ID.
 */
package com.zalrolix.gpacalculator;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class CourseItem extends LinearLayout {

    private Context context;
    private SQLiteDatabase databaseWriter;
    private CheckBox itemCheck;
    private FrameLayout itemFrame;
    private TextView courseNumber;
    private EditText course;
    private Spinner grade;
    private EditText credit;
    /**
     * Course position: shown in the label, used as the checkbox ID and used as the database row
     * ID.
     */
    private int number;

    public CourseItem(Context context, int number) {
        super(context);
        this.context = context;
        this.number = number;

        initializeView();
    }

    private void initializeView() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.course_item, this, true);

        itemFrame = findViewById(R.id.item_frame);
        itemCheck = findViewById(R.id.item_check);
        courseNumber = findViewById(R.id.number);
        course = findViewById(R.id.course);
        grade = findViewById(R.id.grade);
        credit = findViewById(R.id.credit);

        // Only a TermActivity can host this view, since its database handle, termNumber and
        // callbacks are all read from that activity.
        databaseWriter = ((TermActivity) context).databaseWriter;

        // A distinct ID per row keeps the checkboxes' saved checked states apart when many items
        // share one layout.
        itemCheck.setId(number);
        courseNumber.setText(String.valueOf(number));

        itemCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ((TermActivity) context).countSelectedCourses();
            }
        });

        course.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do
            }
            // Each keystroke writes the whole course name to the database. setCourseName fires
            // this too, so loading a name also writes it back.
            @Override
            public void afterTextChanged(Editable s) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("Course", getCourseName());
                saveContentValues(contentValues);
            }
        });

        grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TermActivity) context).calculateGpa();

                ContentValues contentValues = new ContentValues();
                contentValues.put("Grade", getGradePos());
                saveContentValues(contentValues);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });

        credit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do
            }
            @Override
            public void afterTextChanged(Editable s) {
                ((TermActivity) context).calculateGpa();

                ContentValues contentValues = new ContentValues();
                // Credits are stored as the raw text, so an empty field or a lone "." is saved as
                // typed; getCreditsValue is what turns them into numbers.
                contentValues.put("Credits", getCredits());
                saveContentValues(contentValues);
            }
        });
    }

    public FrameLayout getItemFrame() {
        return itemFrame;
    }

    public int getNumber() {
        return number;
    }

    public String getCourseName() {
        return course.getText().toString();
    }

    public void setCourseName(String courseName) {
        course.setText(courseName);
    }

    public int getGradePos() {
        return grade.getSelectedItemPosition();
    }

    public void setGradePos(int gradePos) {
        grade.setSelection(gradePos);
    }

    public String getCredits() {
        return credit.getText().toString();
    }

    /**
     * Turns the credit text into a number. Empty gives -1 as a no-value marker, and a lone "."
     * gives 0 so partial input does not throw. Anything else is parsed, so "3.5" gives 3.5.
     */
    public double getCreditsValue() {
        if (credit.getText().toString().isEmpty())
            return -1;
        else if (credit.getText().toString().equals("."))
            return 0;
        else
            return Double.parseDouble(credit.getText().toString());
    }

    /**
     * Inverse of getCreditsValue: -1 clears the field, and any other value is shown via
     * String.valueOf, so 3 appears as "3.0".
     */
    public void setCreditsValue(double value) {
        if (value != -1)
            credit.setText(String.valueOf(value));
        else
            credit.getText().clear();
    }

    /**
     * Renumbering changes which database row later saves go to, but does not move the data already
     * stored under the old ID.
     */
    public void setCourseNumber(int number) {
        this.number = number;
        this.itemCheck.setId(number);
        this.courseNumber.setText(String.valueOf(number));
    }

    public void setGradesAdapter(SpinnerAdapter adapter) {
        grade.setAdapter(adapter);
    }

    /**
     * When the number is showing, the checkbox replaces it, animated only if requested. Otherwise
     * the checkbox always animates out, whatever isAnimation says, and the number fades back in
     * over 100 ms once that animation ends.
     */
    public void toggleItemFrame(boolean isAnimation) {
        if (courseNumber.getVisibility() == View.VISIBLE) {
            courseNumber.setVisibility(GONE);
            itemCheck.setVisibility(VISIBLE);

            if (isAnimation) {
                Animation toggleAnimation = AnimationUtils.loadAnimation(context, R.anim.check_box_in);
                itemCheck.startAnimation(toggleAnimation);
            }

        } else {
            Animation toggleAnimation = AnimationUtils.loadAnimation(context, R.anim.check_box_out);
            toggleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Nothing to do
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    itemCheck.setVisibility(GONE);
                    courseNumber.setVisibility(VISIBLE);
                    courseNumber.setAlpha(0);
                    courseNumber.animate().alpha(1).setDuration(100);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Nothing to do
                }
            });

            itemCheck.startAnimation(toggleAnimation);
        }
    }

    public boolean isChecked() {
        return this.itemCheck.isChecked();
    }

    public void setChecked(boolean check) {
        this.itemCheck.setChecked(check);
    }

    /**
     * Update-or-insert into the current term's table. When no row has this ID, the ID is added to
     * values and the row is inserted, replacing any conflicting row.
     */
    public void saveContentValues(ContentValues values) {
        int termNumber = ((TermActivity) context).termNumber;
        if (databaseWriter.update("Term" + termNumber, values, "ID = " + number, null) == 0) {
            values.put("ID", number);
            databaseWriter.insertWithOnConflict("Term" + termNumber, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
