/*
 * Shows the password settings screen from an XML resource and keeps each preference's summary and
 * enabled state in step with the stored values. onCreate looks up the four preferences by key.
 * onResume registers this fragment as a shared-preference listener and fills in summaries and
 * enabled states once; onPause unregisters it. While registered, each change to a known key
 * updates the matching preference. The "password_enabled" switch turns the other four on or off
 * together, and text-valued keys show their value, or a prompt when it is empty.
 */
package com.zalrolix.gpacalculator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class PasswordFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up once in onCreate, then read by the change listener and by onResume.
     */
    private PasswordDialog passwordKeyPref;
    private EditTextPreference passwordHintPref;
    private ListPreference passwordStylePref;
    private PasswordRecoveryDialog passwordEmailPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.password_prefs);

        // The casts require the XML to declare these keys with exactly these preference types; any
        // other type throws ClassCastException here in onCreate.
        passwordKeyPref = (PasswordDialog) findPreference("password_key");
        passwordHintPref = (EditTextPreference) findPreference("password_hint");
        passwordStylePref = (ListPreference) findPreference("password_style");
        passwordEmailPref = (PasswordRecoveryDialog) findPreference("password_recovery_email");

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not matched by any case are ignored.
        switch (key) {
            case "password_enabled":
                // Because the default is false, the dependent preferences stay disabled until the
                // switch has been stored as on.
                boolean enabled = sharedPreferences.getBoolean("password_enabled", false);
                passwordKeyPref.setEnabled(enabled);
                passwordHintPref.setEnabled(enabled);
                passwordStylePref.setEnabled(enabled);
                passwordEmailPref.setEnabled(enabled);
                break;
            case "password_key":
                // An empty stored value shows a prompt instead of a blank summary.
                // PasswordDialog.getText returns "0000" when the key is absent, so this prompt
                // appears only for a stored empty string.
                if (passwordKeyPref.getText().isEmpty())
                    passwordKeyPref.setSummary("Set Password");
                else passwordKeyPref.setSummary(passwordKeyPref.getText());
                break;
            case "password_hint":
                if (passwordHintPref.getText().isEmpty())
                    passwordHintPref.setSummary("Set Hint");
                else passwordHintPref.setSummary(passwordHintPref.getText());
                break;
            case "password_style":
                // getEntry gives the human-readable label of the selected value, not the stored
                // value itself.
                passwordStylePref.setSummary(passwordStylePref.getEntry());
                break;
            case "password_recovery_email":
                if (passwordEmailPref.getText().isEmpty())
                    passwordEmailPref.setSummary("Set Recovery Email");
                else passwordEmailPref.setSummary(passwordEmailPref.getText());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the listener is active only between resume
        // and pause.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Summaries are first set from each preference's current value. The checks below then
        // replace blank ones with prompts, so this order matters.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        passwordKeyPref.setSummary(passwordKeyPref.getText());
        passwordHintPref.setSummary(passwordHintPref.getText());
        passwordStylePref.setSummary(passwordStylePref.getEntry());
        passwordEmailPref.setSummary(passwordEmailPref.getText());

        if (prefs.getString("password_key", "").isEmpty())
            passwordKeyPref.setSummary("Set Password");
        if (prefs.getString("password_hint", "").isEmpty())
            passwordHintPref.setSummary("Set Hint");
        if (prefs.getString("password_recovery_email", "").isEmpty())
            passwordEmailPref.setSummary("Set Recovery Email");

        // Re-applied on every resume because the listener is unregistered while paused, and a
        // change made in that time would otherwise not show.
        boolean enabled = prefs.getBoolean("password_enabled", false);
        passwordKeyPref.setEnabled(enabled);
        passwordHintPref.setEnabled(enabled);
        passwordStylePref.setEnabled(enabled);
        passwordEmailPref.setEnabled(enabled);
    }

}
