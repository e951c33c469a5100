/*
 * Shows a button inside a layout, and the button opens a web address when pressed. The layout, the
 * address, the open-external flag, the button id and the tracking id all come from XML attributes
 * read in onInflate, so onInflate must run before onCreateView. A click records a buy attempt when
 * there is a tracking id. It then sends the address either to an external ACTION_VIEW intent or to
 * WebPageActivity. If the activity has been garbage-collected or no address was given, the click
 * does nothing.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.utilities.AnalyticsUtilities;

import java.lang.ref.SoftReference;

/**
 * A fragment that contains a button that will open a webpage or an external URL
 * when clicked.
 */
public class HtmlButtonFragment extends DialogFragment {
	private String url;
	private boolean openExternal;
	private int resourceId;
	private int buttonResourceId;
	private SoftReference<Activity> activitySoftReference;
	private String trackingId;

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		// The activity is held only softly, so the click handler has to check it for null before
		// using it.
		activitySoftReference = new SoftReference<Activity>(activity);
		TypedArray typedArray = activity.obtainStyledAttributes(attrs, R.styleable.HtmlButtonArguments);
		url = (String) typedArray.getText(R.styleable.HtmlButtonArguments_action_url);
		openExternal = typedArray.getBoolean(R.styleable.HtmlButtonArguments_open_external, false);
		// Defaults to 0 when the attribute is missing; onCreateView inflates this id directly.
		resourceId = typedArray.getResourceId(R.styleable.HtmlButtonArguments_drawable, 0);
		buttonResourceId = typedArray.getResourceId(R.styleable.HtmlButtonArguments_button_id, 0);
		trackingId = typedArray.getString(R.styleable.HtmlButtonArguments_tracking_id);
		// Must come after every attribute has been read, because the TypedArray cannot be used
		// after recycling.
		typedArray.recycle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(resourceId, container, false);

		// connect that button
		if (buttonResourceId > 0) {
			// buttonResourceId defaults to 0, so a listener is attached only when the button_id
			// attribute was given, and the id is looked up in the layout just inflated.
			view.findViewById(buttonResourceId).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Activity activity = activitySoftReference.get();
					if (activity != null) {
						if (url != null) {
							// An empty or missing tracking id skips analytics but still opens the
							// address.
							if (trackingId != null && trackingId.length() > 0) {
								AnalyticsUtilities.getTracker().trackBuyAttempt(trackingId);
							}
							// openExternal defaults to false, so without the attribute the page
							// opens inside WebPageActivity.
							if (openExternal) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								activity.startActivity(intent);
							} else {
								WebPageActivity.startWebPageActivity(activity, url);
							}
						}
					}
				}
			});
		}
		return view;
	}
}
