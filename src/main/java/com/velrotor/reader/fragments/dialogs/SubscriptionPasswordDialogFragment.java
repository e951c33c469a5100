/*
 * Shows a non-cancelable dialog that displays a password and asks for an email, which can be typed
 * or picked from the device's accounts whose names contain "@". The password comes from the
 * arguments set by newInstance and is kept across recreation through the saved-state bundle under
 * the same key. The host activity must implement SubscriptionPasswordDialogCallback, because both
 * listeners cast it to that type. Picking an account reports the email at once. Continue reports
 * any typed email, then calls requestPurchase and shows a warning dialog if that returns false.
 */
package com.velrotor.reader.fragments.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.CancelDialogListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A subscription dialog used for showing the password of a catalog, and getting the email from the user.
 */
public class SubscriptionPasswordDialogFragment extends DialogFragment {

	/**
	 * Only updateEmail and the no-argument requestPurchase are called here, and both are called on
	 * the fragment's activity.
	 */
	public interface SubscriptionPasswordDialogCallback {
		public boolean requestPurchase();
		public void updateEmail(String email);
		public boolean requestPurchase(int requestCode, int resultCode, Intent data);
	}

	private EditText emailEditText;
	private Spinner accountSpinner;

	/**
	 * An empty string means "not loaded yet": onCreate turns null into "", and onCreateDialog then
	 * reads the argument.
	 */
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The key matches the one written in onSaveInstanceState and newInstance, so a recreated
		// fragment keeps the password it was shown with.
		if (savedInstanceState != null) {
			password = savedInstanceState.getString("com.velrotor.reader.password");
		}

		if (password == null) {
			password = "";
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// On first creation nothing was saved, so the password is taken from the arguments bundle
		// built by newInstance.
		if ("".equals(password)) {
			password = getArguments().getString("com.velrotor.reader.password");
		}

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.password_dialog_view, (ViewGroup) getActivity().findViewById(R.id.linearLayout));
		TextView passwordTextView = (TextView) dialogView.findViewById(R.id.subscription_dialog_message_password);
		passwordTextView.setText(password);

