package com.velrotor.reader.activityhelper;

import android.content.DialogInterface;

/**
 * Cancels the dialog whose button was clicked.
 */
public class CancelDialogListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
