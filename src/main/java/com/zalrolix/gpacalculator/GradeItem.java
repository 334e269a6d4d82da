/*
 * Builds one row of a custom grading scale with grade, percentage range and points fields. Each
 * field is loaded from default shared preferences under a key suffixed with the row number, and
 * every edit is written back under the same key. Only the row whose number equals the table's
 * gradesAmount, the last row, drives the table's shared add and remove buttons. The percentage
 * field also inserts a dash after its second typed character, so a range reads like 90–100.
 */
package com.zalrolix.gpacalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class GradeItem extends LinearLayout {
    private EditText grade, percentage, points;
    private int number;
    private Context context;
    private SharedPreferences preferences;
    private Button addButton, removeButton;
    private CustomScaleTable customScaleTable;

    public GradeItem(Context context, int number, CustomScaleTable customScaleTable) {
        super(context);
        this.context = context;
        this.number = number;
        this.customScaleTable = customScaleTable;
        // The buttons belong to the table, so every row holds references to the same two buttons.
        addButton = customScaleTable.addButton;
        removeButton = customScaleTable.removeButton;

        initializeView();
    }

    private void initializeView() {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.grade_item_layout, this, true);

        grade = findViewById(R.id.grade);
        percentage = findViewById(R.id.percentage);
        points = findViewById(R.id.points);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        grade.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the current last row updates the buttons; edits in earlier rows leave them
                // as they are.
                if (customScaleTable.gradesAmount == number)
                    if (grade.getText().toString().isEmpty() && percentage.getText().toString().isEmpty()
                            && points.getText().toString().isEmpty()) {
                        addButton.setEnabled(false);

                        // Remove is disabled only when the empty last row is also row 1, so an
                        // empty first row cannot be removed.
                        if (number == 1)
                            removeButton.setEnabled(false);
                    } else {
                        addButton.setEnabled(true);
                        removeButton.setEnabled(true);
                    }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves on every change under a key such as grade3 for row 3, so a row recreated
                // with the same number gets its text back.
                preferences.edit().putString("grade" + number, grade.getText().toString()).apply();
            }
        });

        percentage.addTextChangedListener(new TextWatcher() {
            int length;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the length before the edit so onTextChanged can tell typing from
                // deleting.
                length = percentage.getText().toString().length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String percentageText = percentage.getText().toString();

                // Add a range dash once two characters have been typed
                if (percentageText.length() == 2 && length < percentageText.length()) {
                    percentage.append("–");
                }

                if (customScaleTable.gradesAmount == number)
                    if (grade.getText().toString().isEmpty() && percentageText.isEmpty()
                            && points.getText().toString().isEmpty()) {
                        addButton.setEnabled(false);

                        if (number == 1)
                            removeButton.setEnabled(false);
                    } else {
                        addButton.setEnabled(true);
                        removeButton.setEnabled(true);
                    }
            }

            @Override
            public void afterTextChanged(Editable s) {
                preferences.edit().putString("percentage" + number, percentage.getText()
                        .toString()).apply();
            }
        });

        points.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (customScaleTable.gradesAmount == number)
                    if (grade.getText().toString().isEmpty() && percentage.getText().toString().isEmpty()
                            && points.getText().toString().isEmpty()) {
                        addButton.setEnabled(false);

                        if (number == 1)
                            removeButton.setEnabled(false);
                    } else {
                        addButton.setEnabled(true);
                        removeButton.setEnabled(true);
                    }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                preferences.edit().putString("points" + number, points.getText().toString())
                        .apply();
            }
        });

        // The watchers are already attached, so loading saved text fires them. They re-save the
        // same values and, for the last row, update the buttons.
        grade.setText(preferences.getString("grade" + number, ""));
        percentage.setText(preferences.getString("percentage" + number, ""));
        points.setText(preferences.getString("points" + number, ""));
    }

    public int getNumber() {
        return number;
    }

    public void reset() {
        // Clearing fires the watchers too, so this row's stored strings become empty, and if it is
        // the last row the add button is disabled.
        grade.setText(null);
        percentage.setText(null);
        points.setText(null);
    }
}
