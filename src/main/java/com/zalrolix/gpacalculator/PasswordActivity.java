/*
 * Shows PasswordFragment as the whole content, through the framework fragment manager, with an up
 * arrow that acts as back. The fragment is added only on a fresh start.
 */
package com.zalrolix.gpacalculator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PasswordFragment()).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
