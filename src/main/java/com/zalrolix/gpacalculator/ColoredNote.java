/*
 * A note card with a colored toolbar. Its text is stored in the Note column of the TermsData row
 * whose ID equals the card's number. The card starts read-only. The edit button switches it to
 * edit mode and shows reset and cancel; pressing it again saves the text through
 * saveContentValues, while cancel reloads the stored text. The visible EDIT or SAVE label is also
 * the mode flag. onSaveInstanceState and onRestoreInstanceState carry that mode across recreation,
 * using whether the text field is enabled.
 */
package com.zalrolix.gpacalculator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ColoredNote extends LinearLayout {

    private RelativeLayout noteToolBar;
    private LinearLayout editButton;
    public LinearLayout resetButton;
    public LinearLayout cancelButton;
    public TextView editState;
    public ImageView editIcon;
    public EditText note;

    /**
     * Host activity. initializeView reads the shared database handle from it, so it must be a
     * MainActivity or a TermActivity.
     */
    private Context context;
    private SQLiteDatabase databaseWriter;
    /**
     * Row ID in TermsData used by every load and save. It stays 0 when the view is built from XML
     * through the AttributeSet constructor.
     */
    private int number;

    public ColoredNote(Context context, int number) {
        super(context);
        this.context = context;
        this.number = number;

        initializeView();
    }

    public ColoredNote(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;

        initializeView();
    }

    private void initializeView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.colored_note, this);

        noteToolBar = findViewById(R.id.note_tool_bar);

        resetButton = findViewById(R.id.reset);
        cancelButton = findViewById(R.id.cancel);
        editButton = findViewById(R.id.save);
        editState = findViewById(R.id.save_text);
        editIcon = findViewById(R.id.save_icon);
        note = findViewById(R.id.note);

        // The handle belongs to the host activity and is only borrowed here; nothing in this class
        // closes it.
        if (context instanceof MainActivity) {
            databaseWriter = ((MainActivity)context).databaseWriter;

        } else {
            databaseWriter = ((TermActivity)context).databaseWriter;
        }

        // Using the note number as the text field's ID keeps several cards inflated from the same
        // layout from sharing one view ID, which Android uses to key saved view state.
        note.setId(number);

        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only clears the field; nothing is written until SAVE is pressed.
                note.setText(null);
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButton.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
                editState.setText("EDIT");
                editIcon.setImageResource(R.mipmap.ic_edit_black_18dp);
                note.setEnabled(false);

                // Cancel discards unsaved edits by reading the last stored text back from the
                // database, rather than keeping a copy in memory.
                String selectNote = "SELECT Note FROM TermsData WHERE ID = " + number;
                Cursor noteCursor = databaseWriter.rawQuery(selectNote, null);
                noteCursor.moveToFirst();

                String savedNote = noteCursor.getString(noteCursor.getColumnIndex("Note"));
                note.setText(savedNote);

                noteCursor.close();
            }
        });

        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text is compared as the mode flag, so the strings EDIT and SAVE used
                // here, in cancel, in reset and on restore must stay identical.
                if (editState.getText().toString().equals("EDIT")) {
                    resetButton.setVisibility(VISIBLE);
                    cancelButton.setVisibility(VISIBLE);
                    editState.setText("SAVE");
                    editIcon.setImageResource(R.mipmap.ic_done_black_18dp);
                    note.setEnabled(true);

                } else if (editState.getText().toString().equals("SAVE")) {
                    resetButton.setVisibility(GONE);
                    cancelButton.setVisibility(GONE);
                    editState.setText("EDIT");
                    editIcon.setImageResource(R.mipmap.ic_edit_black_18dp);
                    note.setEnabled(false);

                    // Only the Note column is sent, so an update leaves Name, GPA, Points and
                    // Credits in the same row untouched.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("Note", note.getText().toString());
                    saveContentValues(contentValues);

                    Toast.makeText(context, "Note saved", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public int getNumber() {
        return number;
    }

    /**
     * Changing the number sends all later loads and saves to another TermsData row, and keeps the
     * text field's ID in step with it.
     */
    public void setNoteNumber(int number) {
        this.number = number;
        this.note.setId(number);
    }

    /**
     * Codes "1" to "6" each set a toolbar color and a matching field background drawable; any
     * other code leaves both unchanged.
     */
    public void setNoteColor(String colorCode) {
        switch (colorCode) {
            case "1":
                noteToolBar.setBackgroundColor(Color.parseColor("#ffc9ecf8"));
                note.setBackgroundResource(R.drawable.cell_shape_blue);
                break;
            case "2":
                noteToolBar.setBackgroundColor(Color.parseColor("#ffc5f7c1"));
                note.setBackgroundResource(R.drawable.cell_shape_green);
                break;
            case "3":
                noteToolBar.setBackgroundColor(Color.parseColor("#fff1c3f1"));
                note.setBackgroundResource(R.drawable.cell_shape_purple);
                break;
            case "4":
                noteToolBar.setBackgroundColor(Color.parseColor("#ffd4cdf3"));
                note.setBackgroundResource(R.drawable.cell_shape_pale_purple);
                break;
            case "5":
                noteToolBar.setBackgroundColor(Color.parseColor("#fff5f5f5"));
                note.setBackgroundResource(R.drawable.cell_shape_gray);
                break;
            case "6":
                noteToolBar.setBackgroundColor(Color.parseColor("#fff8f7b6"));
                note.setBackgroundResource(R.drawable.cell_shape_yellow);
                break;
        }
    }

    /**
     * Clears the text, leaves edit mode if it was active, and stores an empty string at once,
     * unlike the reset button, which waits for SAVE.
     */
    public void reset() {
        note.setText(null);

        if (editState.getText().toString().equals("SAVE")) {
            resetButton.setVisibility(GONE);
            cancelButton.setVisibility(GONE);
            editState.setText("EDIT");
            editIcon.setImageResource(R.mipmap.ic_edit_black_18dp);
            note.setEnabled(false);
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("Note", note.getText().toString());
        saveContentValues(contentValues);
    }

    /**
     * Writes into this card's TermsData row and creates the row when the update touches none.
     * Example: the first save of note 4 updates nothing, so ID 4 is added to values and the row is
     * inserted. That put also changes the caller's ContentValues.
     */
    public void saveContentValues(ContentValues values) {
        if (databaseWriter.update("TermsData", values, "ID = " + number, null) == 0) {
            values.put("ID", number);
            databaseWriter.insertWithOnConflict("TermsData", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", superState);
        // Only the mode is stored; an enabled text field means the card was in edit mode.
        bundle.putBoolean("isInEditMode", note.isEnabled());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            boolean isInEditMode = bundle.getBoolean("isInEditMode");
            if (isInEditMode) {
                resetButton.setVisibility(VISIBLE);
                cancelButton.setVisibility(VISIBLE);
                editState.setText("SAVE");
                editIcon.setImageResource(R.mipmap.ic_done_black_18dp);
                note.setEnabled(true);

            } else {
                resetButton.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
                editState.setText("EDIT");
                editIcon.setImageResource(R.mipmap.ic_edit_black_18dp);
                note.setEnabled(false);
            }

            // The inner state is unwrapped before calling super, which expects the state it
            // produced itself rather than this Bundle.
            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }
}
