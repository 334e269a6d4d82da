/*
 * Shows each stored term as a TermItem in a vertical list, with the cumulative GPA. The list is
 * rebuilt from TermsData every time the fragment resumes. Adding a term inserts its TermsData row
 * and creates its course table at once. Deleting checked terms drops their tables and closes the
 * numbering gaps. The shared options menu drives selection mode: Select toggles it, the title
 * counts checked items, and Delete appears only while selecting.
 */
package com.zalrolix.gpacalculator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * The terms list. Term n is row ID n of TermsData and table "Term" + n, and deleting terms
 * renumbers the rest so that both stay 1..n.
 */
public class MainFragment extends Fragment {

    /**
     * Rebuilt in each onResume, so a change of decimal places in Settings shows up on return.
     */
    public DecimalFormat df;

    private SQLiteDatabase databaseWriter;
    private LinearLayout termsLayout;
    private TextView cumulativeGpa;
    /**
     * True while terms can be checked for deletion.
     */
    private boolean selectionMode;
    /**
     * Count from the last countSelectedTerms call; Delete is enabled only when it is above zero.
     */
    private int selectedTerms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        termsLayout = view.findViewById(R.id.terms_layout);
        cumulativeGpa = view.findViewById(R.id.cumulative_gpa);
        databaseWriter = ((MainActivity) getActivity()).databaseWriter;

        view.findViewById(R.id.add_term).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One past the current count, which holds only while terms stay numbered 1..n. For
                // example, with 2 terms shown the new one is 3, with row ID 3 and table Term3.
                int number = termsLayout.getChildCount() + 1;

                ContentValues contentValues = new ContentValues();
                contentValues.put("ID", number);
                databaseWriter.insert("TermsData", null, contentValues);
                // Course rows keep ID as the course number, Grade as the grade spinner position
                // and Credits as text, as TermActivity reads them back.
                databaseWriter.execSQL("CREATE TABLE Term" + number + " (ID INTEGER PRIMARY KEY," +
                        "Course TEXT,Grade INTEGER,Credits TEXT)");

