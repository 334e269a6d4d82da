/*
 * Builds the app's settings screen from an XML preference resource and wires each entry to an
 * action: opening the scale and password screens, exporting terms to CSV, backing up and restoring
 * the preferences file and database, listing backups for editing, opening the store page, and
 * starting an in-app purchase. On Android M and later, the storage actions first request runtime
 * permissions, and onRequestPermissionsResult routes the matching request code to exportTerms,
 * backupData, restoreData or viewData. The default SharedPreferences drive both the summaries and
 * these actions. The change listener is registered in onResume and unregistered in onPause, so
 * onResume also re-reads every summary. A billing service binding is made in onCreate only while
 * ads are not marked removed, and onDestroy releases it.
 */
package com.zalrolix.gpacalculator;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Acts as its own SharedPreferences listener so the scale, decimal and password summaries follow
 * edits made while the fragment is resumed.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * These three preferences are looked up once in onCreate and reused by the change listener and
     * onResume to refresh their summaries and icon.
     */
    private DecimalPlacesPreference decimalPref;
    private PasswordPreference passwordPref;
    private Preference scalePref;
    /**
     * Default SharedPreferences of the app; this is the same _preferences.xml file that backupData
     * copies out and restoreData copies back.
     */
    private SharedPreferences preferences;
    /**
     * Stays null unless onCreate bound the billing service, which is how onDestroy knows whether
     * there is anything to unbind.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set when the billing connection comes up and cleared on disconnect; the purchase click
     * treats null as an unavailable service.
     */
    private IInAppBillingService inAppBillingService;
    /**
     * Product identifier passed to getBuyIntent when the user buys ad removal.
     */
    private String removeAds = "remove_ads";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The preference hierarchy must be inflated before the findPreference calls below,
        // otherwise they find nothing to return.
        addPreferencesFromResource(R.xml.app_preferences);

        scalePref = findPreference("calculation_scale");
        decimalPref = (DecimalPlacesPreference) findPreference("decimal_places");
        passwordPref = (PasswordPreference) findPreference("password_enabled");
        Preference ratePref = findPreference("app_rated");
        Preference removeAdsPref = findPreference("ads_removed");
        Preference exportPref = findPreference("export_csv");
        Preference backupPref = findPreference("backup");
        Preference restorePref = findPreference("restore");
        Preference viewDataPref = findPreference("edit_data");

        // Resolved once here and shared by every click handler, the summary refresh in onResume
        // and the export scale lookup.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        scalePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                startActivity(new Intent(getActivity(), ScalesActivity.class));
                // Called right after startActivity so the new screen slides up from the bottom
                // while the settings screen stays in place.
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_transition);
                return true;
            }
        });

        passwordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The password editor opens only while the preference reads as checked; otherwise
                // the user is told to turn it on first.
                if (passwordPref.isChecked())
                {
                    final String passwordKey = preferences.getString("password_key", "");
                    String recoveryEmail = preferences.getString("password_recovery_email", "");
                    Pattern emailPattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+.[A-Za-z]");
                    Matcher emailMatcher = emailPattern.matcher(recoveryEmail);
                    // The entry prompt is shown only when a four-character key and a recovery
                    // email matching the pattern are both stored; without them the editor opens
                    // directly in the else branch.
                    if (passwordKey.length() == 4 && emailMatcher.matches())
                    {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle("Please Enter Password");
                        dialogBuilder.setCancelable(false);
                        @SuppressLint("InflateParams")
                        View enterPassView = getActivity().getLayoutInflater().inflate(R.layout.enter_password, null);
                        dialogBuilder.setView(enterPassView);
                        final NumberPicker firstNumPicker = enterPassView.findViewById(R.id.first_num_picker);
                        final NumberPicker secondNumPicker = enterPassView.findViewById(R.id.second_num_picker);
                        final NumberPicker thirdNumPicker = enterPassView.findViewById(R.id.third_num_picker);
                        final NumberPicker fourthNumPicker = enterPassView.findViewById(R.id.fourth_num_picker);
                        // Each of the four pickers offers a single digit 0 to 9, one per character
                        // of the four-character key.
                        firstNumPicker.setMinValue(0);
                        firstNumPicker.setMaxValue(9);
                        secondNumPicker.setMinValue(0);
                        secondNumPicker.setMaxValue(9);
                        thirdNumPicker.setMinValue(0);
                        thirdNumPicker.setMaxValue(9);
                        fourthNumPicker.setMinValue(0);
                        fourthNumPicker.setMaxValue(9);

                        dialogBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                int firstNum = firstNumPicker.getValue();
                                int secondNum = secondNumPicker.getValue();
                                int thirdNum = thirdNumPicker.getValue();
                                int fourthNum = fourthNumPicker.getValue();

                                // Digits are joined as text so leading zeros survive: pickers set
                                // to 0, 4, 0, 7 give "0407", which is then compared as a string
                                // with the stored key.
                                String enteredPassword = String.valueOf(firstNum) + String.valueOf(secondNum)
                                        + String.valueOf(thirdNum) + String.valueOf(fourthNum);

                                // A match opens the password editor; any mismatch only shows a
                                // toast and the dialog closes, so the user must click the
                                // preference again to retry.
                                if (passwordKey.equals(enteredPassword))
                                {
                                    startActivity(new Intent(getActivity(), PasswordActivity.class));
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_transition);
                                }
                                else
                                    Toast.makeText(getActivity(), "Wrong Password. Please try again.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        dialogBuilder.create().show();
                    }
                    else
                    {
                        // Without a complete stored key and email there is nothing to verify, so
                        // the editor opens with no prompt.
                        startActivity(new Intent(getActivity(), PasswordActivity.class));
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_transition);
                    }
                }
                else
                    Toast.makeText(getActivity(), "Please turn password on first", Toast.LENGTH_SHORT).show();

                return true;
            }
        });

        exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // From Android M on, storage access needs a runtime grant, so the export waits for
                // the result routed by request code 1002; older versions grant at install time and
                // export at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 1002);
                else
                    exportTerms();

                return true;
            }
        });

        backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Same pattern as export, with request code 1003 leading to backupData after the
                // grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 1003);
                else
                    backupData();

                return true;
            }
        });

        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Restore only reads from external storage, so only the read permission is
                // requested, under code 1004.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, 1004);
                else
                    restoreData();

                return true;
            }
        });

        viewDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Both permissions are asked for together; grantResults comes back in the same
                // order, write first and read second.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 1005);
                else
                    viewData();

                return true;
            }
        });

        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                String appPackageName = getActivity().getPackageName();
                try
                {
                    // Tries the store app's market scheme first; when no app handles it,
                    // startActivity throws ActivityNotFoundException and the web page is opened
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                return true;
            }
        });

        // The billing service is bound only while ads are not yet marked removed; otherwise the
        // click just reports that ads are already removed.
        if (!preferences.getBoolean("ads_removed", false))
        {
            serviceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    inAppBillingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    inAppBillingService = IInAppBillingService.Stub.asInterface(service);
                }
            };
            // The intent is pinned to the store package because implicit intents for bindService
            // are rejected on Android Lollipop and later.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // BIND_AUTO_CREATE starts the service if needed; the connection callbacks then fill or
            // clear inAppBillingService asynchronously.
            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            removeAdsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The binding finishes asynchronously, so a click before onServiceConnected,
                    // or after a disconnect, finds null and shows the error toast.
                    if (inAppBillingService != null)
                    {
                        try
                        {
                            // The first argument is the billing API version; the remaining ones
                            // are this package, the product id, the "inapp" item type and a
                            // payload string.
                            Bundle buyIntentBundle = inAppBillingService.getBuyIntent(3, getActivity().getPackageName(), removeAds,
                                    "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                            // The purchase flow runs through the hosting activity, so its result
                            // arrives in that activity's onActivityResult under request code 1001.
                            getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                                    0, 0, 0);
                        }
                        catch (RemoteException | IntentSender.SendIntentException e)
                        {
                            // A remote or send failure is only logged; the user sees no message.
                            e.printStackTrace();
                        }
                    }
                    else
                        Toast.makeText(getActivity(), "Network Error. Please try again later.", Toast.LENGTH_SHORT).show();

                    return true;
                }
            });
        }
        else
        {
            // Ads are already marked removed, so no service is bound and clicks only show this
            // toast.
            removeAdsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Toast.makeText(getActivity(), "Ads are already removed!", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only these three keys update a summary; changes to any other key are ignored here.
        switch (key)
        {
            case "calculation_scale":
                String[] scaleElementNums = getResources().getStringArray(R.array.app_scales_nums);
                // The stored scale is a 1-based number as text, so "3" picks element 2 of the
                // summary array; with no value stored, "1" picks the first.
                int index = Integer.parseInt(sharedPreferences.getString(key, "1"));
                scalePref.setSummary(scaleElementNums[index - 1]);
                break;
            case "decimal_places":
                decimalPref.setSummary(String.valueOf(decimalPref.getValue()));
                break;
            case "password_enabled":
                // Reads the preference's own checked state to set the summary and icon, the same
                // two states that onResume sets.
                if (passwordPref.isChecked())
                {
                    passwordPref.setSummary("Enabled - Edit");
                    passwordPref.setIcon(R.drawable.pass_enabled);
                }
                else
                {
                    passwordPref.setSummary("Disabled");
                    passwordPref.setIcon(R.drawable.pass_disabled);
                }
                break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume; while paused, changes made by other screens
        // are not heard, which is why onResume re-reads everything.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Refreshes the scale summary, since ScalesActivity may have changed the stored scale
        // while this fragment was paused.
        String[] scaleElementNums = getResources().getStringArray(R.array.app_scales_nums);
        int index = Integer.parseInt(preferences.getString(scalePref.getKey(), "1"));
        scalePref.setSummary(scaleElementNums[index - 1]);

        decimalPref.setSummary(String.valueOf(decimalPref.getValue()));

        // The checkbox is reset from the stored flag, so any value written while this screen was
        // paused is reflected before the summary and icon are chosen.
        boolean checked = preferences.getBoolean("password_enabled", false);
        passwordPref.setChecked(checked);
        if (checked)
        {
            passwordPref.setSummary("Enabled - Edit");
            passwordPref.setIcon(R.drawable.pass_enabled);
        }
        else
        {
            passwordPref.setSummary("Disabled");
            passwordPref.setIcon(R.drawable.pass_disabled);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // serviceConnection is only non-null when onCreate bound the service, so this unbind
        // matches that bind and is skipped otherwise.
        if (serviceConnection != null)
            getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request code matches one of the click handlers in onCreate; any other code falls
        // through with no action.
        switch (requestCode)
        {
            case 1005:
                // Code 1005 asked for two permissions, so viewData runs only when both the write
                // result at index 0 and the read result at index 1 are granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    viewData();
                else
                    Toast.makeText(getActivity(), "Permission is denied", Toast.LENGTH_SHORT).show();
                break;
            case 1002:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    exportTerms();
                else
                    Toast.makeText(getActivity(), "Permission is denied", Toast.LENGTH_SHORT).show();
                break;
            case 1003:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    backupData();
                else
                    Toast.makeText(getActivity(), "Permission is denied", Toast.LENGTH_SHORT).show();
                break;
            case 1004:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    restoreData();
                else
                    Toast.makeText(getActivity(), "Permission is denied", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void exportTerms()
    {
        // Reads the term list and writes one CSV per term into a fixed folder on external storage,
        // then closes the cursor and database at the end.
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT ID, Name, Points, Credits FROM TermsData", null);
        if (cursor.getCount() != 0)
        {
            List<String> gradeLetters = new ArrayList<>();
            // Grade numbers stored for courses are indexes into this list, so the list must match
            // the active scale; scales 1 to 3 share the built-in letter array.
            switch (Integer.parseInt(preferences.getString("calculation_scale", "1")))
            {
                case 1:
                case 2:
                case 3:
                    gradeLetters = Arrays.asList(getResources().getStringArray(R.array.app_scales_letters));
                    break;
                case 4:
                    // Index 0 is a placeholder so that custom letters start at index 1, matching
                    // stored grade numbers in which 0 means no grade.
                    gradeLetters.add("––");
                    for (int i = 1; i <= 13; i++)
                    {
                        // Custom scales have up to 13 slots; a slot counts only if its letter is
                        // set and its points parse to something other than -1, so empty slots are
                        // skipped and later letters move down. Example: slots 1 and 3 filled, slot
                        // 2 empty, give indexes 1 and 2.
                        String letter = preferences.getString("grade" + i, "");
                        String pointsString = preferences.getString("points" + i, "-1");
                        double points = -1;
                        if (!pointsString.isEmpty())
                            points = Double.parseDouble(pointsString);
                        if (!letter.isEmpty() && (points != -1))
                            gradeLetters.add(letter);
                    }
                    break;
            }

            // mkdirs creates the folder chain if needed; when it already exists, the call does
            // nothing.
            File file = new File(Environment.getExternalStorageDirectory().toString() + "/GPA Calculator/CSV Files");
            file.mkdirs();
            boolean exportFailed = false;

            while (cursor.moveToNext())
            {
                // An unnamed term gets a name from its row position, so the third row with no name
                // becomes "Term 3.csv".
                String termName = cursor.getString(cursor.getColumnIndex("Name"));
                if (termName == null || termName.isEmpty())
                    termName = "Term " + (cursor.getPosition() + 1);
                try
                {
                    File csvFile = new File(file, termName + ".csv");
                    // The term name becomes a file name, so the canonical parent of the new file
                    // must be the export folder itself; a name with a path separator or parent
                    // step fails this check and that term counts as a failed export.
                    if (!file.getCanonicalFile().equals(csvFile.getCanonicalFile().getParentFile()))
                        throw new IOException("Invalid term name: " + termName);
                    FileWriter fileWriter = new FileWriter(csvFile);
                    CSVWriter csvWriter = new CSVWriter(fileWriter);
                    csvWriter.writeNext(new String[]{"Courses", "Grades", "Credits"});
                    // Each term's courses live in their own table named Term plus the term's ID,
                    // for example Term7 for ID 7.
                    Cursor termCursor = database.rawQuery("SELECT Course, Grade, Credits FROM Term"
                            + cursor.getInt(cursor.getColumnIndex("ID")), null);
                    while (termCursor.moveToNext())
                    {
                        String course = termCursor.getString(termCursor.getColumnIndex("Course"));
                        int gradeNum = termCursor.getInt(termCursor.getColumnIndex("Grade"));
                        String grade = null;
                        // A grade number of 0 writes an empty grade cell; any other number is
                        // looked up in the letter list built above.
                        if (gradeNum != 0)
                            grade = gradeLetters.get(gradeNum);
                        String credits = termCursor.getString(termCursor.getColumnIndex("Credits"));
                        csvWriter.writeNext(new String[]{course, grade, credits});
                    }
                    csvWriter.close();
                    termCursor.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // A failure marks the export and the loop moves on, so the other terms are
                    // still written and one summary toast is shown at the end.
                    exportFailed = true;
                }
            }
            if (exportFailed)
                Toast.makeText(getActivity(), "Export failed for some term(s)", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getActivity(), "Done exporting term(s) as CSV to \"" + file.getPath() + "\"", Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(getActivity(), "No terms found to export", Toast.LENGTH_LONG).show();
        // The main cursor and database are closed on both the empty and non-empty paths.
        cursor.close();
        database.close();
    }

    private void backupData()
    {
        // The backup folder is named from the current date and time in English medium format, and
        // that name is what the restore and edit lists show.
        String timestamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.ENGLISH)
                .format(new Date());
        // The two copied files are the default preferences XML and the database file, both found
        // under the app's data directory next to files.
        File preferencesFile = new File(getActivity().getFilesDir().getParent() + "/shared_prefs/"
                + getActivity().getPackageName() + "_preferences.xml");
        File databaseFile = new File(getActivity().getFilesDir().getParent() + "/databases/database.db");
        File[] files = new File[]{preferencesFile, databaseFile};

        File destDir = new File(Environment.getExternalStorageDirectory().toString()
                + "/GPA Calculator/Backups", timestamp);
        // Creates the timestamped backup folder and its parents; a second backup within the same
        // second would reuse the same folder.
        destDir.mkdirs();

        FileChannel source;
        FileChannel destination;

        try
        {
            // A file that does not exist yet is skipped, so a backup may hold only one of the two
            // files; restore copes with this.
            for (File file : files)
            {
                if (file.exists())
                {
                    source = new FileInputStream(file).getChannel();
                    destination = new FileOutputStream(destDir + "/" + file.getName()).getChannel();
                    // Copies the whole file from position 0 to its full size into the new file of
                    // the same name in the backup folder.
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();
                }
            }
            Toast.makeText(getActivity(), "Backup completed successfully!", Toast.LENGTH_SHORT).show();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Any I/O failure stops the remaining copies and shows its message; files already
            // copied stay in the backup folder.
            Toast.makeText(getActivity(), "Backup failed. Reason: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void restoreData()
    {
        File restoreDir = new File(Environment.getExternalStorageDirectory().toString() + "/GPA Calculator/Backups");
        restoreDir.mkdirs();
        // Each subfolder of Backups is one backup; loose files in the folder are ignored by the
        // filter below.
        File[] restores = restoreDir.listFiles();
        ArrayList<File> dirs = new ArrayList<>();
        for (File restore : restores)
        {
            if (restore.isDirectory())
                dirs.add(restore);
        }

        // Sorts oldest first by last-modified time; adding each row at index 0 later reverses this
        // so the newest backup appears on top.
        Collections.sort(dirs, new Comparator<File>()
        {
            public int compare(File f1, File f2)
            {
                return new Date(f1.lastModified())
                        .compareTo(new Date(f2.lastModified()));
            }
        });

        // With no backup folders, a plain dialog asks the user to back up first.
        if (dirs.size() != 0)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle("Restore Data");
            @SuppressLint("InflateParams")
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_restore_backup, null);
            final RadioGroup dataList = dialogView.findViewById(R.id.data_list);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setPositiveButton("Restore", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Only one radio button can be checked, and the loop below restores from the
                    // first checked one and then breaks.
                    dialog.dismiss();
                    for (int i = 0; i < dataList.getChildCount(); i++)
                    {
                        RadioButton radioButton = (RadioButton) dataList.getChildAt(i);
                        if (radioButton.isChecked())
                        {
                            File preferencesFile = new File(getActivity().getFilesDir().getParent() + "/shared_prefs/"
                                    + getActivity().getPackageName() + "_preferences.xml");
                            File databaseFile = new File(getActivity().getFilesDir().getParent() + "/databases/database.db");
                            File[] files = new File[]{preferencesFile, databaseFile};

                            File backupDir = new File(Environment.getExternalStorageDirectory().toString()
                                    + "/GPA Calculator/Backups", radioButton.getText().toString());
                            // A current file is deleted only when the chosen backup holds a file
                            // of the same name, so a backup with one file leaves the other current
                            // file as it is.
                            for (File file : files)
                                if (file.exists() && new File(backupDir, file.getName()).exists())
                                    file.delete();

                            // Only files named like the preferences XML or database.db are copied
                            // back, each into its own directory; any other file in the folder is
                            // ignored.
                            File[] restoreFiles = backupDir.listFiles();

                            FileChannel source;
                            FileChannel destination;
                            try
                            {
                                for (File file : restoreFiles)
                                {
                                    if (file.getName().equals(getActivity().getPackageName() + "_preferences.xml"))
                                    {
                                        source = new FileInputStream(file).getChannel();
                                        destination = new FileOutputStream(getActivity().getFilesDir().getParent()
                                                + "/shared_prefs/" + file.getName()).getChannel();
                                        destination.transferFrom(source, 0, source.size());
                                        source.close();
                                        destination.close();
                                    }
                                    else if (file.getName().equals("database.db"))
                                    {
                                        source = new FileInputStream(file).getChannel();
                                        destination = new FileOutputStream(getActivity().getFilesDir().getParent()
                                                + "/databases/" + file.getName()).getChannel();
                                        destination.transferFrom(source, 0, source.size());
                                        source.close();
                                        destination.close();
                                    }
                                }
                                Toast.makeText(getActivity(), "Restoring data...", Toast.LENGTH_SHORT).show();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Restore failed. Reason: "
                                        + e.getMessage(), Toast.LENGTH_LONG).show();
                                // Returning here skips scheduling the relaunch, so a failed
                                // restore leaves the app running with whatever was already copied.
                                return;
                            }
                            // Stops after the checked backup has been restored; the restart below
                            // then runs.
                            break;
                        }
                    }
                    Toast.makeText(getActivity(), "App will restart automatically in 3 seconds", Toast.LENGTH_SHORT).show();
                    // Schedule a relaunch of the app, then kill the current process so the restored data is loaded
                    AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    // The relaunch fires at six seconds, after the kill at four, so the splash
                    // screen starts in a fresh process that loads the restored files.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 6000,
                            PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), SplashActivity.class), 0));
                    // Closes this task's activities before the process is killed.
                    getActivity().finishAffinity();
                    // Created in a click callback on the main thread, so the delayed kill runs on
                    // the main looper.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Process.killProcess(Process.myPid());
                        }
                    }, 4000);
                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            dialogBuilder.create().show();

            // Rows are added after show() into the same view the dialog holds; inserting each at
            // index 0 puts the newest backup first.
            for (File dir : dirs)
            {
                RadioButton restoreItem = new RadioButton(getActivity());
                restoreItem.setText(dir.getName());
                dataList.addView(restoreItem, 0);
            }
            // The top row, the newest backup, is preselected, so pressing Restore always has a
            // target.
            RadioButton firstChild = (RadioButton) dataList.getChildAt(0);
            firstChild.setChecked(true);
        }
        else
        {
            AlertDialog.Builder noBackupDialog = new AlertDialog.Builder(getActivity());
            noBackupDialog.setTitle("No Backup Found");
            noBackupDialog.setMessage("Please make a backup first, then try again.");
            noBackupDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            noBackupDialog.create().show();
        }
    }

    private void viewData()
    {
        File dataFile = new File(Environment.getExternalStorageDirectory().toString() + "/GPA Calculator/Backups");
        dataFile.mkdirs();
        // Same backup folder as restore; only subfolders become rows in the edit list.
        File[] files = dataFile.listFiles();
        ArrayList<File> dirs = new ArrayList<>();
        for (File file : files)
        {
            if (file.isDirectory())
                dirs.add(file);
        }

        // Oldest first by last-modified time, reversed into newest-first when each row is inserted
        // at index 0.
        Collections.sort(dirs, new Comparator<File>()
        {
            public int compare(File f1, File f2)
            {
                return new Date(f1.lastModified())
                        .compareTo(new Date(f2.lastModified()));
            }
        });

        if (dirs.size() != 0)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle("Edit Data");
            @SuppressLint("InflateParams")
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_data, null);
            final LinearLayout dataList = dialogView.findViewById(R.id.data_list);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            // The dialog is kept in a final local so the hierarchy listener can dismiss it once
            // the list is empty.
            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            // AlertDialog sets these flags when its view has no text-input child at creation;
            // clearing them after show() lets views added later take focus and raise the soft
            // keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            for (File dir : dirs)
            {
                // Each row gets the list it sits in along with its backup folder name.
                DataItem dataItem = new DataItem(getActivity(), dataList);
                dataItem.setFileName(dir.getName());
                dataList.addView(dataItem, 0);
            }

            // Attached only after the rows are added, so adding rows never fires it; the empty
            // added callback is kept because the interface requires it.
            dataList.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
            {
                @Override
                public void onChildViewAdded(View parent, View child)
                {

                }

                @Override
                public void onChildViewRemoved(View parent, View child)
                {
                    // When the last row is removed, the edit dialog closes and the no-backup
                    // dialog replaces it.
                    if (dataList.getChildCount() == 0)
                    {
                        dialog.dismiss();
                        AlertDialog.Builder noBackupDialog = new AlertDialog.Builder(getActivity());
                        noBackupDialog.setTitle("No Backup Found");
                        noBackupDialog.setMessage("Please make a backup first, then try again.");
                        noBackupDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        noBackupDialog.create().show();
                    }
                }
            });
        }
        else
        {
            // Shown when the Backups folder has no subfolders at all, with the same message as the
            // empty-list case above.
            AlertDialog.Builder noBackupDialog = new AlertDialog.Builder(getActivity());
            noBackupDialog.setTitle("No Backup Found");
            noBackupDialog.setMessage("Please make a backup first, then try again.");
            noBackupDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            noBackupDialog.create().show();
        }
    }
}