        emailEditText = (EditText)dialogView.findViewById(R.id.password_dialog_email);
        accountSpinner = (Spinner)dialogView.findViewById(R.id.password_dialog_spinner);
        CharSequence[] mailsAccounts = getEmailsAccounts(getActivity());
        // The list always starts with the "choose" placeholder. So a length above 1 means at least
        // one matching account exists: for example, one account gives length 2 and the spinner is
        // shown. Otherwise the spinner is hidden and the edit text is the only input.
        if(mailsAccounts.length > 1) {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, mailsAccounts);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountSpinner.setAdapter(adapter);
            accountSpinner.setOnItemSelectedListener(new ShowHideEditTextOnItemSelectedListener(this, emailEditText));
        } else {
            accountSpinner.setVisibility(View.GONE);
        }
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.buy_subscription_dialog_title).setCancelable(false).setView(dialogView)
				.setNegativeButton(R.string.cancel, new CancelDialogListener())
				.setPositiveButton(R.string.continue_text, new SubmitEmailDialogListener(getActivity(), this));

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.velrotor.reader.password", password);
	}

    /**
     * Index 0 is always the placeholder and real account names follow it. The selection listener
     * relies on this when it treats position 0 as "no account".
     */
    private CharSequence[] getEmailsAccounts(Context context) {
        List<CharSequence> mailsAccounts = new ArrayList<CharSequence>();
        mailsAccounts.add(getString(R.string.choose));
        for(Account account : AccountManager.get(context).getAccounts()) {
            if(account.name.contains("@")) {
                mailsAccounts.add(account.name);
            }
        }
        return mailsAccounts.toArray(new CharSequence[mailsAccounts.size()]);
    }

	/**
	 * Selecting a real account reports it and hides the email field, and selecting the placeholder
	 * shows the field again. If the soft reference to the fragment has been cleared, selections
	 * are ignored.
	 */
	private static class ShowHideEditTextOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		private final SoftReference<SubscriptionPasswordDialogFragment> fragmentSoftReference;
		private final EditText emailEditText;

		public ShowHideEditTextOnItemSelectedListener(SubscriptionPasswordDialogFragment fragment, EditText emailEditText) {
            fragmentSoftReference = new SoftReference<SubscriptionPasswordDialogFragment>(fragment);
            this.emailEditText = emailEditText;
        }
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            SubscriptionPasswordDialogFragment fragment = fragmentSoftReference.get();
            if(fragment != null ) {
                if (pos != 0) {
                    // The adapter holds account.name values, which are Strings, so this cast works
                    // for every position except the placeholder at 0.
                    String mailsAdress = (String)fragment.accountSpinner.getAdapter().getItem(pos);
                    ((SubscriptionPasswordDialogCallback)fragment.getActivity()).updateEmail(mailsAdress);
                    // Property animations (animate, setAlpha) exist only from Honeycomb on, so
                    // older versions hide the field without a fade.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        emailEditText.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Restoring alpha to 1 and clearing the listener matter because
                                // animate() returns the same animator each time. A listener left
                                // in place would hide the field again when the later fade-in
                                // finishes.
                                emailEditText.setVisibility(View.INVISIBLE);
                                emailEditText.setAlpha(1f);
                                emailEditText.animate().setListener(null);
                            }
                        });
                    } else {
                        emailEditText.setVisibility(EditText.INVISIBLE);
                    }
                } else {
                    // With the placeholder chosen, the field is made visible at alpha 0 and faded
                    // in to full opacity.
                    emailEditText.setVisibility(EditText.VISIBLE);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        emailEditText.setAlpha(0.0f);
                        emailEditText.animate().alpha(1.0f);
                    }
                }
            }
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// With no selection, the field behaves as it does for the placeholder, so the user can
			// still type an email.
			emailEditText.setVisibility(EditText.VISIBLE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				emailEditText.setAlpha(0.0f);
				emailEditText.animate().alpha(1.0f);
			}
		}
	}


	/**
	 * Listener on the "Continue" button. Stores the entered email and requests the purchase.
	 */
	private static class SubmitEmailDialogListener implements DialogInterface.OnClickListener {

		/**
		 * Both references are soft, and onClick does nothing if the fragment has been cleared.
		 */
		private final SoftReference<FragmentActivity> activitySoftReference;
		private final SoftReference<SubscriptionPasswordDialogFragment> fragmentSoftReference;

		public SubmitEmailDialogListener(FragmentActivity activity, SubscriptionPasswordDialogFragment fragment) {
			activitySoftReference = new SoftReference<FragmentActivity>(activity);
			fragmentSoftReference = new SoftReference<SubscriptionPasswordDialogFragment>(fragment);
		}

		public void onClick(DialogInterface dialog, int which) {
			final SubscriptionPasswordDialogFragment fragment = fragmentSoftReference.get();
			final FragmentActivity activity = activitySoftReference.get();
			if(fragment != null) {

                // Typed text counts only while the field is visible, which means the placeholder
                // is selected or there is no spinner. When an account was picked, the field is
                // invisible and the spinner listener has already sent that email.
                if(fragment.emailEditText.getVisibility() == EditText.VISIBLE && fragment.emailEditText.getEditableText().toString().length() > 0) {
                    String email = fragment.emailEditText.getEditableText().toString();
                    ((SubscriptionPasswordDialogCallback)activity).updateEmail(email);
                }

				// Request the purchase
				boolean result = ((SubscriptionPasswordDialogCallback)fragment.getActivity()).requestPurchase();

				// Tell the user what happened
				if (!result) {
					// A false result from requestPurchase leads to a warning dialog that cannot be
					// cancelled, with OK and "learn more" buttons, shown on the activity's
					// fragment manager.
					AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(
							"MARKET_NOT_AVAILABLE_DIALOG",
							R.string.buy_market_not_available_title,
							R.string.buy_market_not_available_message,
							false,
							android.R.drawable.stat_sys_warning,
							R.string.ok, // Positive button
							R.string.buy_learn_more); // Neutral button
					dialogFragment.show(activity.getSupportFragmentManager(), "MARKET_NOT_AVAILABLE_DIALOG");
				}
			}
		}
	}

	/**
	 * Passing the password as an argument, and not as a field, keeps it available to
	 * onCreateDialog after the system recreates the fragment.
	 */
	public static SubscriptionPasswordDialogFragment newInstance(String password) {
		SubscriptionPasswordDialogFragment fragment = new SubscriptionPasswordDialogFragment();
		Bundle argument = new Bundle();
		argument.putString("com.velrotor.reader.password", password);
		fragment.setArguments(argument);
		return fragment;
	}
}
