/*
 * Exercises the Settings screen end to end under Robolectric: summaries, decimal places, switches,
 * CSV export, backup and restore, renaming and deleting backups, rating and ad removal. Helpers
 * seed the database directly through one lazily opened writable connection, which is closed after
 * each test. openSettings starts a fresh main screen and opens Settings from its menu, filling the
 * main, settings and fragment fields that the other helpers read. Storage actions go through
 * clickAllowed, which plays the system's part in the permission request. Results are then read
 * from toasts, dialogs, files under external storage and preferences.
 */
package com.zalrolix.gpacalculator;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The first line every exported CSV is expected to start with.
     */
    private static final String HEADER = "\"Courses\",\"Grades\",\"Credits\"";
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * The folder where the backup and restore tests create or find backup folders.
     */
    private final File backups = new File(storage, "GPA Calculator/Backups");
    /**
     * Kept as a controller rather than an activity so a test can pause and resume the main screen
     * after leaving Settings.
     */
    private ActivityController<MainActivity> main;
    private Activity settings;
    private SettingsFragment fragment;
    private SQLiteDatabase database;

    @Test
    public void decimalPlacesSetInSettingsShowOnMainScreen() {
        App.preferences().edit().putString("calculation_scale", "2").commit();
        addTerm(1, "Fall");
        setTerm("GPA", "3.456789");
        openSettings();
        // With scale "2" stored, the scale preference's summary reads "4.3".
        assertEquals("4.3", fragment.findPreference("calculation_scale").getSummary());

        NumberPicker picker = pickDecimalPlaces(3, Dialog.BUTTON_POSITIVE);
        assertEquals(1, picker.getMinValue());
        assertEquals(4, picker.getMaxValue());
        // The dialog is reopened, set to 1 and cancelled, so the summary still shows the 3 saved
        // by the positive button.
        pickDecimalPlaces(1, Dialog.BUTTON_NEGATIVE);
        assertEquals("3", fragment.findPreference("decimal_places").getSummary());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Pausing and resuming the main screen redraws it with 3 places: the stored 3.456789
        // rounds to "3.457".
        main.pause().resume();
        assertEquals("3.457", ((TextView) main.get().findViewById(R.id.gpaTextView)).getText().toString());
    }

    @Test
    public void splashSoundAndNoteColourAreSwitchedInSettings() {
        openSettings();
        click("splash_sound");
        assertFalse(App.preferences().getBoolean("splash_sound", true));
        click("note_color");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        App.idle();
        assertEquals("3", App.preferences().getString("note_color", "1"));
        assertEquals("Purple", fragment.findPreference("note_color").getSummary());
    }

    @Test
    public void exportWritesEveryTermWithItsGradeLetters() throws Exception {
        addTerm(1, "Fall", 2, 13);
        // A null name means the file is named "Term 2", and the grade 0 course is expected to
        // leave the grade field empty.
        addTerm(2, null, 0);
        openSettings();
        clickAllowed("export_csv", true);
        // Each course's numeric grade becomes a letter: 2 exports as "A" and 13 as "F", with
        // credits kept as text.
        assertEquals(Arrays.asList(HEADER, "\"C2\",\"A\",\"3\"", "\"C13\",\"F\",\"3\""), csv("Fall"));
        assertEquals(Arrays.asList(HEADER, "\"C0\",,\"3\""), csv("Term 2"));
    }

    @Test
    public void exportUsesTheCustomScaleLetters() throws Exception {
        // Custom scale "4" reads grades from numbered preferences; the second grade has empty
        // points.
        App.preferences().edit().putString("calculation_scale", "4").putString("grade1", "Top")
                .putString("points1", "4").putString("grade2", "Unrated").putString("points2", "")
                .putString("grade3", "Pass").putString("points3", "2").commit();
        addTerm(1, "Spring", 1, 2);
        openSettings();
        clickAllowed("export_csv", true);
        // Grade 1 exports as "Top" and grade 2 as "Pass", not "Unrated", so the entry with empty
        // points is skipped in the numbering.
        assertEquals(Arrays.asList(HEADER, "\"C1\",\"Top\",\"3\"", "\"C2\",\"Pass\",\"3\""), csv("Spring"));
    }

    @Test
    public void exportNeedsPermissionAndTerms() {
        openSettings();
        clickAllowed("export_csv", false);
        assertEquals("Permission is denied", ShadowToast.getTextOfLatestToast());
        // A denied request leaves no app folder in external storage at all.
        assertFalse(new File(storage, "GPA Calculator").exists());
        clickAllowed("export_csv", true);
        assertEquals("No terms found to export", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreCopiesTheChosenBackupBackAndRestartsTheApp() throws Exception {
        addTerm(1, "Fall");
        openSettings();
        clickAllowed("backup", true);
        assertEquals("Backup completed successfully!", ShadowToast.getTextOfLatestToast());
        // Only one backup exists at this point, so index 0 is that backup.
        File first = backups.listFiles()[0];
        assertTrue(Arrays.asList(first.list()).containsAll(
                Arrays.asList("database.db", "com.zalrolix.gpacalculator_preferences.xml")));
        setTerm("Name", "Changed");
        Thread.sleep(1100); // a backup is named by the time, to the second
        clickAllowed("backup", true);
        // The database now holds "Latest", while the two backups hold "Fall" and "Changed"
        // respectively.
        setTerm("Name", "Latest");

        clickAllowed("restore", true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup list = dialog.findViewById(R.id.data_list);
        // The second radio button is expected to be the older backup, the one holding "Fall".
        RadioButton older = (RadioButton) list.getChildAt(1);
        assertEquals(first.getName(), older.getText().toString());
        older.performClick();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();

        AlarmManager alarms = settings.getSystemService(AlarmManager.class);
        // Restoring schedules an alarm whose pending intent relaunches SplashActivity, then
        // finishes Settings.
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Advancing the main looper by four seconds runs the delayed step that kills the current
        // process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        App.allowSounds();
        MainActivity restarted = App.launch();
        // The relaunched app shows "Fall", the name from the first backup rather than the later
        // edits.
        assertEquals("Fall", ((EditText) restarted.findViewById(R.id.termNameEditText)).getText().toString());
    }

    @Test
    public void restoringABackupThatLacksTheFilesKeepsTheCurrentOnes() {
        addTerm(1, "Fall");
        // A backup folder with neither file in it; being the only backup, it is restored through
        // the positive button without picking a row.
        assertTrue(new File(backups, "Empty").mkdirs());
        openSettings();
        clickAllowed("restore", true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // The app's data directory is the parent of its files directory, which holds the databases
        // and shared_prefs folders.
        File data = settings.getFilesDir().getParentFile();
        assertTrue(new File(data, "databases/database.db").exists());
        assertTrue(new File(data, "shared_prefs/com.zalrolix.gpacalculator_preferences.xml").exists());
    }

    @Test
    public void renameRefusesEmptyAndTakenNames() {
        assertTrue(new File(backups, "First").mkdirs() && new File(backups, "Second").mkdirs());
        ViewGroup list = editData();
        EditText name = list.getChildAt(0).findViewById(R.id.file_name);
        String old = name.getText().toString();
        String other = ((EditText) list.getChildAt(1).findViewById(R.id.file_name)).getText().toString();
        View rename = list.getChildAt(0).findViewById(R.id.rename_icon);

        // The first click makes the name editable; later clicks try to save, and a refused name
        // leaves the field enabled.
        rename.performClick();
        name.setText(" ");
        rename.performClick();
        assertEquals("Please enter a name for the backup file", ShadowToast.getTextOfLatestToast());
        name.setText(other);
        rename.performClick();
        assertEquals("Another backup file found with the same name. Make sure to name it differently.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(name.isEnabled());

        name.setText("Renamed ");
        // The trailing space is trimmed, the folder is renamed on disk and the field is locked
        // again.
        rename.performClick();
        assertFalse(name.isEnabled());
        assertEquals("Renamed", name.getText().toString());
        assertTrue(new File(backups, "Renamed").isDirectory() && !new File(backups, old).exists());
    }

    @Test
    public void deletingEveryBackupLeavesNoneToRestore() throws Exception {
        File backup = new File(backups, "Only");
        File gone = new File(backups, "Gone");
        assertTrue(backup.mkdirs() && gone.mkdirs() && new File(backup, "database.db").createNewFile());
        ViewGroup list = editData();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertTrue(gone.delete()); // removed outside the app while it is listed
        // The two clicks each hit whichever row is first at the time. The test expects them to
        // leave no backup, even though one listed folder is already gone from disk.
        list.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        list.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        App.idle();
        assertFalse(backup.exists());
        assertFalse(edit.isShowing());
        // Once nothing is left, the edit dialog closes and a "No Backup Found" dialog replaces it.
        assertEquals("No Backup Found", title());

        Dialog noBackup = ShadowDialog.getLatestDialog();
        clickAllowed("restore", true);
        // Restore with no backups shows its own new "No Backup Found" dialog.
        assertNotSame(noBackup, ShadowDialog.getLatestDialog());
        assertEquals("No Backup Found", title());
    }

    @Test
    public void rateOpensTheStoreThenTheWebPage() {
        openSettings();
        click("app_rated");
        // With no activity checks, the store's market URI is the first activity started.
        assertEquals("market://details?id=com.zalrolix.gpacalculator",
                shadowOf(settings).getNextStartedActivity().getDataString());

        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // A browser is registered for https VIEW intents, and checkActivities(true) makes starting
        // an unresolvable intent throw. The market link therefore fails and the web page is opened
        // instead.
        shadowOf(settings.getApplication()).checkActivities(true);
        click("app_rated");
        assertEquals("https://play.google.com/store/apps/details?id=com.zalrolix.gpacalculator",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void removeAdsGoesToBillingUnlessAlreadyRemoved() {
        openSettings();
        // Opening Settings binds the in-app billing service.
        Intent billing = shadowOf(settings.getApplication()).getNextStartedService();
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", billing.getAction());
        click("ads_removed");
        // With no billing connection the click only shows a network error toast.
        assertEquals("Network Error. Please try again later.", ShadowToast.getTextOfLatestToast());

        App.preferences().edit().putBoolean("ads_removed", true).commit();
        openSettings();
        // With ads_removed already true, no billing service is bound.
        assertNull(shadowOf(settings.getApplication()).getNextStartedService());
        click("ads_removed");
        assertEquals("Ads are already removed!", ShadowToast.getTextOfLatestToast());
    }

    @After
    public void closeDatabase() {
        if (database != null)
            database.close();
    }

    /**
     * Opens the writable database on first use and reuses it, so all seeding helpers share one
     * connection.
     */
    private SQLiteDatabase db() {
        if (database == null)
            database = new DatabaseHelper(App.context()).getWritableDatabase();
        return database;
    }

    /**
     * Inserts a TermsData row with the given ID and name (null allowed), creates that term's
     * course table, and adds one course per grade. Each course is named "C" plus the grade, with
     * credits "3"; with no grades the table stays empty.
     */
    private void addTerm(int number, String name, int... grades) {
        ContentValues term = new ContentValues();
        term.put("ID", number);
        term.put("Name", name);
        db().insert("TermsData", null, term);
        // The table name embeds the term number, so each number can be added only once per test.
        db().execSQL("CREATE TABLE Term" + number + " (ID INTEGER PRIMARY KEY,Course TEXT,Grade INTEGER,Credits TEXT)");
        for (int grade : grades) {
            ContentValues course = new ContentValues();
            course.put("Course", "C" + grade);
            course.put("Grade", grade);
            course.put("Credits", "3");
            db().insert("Term" + number, null, course);
        }
    }

    private void setTerm(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Changes only term 1.
        db().update("TermsData", values, "ID = 1", null);
    }

    /** Opens Settings from the main screen's menu, as a user does. */
    private void openSettings() {
        App.preferences().edit().putBoolean("first_time", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.settings);
        settings = App.next(main.get());
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        App.idle();
    }

    /** Clicks a preference that asks for storage and answers the request as the system does. */
    private void clickAllowed(String key, boolean granted) {
        // Granting happens before the click, so the app's own permission check and the results
        // built below both see the permissions.
        if (granted)
            shadowOf(settings.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        click(key);
        // The permission request is captured as an activity started for result, and its requested
        // names are read back from it.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++)
            results[i] = settings.checkSelfPermission(names[i]);
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        App.idle();
    }

    private NumberPicker pickDecimalPlaces(int places, int button) {
        click("decimal_places");
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is located by type in the dialog's view tree.
        NumberPicker picker = dialog.getWindow().getDecorView().findViewByPredicate(v -> v instanceof NumberPicker);
        picker.setValue(places);
        dialog.getButton(button).performClick();
        App.idle();
        return picker;
    }

    private ViewGroup editData() {
        openSettings();
        clickAllowed("edit_data", true);
        return ShadowDialog.getLatestDialog().findViewById(R.id.data_list);
    }

    private List<String> csv(String term) throws Exception {
        // Exports land in "GPA Calculator/CSV Files" under external storage, one file per term
        // name.
        return Files.readAllLines(new File(storage, "GPA Calculator/CSV Files/" + term + ".csv").toPath());
    }

    private static String title() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }
}
