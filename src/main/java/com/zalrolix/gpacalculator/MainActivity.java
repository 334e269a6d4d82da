/*
 * Hosts the terms list. It opens one writable database that the list reaches through the public
 * databaseWriter field. MainFragment is added only on a fresh start, so a restore does not stack a
 * second copy. The settings menu item opens settings with a slide-in animation.
 */
package com.zalrolix.gpacalculator;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity {

    public SQLiteDatabase databaseWriter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before MainFragment is added, since its onCreateView reads this field through the
        // activity.
        databaseWriter = new DatabaseHelper(this).getWritableDatabase();

        // MainFragment must stay the first fragment: TermItem finds it at index 0.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            // no_transition keeps this screen still while settings slides up from the bottom.
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_transition);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
