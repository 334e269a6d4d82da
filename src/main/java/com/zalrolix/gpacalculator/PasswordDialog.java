/*
 * Edits the four-digit password preference through four digit pickers inside a preference dialog.
 * When the framework creates the dialog view, the pickers are looked up. When it binds the view,
 * each picker gets the range 0–9 and one character of the stored "password_key" value, which
 * defaults to "0000". Closing with the positive button joins the four picker values into a string
 * and persists it. getText reads the same stored value back for callers that show it as a summary.
 */
package com.zalrolix.gpacalculator;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

public class PasswordDialog extends DialogPreference {

    /**
     * One picker per digit position. They are assigned in onCreateDialogView and read in
     * onBindDialogView and onDialogClosed, so they are null until the dialog view has been
     * created.
     */
    private NumberPicker numberPicker1;
    private NumberPicker numberPicker2;
    private NumberPicker numberPicker3;
    private NumberPicker numberPicker4;

    public PasswordDialog(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setDialogLayoutResource(R.layout.password_dialog);
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    @Override
    protected View onCreateDialogView() {
        // The layout is inflated from the resource set in the constructor. The pickers must be
        // found here because onBindDialogView and onDialogClosed read these fields.
        View view = super.onCreateDialogView();
        numberPicker1 = view.findViewById(R.id.number_picker_1);
        numberPicker2 = view.findViewById(R.id.number_picker_2);
        numberPicker3 = view.findViewById(R.id.number_picker_3);
        numberPicker4 = view.findViewById(R.id.number_picker_4);
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Each position reads the whole stored string and takes one character, so the value must
        // be at least four digit characters long. For "4821" this picker shows 4, and the next
        // ones show 8, 2 and 1.
        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(9);
        numberPicker1.setValue(Integer.parseInt(getPreferenceManager().getSharedPreferences()
                .getString("password_key", "0000").substring(0, 1)));

        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(9);
        numberPicker2.setValue(Integer.parseInt(getPreferenceManager().getSharedPreferences()
                .getString("password_key", "0000").substring(1, 2)));

        numberPicker3.setMinValue(0);
        numberPicker3.setMaxValue(9);
        numberPicker3.setValue(Integer.parseInt(getPreferenceManager().getSharedPreferences()
                .getString("password_key", "0000").substring(2, 3)));

        numberPicker4.setMinValue(0);
        numberPicker4.setMaxValue(9);
        // substring(3) takes everything from the fourth character on, which is a single digit for
        // a four-character value.
        numberPicker4.setValue(Integer.parseInt(getPreferenceManager().getSharedPreferences()
                .getString("password_key", "0000").substring(3)));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {

            int n1 = numberPicker1.getValue();
            int n2 = numberPicker2.getValue();
            int n3 = numberPicker3.getValue();
            int n4 = numberPicker4.getValue();

            // Each picker value is one digit from 0 to 9, so the result is always exactly four
            // characters. For example, 0, 7, 3, 9 gives "0739", and the leading zero survives
            // because the digits are joined as text.
            String password = String.valueOf(n1) +
                    String.valueOf(n2) +
                    String.valueOf(n3) +
                    String.valueOf(n4);
            // Written under this preference's key. Nothing is stored when the dialog is cancelled.
            persistString(password);
        }

    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // Reads the XML default as an integer, falling back to 0 when none is given.
        return typedArray.getInt(index, 0);
    }

    public String getText() {
        // Reads "password_key" directly rather than through the preference's own key, and returns
        // "0000" when nothing has been stored.
        return getPreferenceManager().getSharedPreferences().getString("password_key", "0000");
    }

}
