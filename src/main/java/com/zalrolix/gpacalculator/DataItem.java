/*
 * A list row showing one backup name, with icons to rename or delete the matching folder under GPA
 * Calculator/Backups in external storage. The rename icon toggles between editing and confirming.
 * Starting an edit dims and disables the rename and delete icons of every row in the holder.
 * Confirming checks the name, renames the folder on disk and restores those icons. Both loops find
 * each row's controls by child position, so every child of the holder must be a DataItem whose
 * first child holds the name field, rename icon and delete icon at indices 0, 1 and 2.
 */
package com.zalrolix.gpacalculator;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

public class DataItem extends LinearLayout {

    private EditText fileName;

    public DataItem(final Context context, final LinearLayout dataItemsHolder) {
        super(context);
        initializeView(context, dataItemsHolder);
    }

    private void initializeView(final Context context, final LinearLayout dataItemsHolder) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.data_item, this, true);

        fileName = findViewById(R.id.file_name);
        final ImageView renameIcon = findViewById(R.id.rename_icon);
        ImageView deleteIcon = findViewById(R.id.delete_icon);

        renameIcon.setOnClickListener(new OnClickListener() {

            // Name captured when editing starts. It is kept on the listener so the confirming
            // click can compare against it and rename from it.
            String oldBackupName;

            @Override
            public void onClick(View view) {

                if (fileName.isEnabled()) {
                    String newFileName = fileName.getText().toString().trim();

                    // An unchanged name only writes the trimmed text back, with no disk access.
                    if (newFileName.equals(oldBackupName))
                        fileName.setText(newFileName);

                    else {
                        if (newFileName.isEmpty()) {
                            Toast.makeText(context, "Please enter a name for the backup file", Toast.LENGTH_SHORT).show();
                            // Returning here keeps the row in edit mode, with the other rows'
                            // icons still disabled.
                            return;
                        }

                        // This row's own field already holds the new name and is counted too, so a
                        // count above 1 means a second row uses it. Example: with rows named A and
                        // B, renaming this one to B counts 2 and the rename is refused.
                        int usingNameOfExistingBackup = 0;
                        for (int i = 0; i < dataItemsHolder.getChildCount(); i++) {

                            EditText savedFileName = (EditText) ((LinearLayout)((DataItem)
                                    dataItemsHolder.getChildAt(i)).getChildAt(0)).getChildAt(0);

                            if (newFileName.equals(savedFileName.getText().toString().trim()))
                                usingNameOfExistingBackup++;

                            if (usingNameOfExistingBackup > 1) {
                                Toast.makeText(context, "Another backup file found with the same name. " +
                                        "Make sure to name it differently.", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        File oldBackupFile = new File(Environment.getExternalStorageDirectory()
                                .toString() + "/GPA Calculator/Backups/" + oldBackupName);
                        File newBackupFile = new File(Environment.getExternalStorageDirectory()
                                .toString() + "/GPA Calculator/Backups/" + newFileName);

                        // If renaming fails, the field goes back to the old name so the row keeps
                        // matching the folder on disk.
                        if (!oldBackupFile.renameTo(newBackupFile)) {
                            fileName.setText(oldBackupName);
                            Toast.makeText(context, "Error occurred while renaming the backup file",
                                    Toast.LENGTH_SHORT).show();

                        } else fileName.setText(newFileName);
                    }

                    renameIcon.setImageResource(R.drawable.ic_edit_black_18dp);
                    fileName.setEnabled(false);

                    for (int i = 0; i < dataItemsHolder.getChildCount(); i++) {

                        ImageView renameButton = (ImageView) ((LinearLayout)((DataItem)
                                dataItemsHolder.getChildAt(i)).getChildAt(0)).getChildAt(1);

                        ImageView deleteButton = (ImageView) ((LinearLayout)((DataItem)
                                dataItemsHolder.getChildAt(i)).getChildAt(0)).getChildAt(2);

                        renameButton.setEnabled(true);
                        deleteButton.setEnabled(true);

                        renameButton.setAlpha(1f);
                        deleteButton.setAlpha(1f);
                    }

                } else {
                    oldBackupName = fileName.getText().toString().trim();
                    renameIcon.setImageResource(R.drawable.ic_done_black_18dp);
                    fileName.setEnabled(true);

                    for (int i = 0; i < dataItemsHolder.getChildCount(); i++) {

                        ImageView renameButton = (ImageView) ((LinearLayout)((DataItem)
                                dataItemsHolder.getChildAt(i)).getChildAt(0)).getChildAt(1);

                        ImageView deleteButton = (ImageView) ((LinearLayout)((DataItem)
                                dataItemsHolder.getChildAt(i)).getChildAt(0)).getChildAt(2);

                        renameButton.setEnabled(false);
                        deleteButton.setEnabled(false);

                        renameButton.setAlpha(0.25f);
                        deleteButton.setAlpha(0.25f);
                    }

                    // The loop above disabled this row's icon as well, so it is re-enabled for the
                    // confirming click.
                    renameIcon.setEnabled(true);
                    renameIcon.setAlpha(1f);

                    fileName.requestFocus();
                    InputMethodManager keyboard = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Focus and the keyboard are forced up so the user can type at once.
                    keyboard.showSoftInput(fileName, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinearLayout)DataItem.this.getParent()).removeView(DataItem.this);

                File backupFolder = new File(Environment.getExternalStorageDirectory().toString() +
                        "/GPA Calculator/Backups", fileName.getText().toString());

                // Files inside the folder are deleted first because File.delete does not remove a
                // non-empty directory; only the folder's direct entries are handled.
                File[] files = backupFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }

                backupFolder.delete();
            }
        });
    }

    public void setFileName(String fileName) {
        this.fileName.setText(fileName);
    }
}