                TermItem termItem = new TermItem(getActivity(), number);
                // -1 is the NEW marker, because a new term has no courses yet.
                termItem.setTermGPA(-1);
                termsLayout.addView(termItem);
                // Keeps a term added during selection mode in step with the items already shown in
                // that mode.
                if (selectionMode)
                    termItem.toggleItemFrame(false);
            }
        });

        return view;
    }

    // Settings or a term may have changed what is shown, so the list is built anew and a selection ends.
    @Override
    public void onResume() {
        super.onResume();

        df = gpaFormat(getActivity());

        termsLayout.removeAllViews();
        // Cleared before the setSelectionMode(false) call below, so that call sees no change and
        // skips the per-item loop; it only resets the title and menu.
        selectionMode = false;
        Cursor termsCursor = databaseWriter.rawQuery("SELECT Name, GPA FROM TermsData ORDER BY ID", null);
        while (termsCursor.moveToNext()) {
            // The number comes from the cursor position, not the stored ID, which relies on IDs
            // running 1..n in ID order.
            TermItem termItem = new TermItem(getActivity(), termsCursor.getPosition() + 1);
            termItem.setTermName(termsCursor.getString(0));
            // GPA is read as text and parsed, so the negative markers reach TermItem unchanged.
            termItem.setTermGPA(Double.parseDouble(termsCursor.getString(1)));
            termsLayout.addView(termItem);
        }
        termsCursor.close();

        setSelectionMode(false);
        showCumulativeGpa();
    }

    // The GPA format with the decimal places set in Settings (decimal_places, 1 to 4).
    static DecimalFormat gpaFormat(Context context) {
        // With the default of 2 places the pattern is "0.00", so 25 / 7 prints as 3.57; with 4
        // places it is "0.0000".
        int decimalPlaces = PreferenceManager.getDefaultSharedPreferences(context).getInt("decimal_places", 2);
        return new DecimalFormat("0." + "0000".substring(0, decimalPlaces));
    }

    // Terms with NEW (-1), ERROR (-2) or UPDATE (-3) are left out.
    private void showCumulativeGpa() {
        // CAST makes the text GPAs compare as numbers, so "-1.0" and "-3" are left out while "3.0"
        // counts. For example, rows (9 points, 3 credits) and (16, 4) give 25 / 7.
        Cursor cursor = databaseWriter.rawQuery("SELECT SUM(Points), SUM(Credits) FROM TermsData" +
                " WHERE CAST(GPA AS REAL) >= 0", null);
        // An aggregate query always returns one row. With no matching term SUM gives NULL, which
        // reads as 0 here, so the text falls back to NEW.
        cursor.moveToFirst();
        double credits = cursor.getDouble(1);
        cumulativeGpa.setText(credits > 0 ? df.format(cursor.getDouble(0) / credits) : "NEW");
        cursor.close();
    }

    /**
     * Recounts every item from scratch instead of tracking changes, then invalidates the menu so
     * onPrepareOptionsMenu re-enables or disables Delete for the new count.
     */
    public void countSelectedTerms() {
        selectedTerms = 0;
        for (int i = 0; i < termsLayout.getChildCount(); i++)
            if (((TermItem) termsLayout.getChildAt(i)).isChecked())
                selectedTerms++;

        getActivity().setTitle(selectedTerms + " selected");
        getActivity().invalidateOptionsMenu();
    }

    /**
     * All items are unchecked and their frames toggled only when the mode actually changes, so a
     * call with the current mode only refreshes the title and menu. Entering the mode shows "0
     * selected"; leaving it restores the app name.
     */
    private void setSelectionMode(boolean selectionMode) {
        if (this.selectionMode != selectionMode)
            for (int i = 0; i < termsLayout.getChildCount(); i++) {
                TermItem termItem = (TermItem) termsLayout.getChildAt(i);
                termItem.setChecked(false);
                termItem.toggleItemFrame(true);
            }

        this.selectionMode = selectionMode;
        if (selectionMode)
            countSelectedTerms();
        else {
            getActivity().setTitle(R.string.app_name);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Walks the views in order; newNumber counts the kept terms, so each kept term moves to the
     * next free number. Example: terms 1, 2, 3 with 2 checked. Term 1 stays, row 2 and Term2 are
     * dropped, and term 3 becomes row 2 and table Term2.
     */
    private void deleteSelectedTerms() {
        int newNumber = 0;
        for (int i = 0; i < termsLayout.getChildCount(); i++) {
            TermItem termItem = (TermItem) termsLayout.getChildAt(i);
            String[] id = {String.valueOf(termItem.getNumber())};

            if (termItem.isChecked()) {
                databaseWriter.delete("TermsData", "ID = ?", id);
                databaseWriter.execSQL("DROP TABLE Term" + termItem.getNumber());
                // i steps back because the removal shifts the next view into this index.
                termsLayout.removeViewAt(i--);

            } else if (termItem.getNumber() != ++newNumber) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("ID", newNumber);
                databaseWriter.update("TermsData", contentValues, "ID = ?", id);
                // A downward rename never clashes, because the table with the target number was
                // either dropped or already renamed lower earlier in this pass.
                databaseWriter.execSQL("ALTER TABLE Term" + termItem.getNumber() + " RENAME TO Term" + newNumber);
                termItem.setTermNumber(newNumber);
            }
        }

        // Leaving the mode unchecks the kept terms; the cumulative GPA is then recomputed without
        // the deleted rows.
        setSelectionMode(false);
        showCumulativeGpa();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_select, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu call; the one Select item doubles as Done.
        menu.findItem(R.id.select).setTitle(selectionMode ? "Done" : "Select");
        menu.findItem(R.id.delete).setVisible(selectionMode).setEnabled(selectedTerms > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select:
                setSelectionMode(!selectionMode);
                return true;
            case R.id.delete:
                deleteSelectedTerms();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
