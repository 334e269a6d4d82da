/*
 * Checks the app's start-up path under Robolectric: the splash screen, where it leads, its sound,
 * and moving data from old preference keys into the database. A MediaPlayer create listener is
 * installed before each test and records every player's shadow. Tests can then tell whether the
 * splash sound started or whether no player was created at all. The migration test seeds old-style
 * preferences, launches the app, and reads the TermsData and Term1 tables, the preferences and the
 * main screen.
 */
package com.zalrolix.gpacalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Filled by the create listener, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void recordSounds() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void firstRunShowsSplashThenWelcome() {
        Activity splash = App.splash();
        assertTrue(splash instanceof SplashActivity);
        assertEquals("Version 1.3.3", ((TextView) splash.findViewById(R.id.versionName)).getText().toString());
        ProgressBar progressBar = splash.findViewById(R.id.progressBar);
        // While the splash is still showing, its progress has not reached 100.
        assertTrue(progressBar.getProgress() < 100);
        // The first player created is expected to have started playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        assertTrue(App.afterSplash(splash) instanceof WelcomeScreenActivity);
        // Leaving the splash fills the bar to 100 and opens the welcome screen on a first run.
        assertEquals(100, progressBar.getProgress());
    }

    @Test
    public void withoutAValidRecoveryEmailThePasswordIsNotAskedAndSoundCanBeOff() {
        // With splash_sound false and a recovery address that is not an email, launch goes
        // straight to the main screen despite the password settings.
        App.preferences().edit().putBoolean("first_time", false).putBoolean("splash_sound", false)
                .putBoolean("password_enabled", true).putString("password_key", "1234")
                .putString("password_recovery_email", "not an email").commit();

        assertTrue(App.launch() instanceof MainActivity);
        // No MediaPlayer is created when the splash sound is off.
        assertTrue(players.isEmpty());
    }

    @Test
    public void oldPreferencesMoveIntoTheDatabase() {
        // Old keys use a suffix for the term, and for courses "courseN_T" means course N of term
        // T. Term 2 is flagged by termError_2 rather than given a result.
        App.preferences().edit().putBoolean("firstTime", false)
                .putString("terms_number", "2").putString("courses_number", "1")
                .putString("note_1", "Hard term").putString("gpaResult_1", "3.5")
                .putString("totPts_1", "10.5").putString("totalCredits_1", "3")
                .putString("course1_1", "Math").putInt("grade1_1", 2).putString("credit1_1", "3")
                .putBoolean("termError_2", true).putString("course1_2", "Art").putInt("grade1_2", 5)
                .commit();

        MainActivity main = (MainActivity) App.launch();

        SQLiteDatabase database = new DatabaseHelper(App.context()).getReadableDatabase();
        Cursor terms = database.rawQuery("SELECT ID, Note, GPA, Points, Credits FROM TermsData ORDER BY ID", null);
        assertTrue(terms.moveToNext());
        // Term 1 keeps its number and carries its note, result, points and credits over as
        // strings.
        assertEquals(1, terms.getInt(0));
        assertEquals("Hard term", terms.getString(1));
        assertEquals("3.5", terms.getString(2));
        assertEquals("10.5", terms.getString(3));
        assertEquals("3", terms.getString(4));
        assertTrue(terms.moveToNext());
        // A term flagged with termError is stored with GPA "-2".
        assertEquals("-2", terms.getString(2));
        assertFalse(terms.moveToNext());
        terms.close();

        Cursor courses = database.rawQuery("SELECT Course, Grade, Credits FROM Term1", null);
        assertTrue(courses.moveToNext());
        assertEquals("Math", courses.getString(0));
        assertEquals(2, courses.getInt(1));
        assertEquals("3", courses.getString(2));
        courses.close();

        // After the move, each of the checked old keys, including the firstTime flag, is gone from
        // preferences.
        for (String key : new String[]{"terms_number", "courses_number", "note_1", "gpaResult_1", "termError_2",
                "course1_1", "grade1_2", "firstTime"})
            assertFalse(key, App.preferences().contains(key));

        LinearLayout termsLayout = main.findViewById(R.id.terms_layout);
        assertEquals(2, termsLayout.getChildCount());
        // The main screen lists both terms, showing 3.5 as "3.50" and the flagged term as "ERROR".
        assertEquals("3.50", ((TextView) termsLayout.getChildAt(0).findViewById(R.id.gpaTextView)).getText().toString());
        assertEquals("ERROR", ((TextView) termsLayout.getChildAt(1).findViewById(R.id.gpaTextView)).getText().toString());
    }
}
