package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.HandleDialogInteractions;

/**
 * Asks whether the chosen edition should be saved as the default one.
 * The answer goes to the activity ({@link HandleDialogInteractions}) with the tag of this fragment;
 * the activity saves the choice, starts the kiosk and dismisses the dialog.
 */
public class SaveFolderIDDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setMessage(R.string.save_folder_id_as_default)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((HandleDialogInteractions) getActivity()).positiveButtonClick(getTag());
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((HandleDialogInteractions) getActivity()).negativeButtonClick(getTag());
				}
			})
			.create();
	}

	public static SaveFolderIDDialogFragment newInstance() {
		return new SaveFolderIDDialogFragment();
	}
}
