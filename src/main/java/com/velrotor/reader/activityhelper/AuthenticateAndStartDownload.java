/*
 * Starts the download of one provisional with the stored login and posts the outcome to the
 * activity's handler: a StartSpreadView when the download call reports the provisional can be
 * shown, otherwise an Authenticate.ShowResult carrying the message the call wrote. The activity
 * and toggle are held softly, and if either has been collected, run() does nothing.
 */
package com.velrotor.reader.activityhelper;

import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * After a login for a provisional: authenticates with the saved login and starts the download; opens the
 * provisional when its first page is ready, or reports the refusal to the toggle interface.
 */
public class AuthenticateAndStartDownload implements Runnable {

	private static final String TAG = AuthenticateAndStartDownload.class.toString();

	/**
	 * Both references are read once at the start of run(), so each stays reachable for the rest of
	 * that run.
	 */
	private final SoftReference<AbstractServerActivity> activitySoftReference;
	private final SoftReference<ToggleInterface> toggleSoftReference;
	private final Provisional provisional;
	private final boolean isPartialContent;

	public AuthenticateAndStartDownload(AbstractServerActivity activity, ToggleInterface toggleInterface, Provisional provisional, boolean isPartialContent) {
		this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
		this.toggleSoftReference = new SoftReference<ToggleInterface>(toggleInterface);
		this.provisional = provisional;
		this.isPartialContent = isPartialContent;
	}

	@Override
	public void run() {
		final AbstractServerActivity activity = activitySoftReference.get();
		final ToggleInterface toggleInterface = toggleSoftReference.get();
		if (activity != null && toggleInterface != null) {
			// startDownloadService writes its refusal text here; the text is passed on unchanged
			// and may be empty.
			final StringBuilder messageBuilder = new StringBuilder();
			boolean readyToShow = false;
			try {
				readyToShow = DownloadUtilities.startDownloadService(activity, provisional, messageBuilder, isPartialContent);
			} catch (final IOException e) {
				Log.w(TAG, activity.getString(R.string.log_error_reading_data), e);
			}
			// readyToShow stays false when the call throws, so an IOException also ends in
			// ShowResult with whatever message was built so far.
			if (readyToShow) {
				activity.getHandler().post(new StartSpreadView(activity, toggleInterface, provisional));
			} else {
				// False marks the result as a failure; the application context is passed rather
				// than the activity itself.
				activity.getHandler().post(new Authenticate.ShowResult(activity.getApplicationContext(), toggleInterface, false, messageBuilder.toString()));
			}
		}
	}
}
