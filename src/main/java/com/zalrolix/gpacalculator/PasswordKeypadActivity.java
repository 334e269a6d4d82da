/*
 * Locks the app behind a four-digit keypad and opens MainActivity when the entered code matches
 * the stored "password_key". Each digit button appends its label to keyCode and fills the next of
 * four indicator circles, left to right. Filling the fourth circle calls checkPassword. On a
 * match, it starts MainActivity, finishes this screen and plays an unlock sound; otherwise it
 * shows an error and clears the code and circles after a short delay. Delete removes the last
 * digit and empties the rightmost filled circle. The recovery button checks the stored recovery
 * email's format, asks for confirmation, then emails the stored code when a network is available.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordKeypadActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Four indicators whose text is "○" when empty and "●" when filled. The number filled tracks
     * the length of keyCode.
     */
    private TextView key1, key2, key3, key4;
    /**
     * Digits typed so far. They are compared with the stored password once the fourth indicator is
     * filled.
     */
    private String keyCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_keypad);

        key1 = findViewById(R.id.key_1);
        key2 = findViewById(R.id.key_2);
        key3 = findViewById(R.id.key_3);
        key4 = findViewById(R.id.key_4);
        Button button1 = findViewById(R.id.button_1);
        Button button2 = findViewById(R.id.button_2);
        Button button3 = findViewById(R.id.button_3);
        Button button4 = findViewById(R.id.button_4);
        Button button5 = findViewById(R.id.button_5);
        Button button6 = findViewById(R.id.button_6);
        Button button7 = findViewById(R.id.button_7);
        Button button8 = findViewById(R.id.button_8);
        Button button9 = findViewById(R.id.button_9);
        Button button0 = findViewById(R.id.button_0);
        Button buttonDelete = findViewById(R.id.button_delete);
        Button buttonClose = findViewById(R.id.button_close);
        TextView hint = findViewById(R.id.hint);
        Button sendPass = findViewById(R.id.recovery_button);

        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        button0.setOnClickListener(this);
        buttonDelete.setOnClickListener(this);
        // The recovery button gets its own listener below; the hint view has none.
        buttonClose.setOnClickListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Declared final so the anonymous listeners can capture them. The listeners hold the
        // values read at creation and do not see later preference changes.
        final String password = prefs.getString("password_key", "");
        String hintText = prefs.getString("password_hint", "");
        final String recoveryEmail = prefs.getString("password_recovery_email", "");
        
        // With no stored hint the hint view is set to GONE, so it takes no space in the layout.
        if (hintText.isEmpty())
            hint.setVisibility(View.GONE);
        else {
            hint.setVisibility(View.VISIBLE);
            hint.setText("Hint: " + hintText);
        }

        sendPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pattern emailRegex = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+.[A-Za-z]");
                Matcher matcher = emailRegex.matcher(recoveryEmail);
                if (matcher.matches()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PasswordKeypadActivity.this);
                    builder.setTitle("Send Password Recovery Key");
                    builder.setMessage("Your password recovery key will be sent to the recovery email you have set. Do you wish to continue?");
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getActiveNetworkInfo returns null when there is no default network,
                            // and that case shows the network error instead of sending.
                            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                            if (networkInfo != null) {
                                // The stored code, as read at creation, is placed in the body as
                                // the recovery key.
                                String message = "Hello,\n\n" +
                                        "You requested to send a password recovery key for GPA Calculator to this email.\n\n" +
                                        "Your password recovery key is: " +  password + "\n\n" +
                                        "If you didn\u2019t ask for that, you can ignore this email.\n\n" +
                                        "Thanks,\n" +
                                        "Alex Rowan";
                                MailClient mailClient = new MailClient(PasswordKeypadActivity.this);
                                mailClient.sendMail(recoveryEmail,
                                        "GPA Calculator Password Recovery",
                                        message);
                            }
                            else Toast.makeText(PasswordKeypadActivity.this,
                                    "Network Error. Please check your internet connection.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only dismisses the dialog; nothing is sent.
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else Toast.makeText(PasswordKeypadActivity.this,
                        "No valid recovery email set.",
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onClick(View view) {
        // All ten digit ids share one branch. The digit is taken from the button's label, so each
        // button's text must be the digit itself.
        switch (view.getId()) {
            case R.id.button_1:
            case R.id.button_2:
            case R.id.button_3:
            case R.id.button_4:
            case R.id.button_5:
            case R.id.button_6:
            case R.id.button_7:
            case R.id.button_8:
            case R.id.button_9:
            case R.id.button_0:
                String num = ((Button) view).getText().toString();
                keyCode += num;
                // Fills the first empty circle from the left, and only filling the fourth runs
                // checkPassword. For example, after "5", "2" and "9" circles 1–3 are filled; then
                // "1" fills circle 4 and checks "5291".
                if (key1.getText().toString().equals("○"))
                    key1.setText("●");
                else if (key2.getText().toString().equals("○"))
                    key2.setText("●");
                else if (key3.getText().toString().equals("○"))
                    key3.setText("●");
                else if (key4.getText().toString().equals("○")) {
                    key4.setText("●");
                    checkPassword();
                }
                break;
            case R.id.button_delete:
                // With nothing typed, delete does nothing, so keyCode never shrinks below empty.
                if (keyCode.length() != 0) {
                    keyCode = keyCode.substring(0, keyCode.length() - 1);

                    // Empties the rightmost filled circle, the reverse of the filling order, so
                    // the filled count still matches keyCode's length.
                    if (key4.getText().toString().equals("●"))
                        key4.setText("○");
                    else if (key3.getText().toString().equals("●"))
                        key3.setText("○");
                    else if (key2.getText().toString().equals("●"))
                        key2.setText("○");
                    else if (key1.getText().toString().equals("●"))
                        key1.setText("○");
                }
                break;
            case R.id.button_close:
                finish();
                break;
        }
    }

    /**
     * Reads the password afresh here rather than using the value captured in onCreate.
     */
    private void checkPassword() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // keyCode holds at least four characters here, so with no stored password the default ""
        // never matches and the keypad cannot unlock.
        if (prefs.getString("password_key", "").equals(keyCode)) {
            // MainActivity is started and this screen finished, so back navigation does not return
            // to the keypad. The sound player releases itself when playback completes.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            MediaPlayer unlockSound = MediaPlayer.create(this, R.raw.green_pill);
            unlockSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            unlockSound.start();
        }
        else {
            Toast.makeText(this, "Wrong Password. Please try again.", Toast.LENGTH_SHORT).show();
            // The 100 ms delay lets the fourth filled circle appear before all four circles and
            // keyCode are cleared.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    key1.setText("○");
                    key2.setText("○");
                    key3.setText("○");
                    key4.setText("○");
                    keyCode = "";
                }
            }, 100);
        }
    }

}
