/*
 * Shows one of several serialized items in a fragment chosen by class name and lets swipes move
 * between them. The start method puts each item into its own numbered intent extra. onCreate reads
 * them back, builds the fragment and hands it the selected item. The swipe listener uses the
 * count, position and bounds check below to call setPosition.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

import com.velrotor.reader.fragments.GenericContentFragment;
import com.velrotor.reader.fragments.content.SwipeTouchListener;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GenericContentActivity extends AbstractServerActivity implements
		SwipeTouchListener.SwipeCallback {

	private GenericContentFragment contentFragment	= null;

	private List<Object> content				    = new ArrayList<Object>();
	private String contentFragmentName				= "com.velrotor.reader.fragments.GenericContentFragment";
	private int selectedPosition;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_content_layout);

		// Reading stops at the first missing index, so items after a gap or a null entry are
		// dropped.
		for (int counter = 0; true; counter++) {
			Serializable object = getIntent().getSerializableExtra(
					"com.velrotor.reader.serializable_object_" + counter);
			if (object == null) {
				break;
			}
			content.add(object);
		}
		// The class name comes from the saved state or the intent, falling back to the default;
		// the named class must be a GenericContentFragment or the cast fails.
		contentFragmentName	= ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.class_name", contentFragmentName);
		selectedPosition	= getIntent().getIntExtra("com.velrotor.reader.selected_position", 0);

		contentFragment = (GenericContentFragment) ActivityUtility.newInstance(this.getApplicationContext(), contentFragmentName);

		View fragmentView = findViewById(R.id.content_fragment_placeholder);

		if (fragmentView != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_fragment_placeholder, contentFragment, "CHOOSE_LANGUAGE_DIALOG");
			transaction.commit();
		}
		// selectedPosition must lie inside content or get throws; with no items, even the default
		// 0 fails.
		contentFragment.setContent(getApplicationContext(), content.get(selectedPosition));
		contentFragment.setTouchListener(new SwipeTouchListener(getApplicationContext(), this));
	}

	/* (non-Javadoc)
	 * @see com.velrotor.reader.utilities.AbstractServerActivity#setSpinnerState(boolean)
	 */
	@Override
	public void setSpinnerState(boolean enable) {
	}

	/**
	 * Starts the generic content activity.
	 */
	public static void start(Activity contextActivity, String className, int selectedPosition, List<Serializable> objectList) {
		Intent intent = new Intent(contextActivity,
				GenericContentActivity.class);
		intent.putExtra("com.velrotor.reader.class_name", className);
		intent.putExtra("com.velrotor.reader.selected_position", selectedPosition);
		for (int counter = 0; counter < objectList.size(); counter++) {
			intent.putExtra("com.velrotor.reader.serializable_object_" + counter, objectList.get(counter));
		}
		contextActivity.startActivity(intent);
	}

	@Override
	public boolean isEnabled(int position) {
		// With three items, only positions 0, 1 and 2 are enabled.
		return position >=0 && position < content.size();
	}

	@Override
	public int getPosition() {
		return selectedPosition;
	}

	@Override
	public void setPosition(int globalPosition) {
		selectedPosition = globalPosition;
		// No bounds check is done here; an index outside content throws.
		contentFragment.setContent(getApplicationContext(), content.get(selectedPosition));
	}

	@Override
	public int getCount() {
		return content.size();
	}

	@Override
	public boolean handleClickEvent(MotionEvent event) {
		// Returning false leaves every click event unhandled by this activity.
		return false;
	}
}
