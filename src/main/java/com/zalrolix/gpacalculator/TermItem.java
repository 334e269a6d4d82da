/*
 * Builds one term card in the main term list and keeps that term's row in the TermsData table in
 * step with the card. The constructor inflates card_term and wires three listeners: ticking the
 * check box makes the host fragment recount selected terms, the open button starts TermActivity
 * for this term number, and every edit of the name is written through saveContentValues. The
 * context must be MainActivity, whose databaseWriter and first fragment, a MainFragment, are
 * reached by casting. The term number is both the row ID and the check box's view ID, so
 * setTermNumber changes where later writes go.
 */
package com.zalrolix.gpacalculator;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class TermItem extends LinearLayout {

    private Context context;
    /**
     * Term number shown on the card; it doubles as the TermsData row ID and the check box's view
     * ID.
     */
    private int number;

    private FrameLayout itemFrame;

    private CheckBox itemCheck;

    private TextView termNumber;
    private EditText termName;
    private TextView termGPA;

    private SQLiteDatabase databaseWriter;

    /**
     * Last value passed to setTermGPA. It is -1 until then, the value setTermGPA shows as NEW.
     */
    private double gpa = -1;

    public TermItem(Context context, int number) {
        super(context);
        this.context = context;
        this.number = number;
        initializeView();
    }

    private void initializeView() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.card_term, this, true);

        itemFrame = findViewById(R.id.frameLayout);

        itemCheck = findViewById(R.id.termCheck);

        termNumber = findViewById(R.id.termNumberTextView);
        termName = findViewById(R.id.termNameEditText);
        termGPA = findViewById(R.id.gpaTextView);

        Button openTerm = findViewById(R.id.openTermButton);

        // Uses the database handle owned by MainActivity for every write from this card.
        databaseWriter = ((MainActivity) context).databaseWriter;

        itemCheck.setId(number);
        termNumber.setText(String.valueOf(number));

        // This fires for programmatic setChecked calls too, so the fragment's count stays current
        // either way.
        itemCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Find the active fragment inside the main activity and count the selected terms.
                MainFragment activeFragment = (MainFragment) ((MainActivity) context)
                        .getSupportFragmentManager().getFragments().get(0);
                activeFragment.countSelectedTerms();
            }
        });

        openTerm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The term number travels as the term_number extra, and the slide animations
                // replace the default transition.
                context.startActivity(new Intent(context, TermActivity.class)
                        .putExtra("term_number", number));
                ((Activity) context).overridePendingTransition(R.anim.side_in_right, R.anim.side_out_left);
            }
        });

        termName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This saves on every change, including text set through setTermName, so each
                // keystroke rewrites the Name column of this term's row.
                ContentValues dbValues = new ContentValues();
                dbValues.put("Name", termName.getText().toString());
                saveContentValues(dbValues);
            }
        });
    }

    public FrameLayout getItemFrame() {
        return itemFrame;
    }

    public int getNumber() {
        return number;
    }

    public String getTermName() {
        return termName.getText().toString();
    }

    public void setTermName(String name) {
        termName.setText(name);
    }

    public double getTermGPA() {
        return gpa;
    }

    public void setTermGPA(double gpa) {
        this.gpa = gpa;

        // Negative values are shown as labels: -1 NEW, -2 ERROR in red, -3 UPDATE in green. Any
        // other value is formatted with the main fragment's DecimalFormat.
        if (gpa == -1) {
            termGPA.setText("NEW");
            termGPA.setTextColor(Color.BLACK);
        } else if (gpa == -2) {
            termGPA.setText("ERROR");
            termGPA.setTextColor(Color.parseColor("#F44336")); // Red
        } else if (gpa == -3) {
            termGPA.setText("UPDATE");
            termGPA.setTextColor(Color.parseColor("#4CAF50")); // Green
        } else {
            // Find the active fragment inside the main activity and set the correct DecimalFormat instance.
            MainFragment activeFragment = (MainFragment) ((MainActivity) context)
                    .getSupportFragmentManager().getFragments().get(0);
            DecimalFormat df = activeFragment.df;

            termGPA.setText(df.format(gpa));
            termGPA.setTextColor(Color.BLACK);
        }
    }

    public void setTermNumber(int number){
        this.number = number;
        itemCheck.setId(number);
        termNumber.setText(String.valueOf(number));
    }

    /**
     * Swaps the term number for the check box, or back again. Showing the box animates only when
     * animated is true. Hiding always plays the shrink animation, swaps the views when it ends,
     * and then fades the number in over 100 ms.
     */
    public void toggleItemFrame(boolean animated) {
        if (termNumber.getVisibility() == View.VISIBLE) {
            termNumber.setVisibility(View.GONE);
            itemCheck.setVisibility(View.VISIBLE);

            if (animated) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_to_one);
                itemCheck.startAnimation(animation);
            }
        } else {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_to_null);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    itemCheck.setVisibility(View.GONE);
                    termNumber.setVisibility(View.VISIBLE);
                    termNumber.setAlpha(0.0f);
                    termNumber.animate().alpha(1).setDuration(100);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            itemCheck.startAnimation(animation);
        }
    }

    public boolean isChecked() {
        return itemCheck.isChecked();
    }

    public void setChecked(boolean checked) {
        itemCheck.setChecked(checked);
    }

    public void saveContentValues(ContentValues dbValues) {
        // Updates this term's row first. When no row has ID = number, the values are inserted with
        // that ID added, so the first save creates the row; the caller's ContentValues then also
        // holds the ID key.
        if (databaseWriter.update("TermsData", dbValues, "ID = " + number, null) == 0) {
            dbValues.put("ID", number);
            databaseWriter.insertWithOnConflict("TermsData", null, dbValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

}
