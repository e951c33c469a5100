/*
 * Finishes the activity on a click. The activity is reached only through a soft reference, so once
 * it has been collected, clicks do nothing.
 */
package com.velrotor.reader.activityhelper;

import android.view.View;

import com.velrotor.reader.utilities.AbstractServerActivity;

import java.lang.ref.SoftReference;

/**
 * Leaves the activity when its cancel button is clicked.
 */
public class CancelButtonListener implements View.OnClickListener {

	private final SoftReference<AbstractServerActivity> activitySoftReference;

	public CancelButtonListener(AbstractServerActivity activity) {
		this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
	}

	@Override
	public void onClick(View v) {
		AbstractServerActivity activity = activitySoftReference.get();
		if (activity != null) {
			activity.finish();
		}
	}
}
