/*
 * Lets a user ask for a forgotten password by email. A click builds a request address from the
 * typed email, fetches the server's reply on a background thread, then posts that reply to the
 * activity's handler so it appears as a long toast.
 */
package com.velrotor.reader.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import java.io.InputStream;

public class ForgottenPasswordFragment extends Fragment {

	private EditText emailField;
	private Button forgotPassword;
	private AbstractServerActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {

		View v = inflater.inflate(R.layout.forgotten_password_email, container, false);
		// Kept in a field because the background thread later posts the toast through this
		// activity's handler.
		activity = (AbstractServerActivity)getActivity();

		forgotPassword = (Button)v.findViewById(R.id.login_forgotten_password_button);
		emailField = (EditText)v.findViewById(R.id.login_forgotten_password_email);
		// Both views must be found first, since the listener is set on forgotPassword and reads
		// emailField when clicked.
		setupButtonLister();

		return v;
	}

	public void setupButtonLister() {

		forgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// The EditText is read here, on the UI thread, before any work moves off it.
				final String email = StringHelper.
						getForgottenPasswordSource(
								v.getContext(),
								emailField.getText().toString());

				// Network access runs on its own thread because Android rejects it on the main
				// thread.
				new Thread(new Runnable() {

					@Override
					public void run() {

						try {
							// Fetch the message and display it.
							InputStream inputStreamFromURL = URLHelper.
									getInputStream(email);
							final String message = StreamHandling.
									getContent(inputStreamFromURL);

							// A toast must be shown on the UI thread, so the result is posted back
							// rather than shown here.
							activity.getHandler().post(new Runnable() {

								@Override
								public void run() {

									Toast.makeText(
											v.getContext(),
											message,
											Toast.LENGTH_LONG).show();
								}
							});

						} catch (Exception e) {
							// Failures are ignored.
						}

					}
				}).start();
			}
		});
	}

}
