/*
 * Provides a settings entry that opens a dialog holding a number picker limited to 1 through 4,
 * and stores the chosen integer as the preference's persisted value. The picker is built when the
 * dialog view is created, filled with the current value on bind, and read back only when the
 * positive button closes the dialog. At startup the value is loaded once, either from storage or
 * from the XML default.
 */
package com.zalrolix.gpacalculator;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class DecimalPlacesPreference extends DialogPreference {
    private NumberPicker picker;
    private int value;

    public DecimalPlacesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        picker.setMinValue(1);
        picker.setMaxValue(4);
        picker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int value = picker.getValue();
            // The change listener can veto the new value, and when it returns false nothing is
            // stored.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 1);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On a restore the persisted int is read with 1 as the fallback; otherwise the default
        // parsed by onGetDefaultValue is unboxed and written straight to storage.
        setValue(restoreValue ? getPersistedInt(1) : (Integer) defaultValue);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(this.value);
    }
}
