/*
 * Locks the app behind four digit pickers and opens MainActivity when the chosen digits match the
 * stored "password_key". Each picker is limited to 0–9. Unlock joins the four values into a string
 * and compares it with the password read at creation. On a match, it starts MainActivity, finishes
 * and plays an unlock sound; otherwise it shows an error. The close button finishes the screen,
 * and the hint is shown only when one is stored. The recovery button checks the email format, asks
 * for confirmation, and emails the stored code when a network is available.
 */
package com.zalrolix.gpacalculator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordNumberPickerActivity extends AppCompatActivity {

    private NumberPicker numberPicker1;
    private NumberPicker numberPicker2;
    private NumberPicker numberPicker3;
    private NumberPicker numberPicker4;
    /**
     * Assigned only on a successful unlock. Its completion listener releases it once playback
     * ends.
     */
    private MediaPlayer unlockSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_number_picker);

        numberPicker1 = findViewById(R.id.number_picker_1);
        numberPicker2 = findViewById(R.id.number_picker_2);
        numberPicker3 = findViewById(R.id.number_picker_3);
        numberPicker4 = findViewById(R.id.number_picker_4);
        TextView hint = findViewById(R.id.hint);
        Button closeButton = findViewById(R.id.exit_button);
        Button unlockButton = findViewById(R.id.button_unlock);
        Button sendPass = findViewById(R.id.recovery_button);

        // Limiting each picker to 0–9 makes every picker contribute exactly one character to the
        // joined code.
        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(9);
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(9);
        numberPicker3.setMinValue(0);
        numberPicker3.setMaxValue(9);
        numberPicker4.setMinValue(0);
        numberPicker4.setMaxValue(9);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once at creation and captured as final by the listeners below. A password changed
        // while this screen is open is not seen until the screen is recreated.
        final String password = prefs.getString("password_key", "");
        String hintText = prefs.getString("password_hint", "");
        final String recoveryEmail = prefs.getString("password_recovery_email", "");

        if (hintText.isEmpty())
            hint.setVisibility(View.GONE);
        else {
            hint.setVisibility(View.VISIBLE);
            hint.setText("Hint: " + hintText);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int n1 = numberPicker1.getValue();
                int n2 = numberPicker2.getValue();
                int n3 = numberPicker3.getValue();
                int n4 = numberPicker4.getValue();

                // For pickers set to 0, 4, 0, 7 this builds "0407"; leading zeros are kept because
                // the digits are joined as text.
                String pass = String.valueOf(n1) +
                        String.valueOf(n2) +
                        String.valueOf(n3) +
                        String.valueOf(n4);

                // If no password is stored, the default "" never equals the four-character code,
                // so unlock fails.
                if (password.equals(pass)) {
                    // Starting MainActivity and then finishing removes this lock screen from the
                    // back stack.
                    startActivity(new Intent(PasswordNumberPickerActivity.this, MainActivity.class));
                    finish();
                    unlockSound = MediaPlayer.create(PasswordNumberPickerActivity.this, R.raw.green_pill);
                    unlockSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    unlockSound.start();
                }
                else Toast.makeText(PasswordNumberPickerActivity.this, "Wrong Password. " +
                        "Please try again.", Toast.LENGTH_SHORT).show();

            }
        });

        sendPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pattern emailRegex = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+.[A-Za-z]");
                Matcher matcher = emailRegex.matcher(recoveryEmail);
                if (matcher.matches()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PasswordNumberPickerActivity.this);
                    builder.setTitle("Send Password Recovery Key");
                    builder.setMessage("Your password recovery key will be sent to the recovery email you have set. Do you wish to continue?");
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            // A null active network is the one case reported as a network error
                            // instead of sending.
                            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                            if (networkInfo != null) {
                                // The recovery key in the body is the stored password itself, as
                                // read at creation.
                                String message = "Hello,\n\n" +
                                        "You requested to send a password recovery key for GPA Calculator to this email.\n\n" +
                                        "Your password recovery key is: " +  password + "\n\n" +
                                        "If you didn\u2019t ask for that, you can ignore this email.\n\n" +
                                        "Thanks,\n" +
                                        "Alex Rowan";
                                MailClient mailClient = new MailClient(PasswordNumberPickerActivity.this);
                                mailClient.sendMail(recoveryEmail,
                                        "GPA Calculator Password Recovery",
                                        message);
                            }
                            else Toast.makeText(PasswordNumberPickerActivity.this,
                                    "Network Error. Please check your internet connection.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Cancel only dismisses the dialog; nothing is sent.
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else Toast.makeText(PasswordNumberPickerActivity.this,
                        "No valid recovery email set.",
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

}
