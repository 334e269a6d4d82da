/*
 * Edits the recovery email preference in a dialog that validates the input as it is typed.
 * onCreateDialogView finds the text field and the invalid-email message. showDialog attaches a
 * watcher, loads the stored "password_recovery_email" into the field and opens the keyboard. While
 * the text does not match the pattern, the watcher shows the message and disables the OK button.
 * Closing with OK persists the text.
 */
package com.zalrolix.gpacalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordRecoveryDialog extends DialogPreference {

    /**
     * Both are assigned in onCreateDialogView and used by the watcher and by onDialogClosed, so
     * they belong to the dialog view last created.
     */
    private EditText editText;
    private LinearLayout invalidEmailLayout;

    public PasswordRecoveryDialog(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setDialogLayoutResource(R.layout.password_recovery_dialog);
        setPositiveButtonText("OK");
        setNegativeButtonText("Cancel");
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        editText = view.findViewById(R.id.email_edit_text);
        invalidEmailLayout = view.findViewById(R.id.invalid_email_layout);
        return view;
    }

    @Override
    protected void showDialog(Bundle savedInstanceState) {
        super.showDialog(savedInstanceState);

        // Attached after super.showDialog because the watcher needs getDialog() and its positive
        // button to exist.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String emailInput = editText.getText().toString();
                Pattern pattern = Pattern.compile(
                        "^[A-Za-z0-9_+-]+(\\.[A-Za-z0-9_+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
                Matcher matcher = pattern.matcher(emailInput);
                if (matcher.matches()) {
                    invalidEmailLayout.setVisibility(LinearLayout.GONE);
                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                else {
                    invalidEmailLayout.setVisibility(LinearLayout.VISIBLE);
                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        // Setting the text after the watcher is added runs the validation once. An empty or
        // invalid stored email therefore opens with OK disabled and the message shown.
        editText.setText(getPreferenceManager().getSharedPreferences()
                .getString("password_recovery_email", ""));
        editText.requestFocus();
        // Keeps the soft keyboard open for the focused field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel leaves the stored value unchanged.
        if (positiveResult) persistString(editText.getText().toString());
    }

    public String getText() {
        // Reads the fixed key directly and returns "" when nothing is stored; PasswordFragment
        // shows a prompt in that case.
        return getPreferenceManager().getSharedPreferences().getString("password_recovery_email", "");
    }

}
