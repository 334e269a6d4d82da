/*
 * Creates and opens database.db at version 1, with a single TermsData table holding each term's
 * name, note, GPA, points and credits. updateGPAScale walks every term and resets the ones whose
 * GPA differs from -1.
 */
package com.zalrolix.gpacalculator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "database.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // GPA, Points and Credits are stored as text, so readers parse them; the GPA default of
        // -1.0 is the value updateGPAScale skips.
        String termsData = "CREATE TABLE TermsData (" +
                "ID INTEGER PRIMARY KEY," +
                "Name TEXT," +
                "Note TEXT," +
                "GPA TEXT DEFAULT \"-1.0\"," +
                "Points TEXT DEFAULT \"0.0\"," +
                "Credits TEXT DEFAULT \"0.0\")";

        sqLiteDatabase.execSQL(termsData);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public void updateGPAScale() {
        SQLiteDatabase databaseWriter = getWritableDatabase();

        String termsDataQuery = "SELECT ID, GPA, Points, Credits FROM TermsData";
        Cursor termsCursor = databaseWriter.rawQuery(termsDataQuery, null);

        ContentValues contentValues;

        while (termsCursor.moveToNext()) {
            // Rows still at -1 are left alone; every other row gets GPA -3 and zero points and
            // credits. The ID is passed as a bound argument.
            if (Double.parseDouble(termsCursor.getString(termsCursor.getColumnIndex("GPA"))) != -1) {
                contentValues = new ContentValues();

                contentValues.put("GPA", -3);
                contentValues.put("Points", 0);
                contentValues.put("Credits", 0);

                databaseWriter.update("TermsData", contentValues, "ID = ?",
                        new String[]{termsCursor.getString(termsCursor.getColumnIndex("ID"))});
            }
        }

        termsCursor.close();
    }
}
