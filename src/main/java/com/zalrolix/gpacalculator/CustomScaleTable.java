/*
 * A table for editing a custom grade scale, with one GradeItem row per grade. The values live in
 * default SharedPreferences under grade, percentage and points keys, each ending in the grade's
 * 1-based index. gradesAmount counts the rows and is the index of the last one. Rows are always
 * inserted before the table's last child. setScrollView must be called before the add button is
 * used.
 */
package com.zalrolix.gpacalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;

public class CustomScaleTable extends TableLayout {

    public int gradesAmount;
    private TableLayout tableLayout;
    private ScrollView scrollView;
    public Button addButton;
    public Button removeButton;
    private SharedPreferences preferences;

    public CustomScaleTable(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_scale_table, this);

        tableLayout = findViewById(R.id.table_layout);

        addButton = findViewById(R.id.add_grade);
        removeButton = findViewById(R.id.remove_grade);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Loading runs before the listeners are attached, so gradesAmount already matches the
        // stored grades.
        loadData();

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GradeItem gradeItem = new GradeItem(context, ++gradesAmount, CustomScaleTable.this);
                // The scroll is delayed so it runs after the new row has been laid out.
                gradeItem.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 500);

                tableLayout.addView(gradeItem, tableLayout.getChildCount() - 1);
                // Add stays disabled after a row is added; within this class only the remove
                // handler turns it back on.
                addButton.setEnabled(false);
            }
        });

        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().remove("grade" + gradesAmount).apply();
                preferences.edit().remove("percentage" + gradesAmount).apply();
                preferences.edit().remove("points" + gradesAmount).apply();

                // The last grade row sits just before the table's final child.
                GradeItem gradeItem = (GradeItem) tableLayout.getChildAt(tableLayout.getChildCount() - 2);

                if (tableLayout.getChildCount() > 3) {
                    tableLayout.removeView(gradeItem);
                    gradesAmount--;
                    String grade = preferences.getString("grade" + gradesAmount, "");
                    String percentage = preferences.getString("percentage" + gradesAmount, "");
                    String points = preferences.getString("points" + gradesAmount, "");

                    // Add is re-enabled only if the new last grade has at least one stored value.
                    // Example: after grade 4 is removed, gradesAmount is 3, and add turns on if
                    // any grade3, percentage3 or points3 value is non-empty.
                    if (grade.isEmpty() && percentage.isEmpty() && points.isEmpty())
                        addButton.setEnabled(false);
                    else
                        addButton.setEnabled(true);

                } else {
                    // With three or fewer children the row is cleared instead of removed, so the
                    // table keeps its last grade row.
                    gradeItem.reset();
                    addButton.setEnabled(false);
                    removeButton.setEnabled(false);
                }
            }
        });
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    private void loadData() {
        int i = 1;
        // Reads consecutive indices until the first missing grade key, always creating at least
        // one row. Example: grade1 and grade2 stored and grade3 absent gives two rows and
        // gradesAmount 2; any gap stops loading.
        while (preferences.contains("grade" + i) || i == 1) {
            GradeItem gradeItem = new GradeItem(getContext(), ++gradesAmount, this);
            tableLayout.addView(gradeItem, tableLayout.getChildCount() - 1);
            i++;
        }
    }
}
