/*
 * Dialog fragment that asks for a restart: OK ends the whole process with System.exit(1), Cancel
 * only closes the dialog, and because it cannot be cancelled, one of the two must be chosen.
 */
package com.brilelor.settingssaver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * SettingsActivity shows it under the tag EXIT after the backup folder or the theme changes.
 */
public class exit_dialog extends DialogFragment{
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_restart)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                   	//To close the app
                       System.exit(1);
                   	
                   }
               });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setCancelable(false);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
