/*
 * Shows a timed splash screen with an optional sound, moves old preference-based term data into
 * the database, then routes to the next screen. onCreate reads default shared preferences and
 * starts the sound when splash_sound is on. It then runs checkAppUpdates synchronously and starts
 * a background thread that fills the progress bar over about 2.5 seconds. When the bar reaches
 * 100, the thread picks the welcome screen, a password screen or MainActivity from stored
 * preferences and finishes this activity. The lifecycle methods mute, restore and release the
 * sound player.
 */
package com.zalrolix.gpacalculator;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplashActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private int jumpTime;
    /**
     * Total splash time in milliseconds. The loop sleeps a hundredth of it per step, so 2500 gives
     * 25 ms steps and about 2.5 s overall.
     */
    private int splashDuration = 2500;
    /**
     * Created only when soundEnabled is true, so every later use is guarded by that flag.
     */
    private MediaPlayer splashSound;
    private boolean soundEnabled;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.progressBar);

        TextView versionName = findViewById(R.id.versionName);
        String version = "1.3.3";
        versionName.setText(getString(R.string.version, version));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        soundEnabled = preferences.getBoolean("splash_sound", true);
        if (soundEnabled) {
            splashSound = MediaPlayer.create(this, R.raw.splash_sound);
            splashSound.start();
        }

        // The migration runs on the main thread before the timer thread starts, so it completes
        // before any next screen can open.
        checkAppUpdates();

        new Thread() {
            public void run() {
                while (jumpTime < 100) {
                    try {
                        sleep(splashDuration / 100);
                        jumpTime++;
                        progressBar.setProgress(jumpTime);

                        // At the last step the next screen is chosen only if the activity is not
                        // already finishing, for example after back was pressed; otherwise the
                        // loop just ends without starting anything.
                        if (jumpTime == 100 && !isFinishing()) {
                            // first_time defaults to true, so a fresh install goes to the welcome
                            // screens; WelcomeScreen4Fragment sets it to false.
                            if (preferences.getBoolean("first_time", true)) {
                                Intent intent = new Intent(SplashActivity.this, WelcomeScreenActivity.class);
                                startActivity(intent);
                            } else {
                                boolean passwordEnabled = preferences.getBoolean("password_enabled", false);
                                Pattern emailPattern = Pattern.compile("^[A-Za-z0-9_+-]+(\\.[A-Za-z0-9_+-]+)*@[A-Za-z0-9-]+" +
                                        "(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
                                Matcher emailMatcher = emailPattern.matcher(preferences.getString("password_recovery_email", ""));

                                // The lock screen is used only when all three checks pass: the
                                // password is enabled, the stored key has exactly four characters
                                // and the recovery email matches the pattern above. If any check
                                // fails, the user goes straight to MainActivity.
                                if (passwordEnabled && preferences.getString("password_key", "").length() == 4
                                        && emailMatcher.matches()) {

                                    // password_style "1", the default, selects the keypad screen;
                                    // any other value selects the number picker.
                                    if (preferences.getString("password_style", "1").equals("1")) {
                                        Intent intent = new Intent(SplashActivity.this, PasswordKeypadActivity.class);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(SplashActivity.this, PasswordNumberPickerActivity.class);
                                        startActivity(intent);
                                    }

                                } else {
                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                    startActivity(intent);
                                }
                            }
                            // finish runs after whichever screen was started, so the splash is not
                            // left on the back stack.
                            finish();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void checkAppUpdates() {
        int versionCode = preferences.getInt("version_code", 1);

        // The migration runs only when the stored version_code is 9 or lower. Because version_code
        // defaults to 1, an install with no saved code also takes this path. The missing term and
        // course counts then default to 0, so only the key removals do any work.
        if (versionCode != 13 && versionCode <= 9) {
            SQLiteDatabase databaseWriter = new DatabaseHelper(this).getWritableDatabase();

            // Both counts are stored as strings, and every term is given the same number of course
            // rows.
            int termsNumber = Integer.parseInt(preferences.getString("terms_number", "0"));
            int coursesNumber = Integer.parseInt(preferences.getString("courses_number", "0"));

            for (int term = 1; term <= termsNumber; term++) {
                ContentValues newTermData = new ContentValues();
                newTermData.put("Note", preferences.getString("note_" + term, null));
                // A term flagged with an error is saved with GPA "-2", and one with no saved
                // result gets "-1"; TermItem shows these values as ERROR and NEW.
                newTermData.put("GPA", preferences.getBoolean("termError_" + term, false) ? "-2" :
                        preferences.getString("gpaResult_" + term, "-1"));
                newTermData.put("Points", preferences.getString("totPts_" + term, "0"));
                newTermData.put("Credits", preferences.getString("totalCredits_" + term, "0"));

                databaseWriter.insertWithOnConflict("TermsData", null, newTermData, SQLiteDatabase.CONFLICT_REPLACE);
                // Each term gets its own table named Term plus its number, for example Term3, with
                // one row per course.
                databaseWriter.execSQL("CREATE TABLE Term" + term + " (ID INTEGER PRIMARY KEY," +
                        "Course TEXT,Grade INTEGER,Credits TEXT)");

                for (int course = 1; course <= coursesNumber; course++) {
                    ContentValues dbValues = new ContentValues();
                    dbValues.put("Course", preferences.getString("course" + course + "_" + term, null));
                    dbValues.put("Grade", preferences.getInt("grade" + course + "_" + term, 0));
                    dbValues.put("Credits", preferences.getString("credit" + course + "_" + term, null));
                    databaseWriter.insertWithOnConflict("Term" + term, null, dbValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // The removal loops cover a fixed 12 terms of 10 courses each, whatever the counts
            // read above, so keys beyond the saved counts are cleared too.
            for (int term = 1; term <= 12; term++) {
                preferences.edit().remove("note_" + term).apply();
                preferences.edit().remove("gpaResult_" + term).apply();
                preferences.edit().remove("totPts_" + term).apply();
                preferences.edit().remove("totalCredits_" + term).apply();
                preferences.edit().remove("termError_" + term).apply();
                preferences.edit().remove("termCheck_" + term).apply();

                for (int course = 1; course <= 10; course++) {
                    preferences.edit().remove("course" + course + "_" + term).apply();
                    preferences.edit().remove("grade" + course + "_" + term).apply();
                    preferences.edit().remove("credit" + course + "_" + term).apply();
                }
            }

            // Older camelCase keys are copied to their snake_case names and then removed.
            if (preferences.contains("firstTime")) {
                preferences.edit().putBoolean("first_time", preferences.getBoolean("firstTime", true)).apply();
                preferences.edit().remove("firstTime").apply();
            }
            if (preferences.contains("versionCode")) {
                preferences.edit().putInt("version_code", preferences.getInt("versionCode", 1)).apply();
                preferences.edit().remove("versionCode").apply();
            }

            preferences.edit().remove("terms_number").apply();
            preferences.edit().remove("courses_number").apply();
            preferences.edit().remove("gpa_status").apply();
            preferences.edit().remove("splash_screen").apply();

        }
    }

    // Mute the splash sound while paused; onResume restores the full volume
    @Override
    protected void onPause() {
        super.onPause();

        if (soundEnabled)
            splashSound.setVolume(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (soundEnabled)
            splashSound.setVolume(1, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // soundEnabled is set only in onCreate, so this guard matches whether a player was created
        // there to release.
        if (soundEnabled)
            splashSound.release();
    }
}
