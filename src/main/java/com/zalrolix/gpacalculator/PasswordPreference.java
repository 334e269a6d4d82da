/*
 * A switch preference that changes only through a SwitchCompat in its layout, not by clicking the
 * row. Binding sets the SwitchCompat to the stored checked state and forwards each toggle to
 * setChecked, which persists the value under the preference's key.
 */
package com.zalrolix.gpacalculator;

import android.content.Context;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public class PasswordPreference extends SwitchPreference {

    public PasswordPreference(Context context) {
        super(context);
    }

    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Left empty so that tapping the row does not toggle the value; only the switch widget does.
     */
    @Override
    protected void onClick() {

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The layout for this preference must contain a SwitchCompat with id password_switch;
        // otherwise actionView is null and the next line throws.
        SwitchCompat actionView = view.findViewById(R.id.password_switch);
        actionView.setChecked(isChecked());
        actionView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setChecked(isChecked);
            }
        });
    }

}
