package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.R;

/**
 * Asks whether text-to-speech should use English when the device language is not available.
 * The answer goes to the activity ({@link ButtonCallback}), which passes it on to the article fragment.
 */
public class ChooseLanguageDialogFragment extends DialogFragment {

	public interface ButtonCallback {
		public void negativeChooseLanguageButton();
		public void positiveChooseLanguageButton();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setMessage(R.string.use_english_for_t2s)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(getActivity() instanceof ButtonCallback)
						((ButtonCallback) getActivity()).positiveChooseLanguageButton();
				}
			})
			.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(getActivity() instanceof ButtonCallback)
						((ButtonCallback) getActivity()).negativeChooseLanguageButton();
				}
			})
			.create();
	}

	public static ChooseLanguageDialogFragment newInstance() {
		return new ChooseLanguageDialogFragment();
	}
}
