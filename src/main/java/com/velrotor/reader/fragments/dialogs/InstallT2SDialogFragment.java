/*
 * Builds a yes/no alert that offers to install text-to-speech data and forwards the pressed button
 * to the hosting activity. An activity that does not implement ButtonCallback gets no call, and
 * the dialog simply closes.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velrotor.reader.R;

/**
 * Offers to install the text-to-speech data. The answer goes to the activity ({@link ButtonCallback}),
 * which passes it on to the article fragment.
 */
public class InstallT2SDialogFragment extends DialogFragment {

	/**
	 * Implemented by the host activity; each method is called once for each press of its button.
	 */
	public interface ButtonCallback {
		public void negativeInstallT2SButton();
		public void positiveInstallT2SButton();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setMessage(R.string.no_t2s_plugin_install)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A null getActivity() after the fragment is detached also fails this check,
					// because null is never an instance, so no call is made.
					if(getActivity() instanceof ButtonCallback)
						((ButtonCallback) getActivity()).positiveInstallT2SButton();
				}
			})
			.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(getActivity() instanceof ButtonCallback)
						((ButtonCallback) getActivity()).negativeInstallT2SButton();
				}
			})
			.create();
	}

	/**
	 * No arguments are set, because the dialog needs none to build itself.
	 */
	public static InstallT2SDialogFragment newInstance() {
		return new InstallT2SDialogFragment();
	}
}
