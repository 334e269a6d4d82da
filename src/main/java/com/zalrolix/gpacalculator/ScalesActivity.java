/*
 * Lets the user pick one of four GPA calculation scales, each shown as an expandable card with a
 * check box. The check boxes act as a single-choice group that the code drives by hand: touches
 * are swallowed, and only a confirmed dialog changes which box is ticked. The choice lives in
 * default shared preferences under calculation_scale as a 1-based string. onCreate reads it to
 * tick and open the saved card, and showScaleChangeAlert writes it before asking DatabaseHelper to
 * update the stored GPA scale.
 */
package com.zalrolix.gpacalculator;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

public class ScalesActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;
    /**
     * Holds the four scale check boxes in scale order, so index scale - 1 addresses the box for a
     * 1-based scale number; the dialog's Proceed handler uses it too.
     */
    private CheckBox[] checkBoxes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scales);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ScrollView scrollView = findViewById(R.id.scrollView);
        CustomScaleTable scaleTable = findViewById(R.id.scaleTable);

        final ExpandableButton scale1Button = findViewById(R.id.scale1Button);
        final ExpandableButton scale2Button = findViewById(R.id.scale2Button);
        final ExpandableButton scale3Button = findViewById(R.id.scale3Button);
        final ExpandableButton scale4Button = findViewById(R.id.scale4Button);

        final LinearLayout scale1Card = findViewById(R.id.scale1Card);
        final LinearLayout scale2Card = findViewById(R.id.scale2Card);
        final LinearLayout scale3Card = findViewById(R.id.scale3Card);
        final LinearLayout scale4Card = findViewById(R.id.scale4Card);

        final CheckBox scale1Check = findViewById(R.id.scale1Check);
        final CheckBox scale2Check = findViewById(R.id.scale2Check);
        final CheckBox scale3Check = findViewById(R.id.scale3Check);
        final CheckBox scale4Check = findViewById(R.id.scale4Check);

        // These arrays share the same scale order, so one saved index picks the matching button,
        // card and check box.
        final ExpandableButton[] scaleButtons = new ExpandableButton[]{scale1Button, scale2Button, scale3Button, scale4Button};
        final LinearLayout[] scaleCards = new LinearLayout[]{scale1Card, scale2Card, scale3Card, scale4Card};
        checkBoxes = new CheckBox[]{scale1Check, scale2Check, scale3Check, scale4Check};


        scaleTable.setScrollView(scrollView);

        scale1Button.setChildView(scale1Card);
        scale2Button.setChildView(scale2Card);
        scale3Button.setChildView(scale3Card);
        scale4Button.setChildView(scale4Card);


        // Returning true consumes every touch, so a touch never toggles the box itself. A finger
        // lift on an unticked box opens the confirmation, while one on the already ticked box does
        // nothing. The other three listeners repeat this for their own scale.
        scale1Check.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!scale1Check.isChecked())
                        showScaleChangeAlert(1);
                }
                return true;
            }
        });

        scale2Check.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!scale2Check.isChecked())
                        showScaleChangeAlert(2);
                }
                return true;
            }
        });

        scale3Check.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!scale3Check.isChecked())
                        showScaleChangeAlert(3);
                }
                return true;
            }
        });

        scale4Check.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!scale4Check.isChecked())
                        showScaleChangeAlert(4);
                }
                return true;
            }
        });


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value must be "1" to "4", and it becomes a 0-based index: "3" gives 2.
        // Anything else fails in parseInt or on the array lookups below. With no saved value the
        // first scale is used.
        int currentScale = Integer.parseInt(sharedPreferences.getString("calculation_scale", "1")) - 1;
        // Clicking the saved scale's button opens its card the same way a tap would, since each
        // button was given its card above.
        scaleButtons[currentScale].performClick();
        checkBoxes[currentScale].setChecked(true);
        // Asking the card's parent to focus the card lets an enclosing scroll view bring the
        // opened card on screen.
        scaleCards[currentScale].getParent().requestChildFocus(scaleCards[currentScale], scaleCards[currentScale]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The action bar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * scale is 1-based. Nothing changes until Proceed is pressed; Cancel only closes the dialog.
     */
    private void showScaleChangeAlert(final int scale) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Warning");
        alertBuilder.setMessage("Please note that if you change the GPA Scale, you might need to update the " +
                "grades for some courses.");

        alertBuilder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing every box before ticking the chosen one leaves exactly one ticked.
                for (CheckBox checkBox : checkBoxes)
                    checkBox.setChecked(false);

                checkBoxes[scale - 1].setChecked(true);

                sharedPreferences.edit().putString("calculation_scale", String.valueOf(scale)).apply();
                // The toast takes the scale's display name from the calculation_scale string array
                // at the 0-based index, so scale 2 reads entry 1.
                Toast.makeText(ScalesActivity.this, getResources()
                                .getStringArray(R.array.calculation_scale)[scale - 1] + " selected. Please update the grades if needed.",
                        Toast.LENGTH_LONG).show();
                new DatabaseHelper(ScalesActivity.this).updateGPAScale();
            }
        });

        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertBuilder.create().show();
    }
}
