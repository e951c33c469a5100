package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velrotor.reader.R;

/**
 * Warns that a download would use the mobile network and asks whether to start it.
 * The hosting activity gets the answer and the "remember my choice" state through
 * {@link MobileNetworkDialogCallback}; it stores the choice and dismisses the dialog.
 */
public class MobileNetworkFragmentDialog extends DialogFragment {

	public interface MobileNetworkDialogCallback {
		public void setRemember(boolean remember);
		public void onPositiveClick();
		public void onNegativeClick();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MobileNetworkDialogCallback callback = (MobileNetworkDialogCallback) getActivity();
		setCancelable(false); // The activity hides its spinner only on an answer

		CheckBox remember = new CheckBox(getActivity());
		remember.setText(R.string.remember_choice);
		remember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				callback.setRemember(isChecked);
			}
		});

		return new AlertDialog.Builder(getActivity())
			.setMessage(R.string.warning_download_on_mobile_network)
			.setView(remember)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onPositiveClick();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onNegativeClick();
				}
			})
			.create();
	}

	/** Only constructs the fragment: it is called on a worker thread and shown on the UI thread. */
	public static MobileNetworkFragmentDialog newInstance() {
		return new MobileNetworkFragmentDialog();
	}
}
