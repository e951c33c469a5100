/*
 * Checks a login on a worker thread, then posts the outcome to the UI thread. run() resolves both
 * soft references and asks the server to authenticate the first stored provisional. It turns the
 * parser's error and message into a ShowResult, which re-enables the toggle interface, reports the
 * result and shows at most one toast.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * Checks the saved login against the newest provisional of the kiosk, off the UI thread, and reports the result
 * to the toggle interface.
 */
public class Authenticate implements Runnable {

	private static final String TAG = Authenticate.class.toString();

	/**
	 * If either referent has been cleared by the time run() starts, the check is skipped and
	 * nothing is posted.
	 */
	private final SoftReference<AbstractServerActivity> activitySoftReference;
	private final SoftReference<ToggleInterface> toggleSoftReference;

	public Authenticate(AbstractServerActivity activity, ToggleInterface toggleInterface) {
		this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
		this.toggleSoftReference = new SoftReference<ToggleInterface>(toggleInterface);
	}

	@Override
	public void run() {
		final AbstractServerActivity activity = activitySoftReference.get();
		final ToggleInterface toggleInterface = toggleSoftReference.get();
		if (activity != null && toggleInterface != null) {
			final Context context = activity.getApplicationContext();
			final StringBuilder userMessage = new StringBuilder();
			boolean accessGranted = false;
			try {
				// With no stored provisional, get(0) throws IndexOutOfBoundsException, so access
				// stays false with an empty message, which leads to the error_logging_in toast.
				final Provisional provisional = Provisional.getProvisionals(context).get(0);
				final AuthenticateParser authenticateParser = com.velrotor.reader.model.network.Authenticate.authenticate(context, provisional);
				// Access counts as granted only when the parser reports no error; a message from
				// the server is kept either way.
				accessGranted = authenticateParser.getError() == null;
				if (authenticateParser.getMessage() != null) {
					userMessage.append(authenticateParser.getMessage());
				}
			} catch (final IOException e) {
				Log.w(TAG, context.getString(R.string.log_error_reading_data), e);
				// A network failure also leaves access false, with the no_network text as the
				// message.
				userMessage.append(context.getString(R.string.no_network));
			} catch (final IndexOutOfBoundsException e) {
				Log.w(TAG, context.getString(R.string.log_error_download_provisionals), e);
			}
			// This is posted on every path where both references resolved, so the interface is
			// enabled again even after a failure.
			activity.getHandler().post(new ShowResult(context, toggleInterface, accessGranted, userMessage.toString()));
		}
	}

	/**
	 * Shows the result of a login check on the UI thread: enables the interface, passes on the result and shows
	 * the message of the server, or the error of the login.
	 */
	static class ShowResult implements Runnable {

		private final Context context;
		private final ToggleInterface toggleInterface;
		private final boolean accessGranted;
		private final String message;

		ShowResult(Context context, ToggleInterface toggleInterface, boolean accessGranted, String message) {
			this.context = context;
			this.toggleInterface = toggleInterface;
			this.accessGranted = accessGranted;
			this.message = message;
		}

		@Override
		public void run() {
			toggleInterface.toggleInterfaceEnabled(true);
			toggleInterface.toggleResult(accessGranted);
			final String loginSuccessMessage = context.getResources().getString(R.string.login_successfull);
			// On success with a non-empty login_successfull text, a short toast shows; otherwise
			// any message shows long; otherwise a denial shows error_logging_in. Success with both
			// texts empty shows nothing.
			if (accessGranted && loginSuccessMessage.length() > 0) {
				Toast.makeText(context, loginSuccessMessage, Toast.LENGTH_SHORT).show();
			} else if (message.length() > 0) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			} else if (!accessGranted) {
				Toast.makeText(context, R.string.error_logging_in, Toast.LENGTH_LONG).show();
			}
		}
	}
}
