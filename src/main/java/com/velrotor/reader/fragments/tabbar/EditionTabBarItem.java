/*
 * Tab bar button for the edition screen. It is shown selected and disabled inside an
 * EditionActivity or the first StructureEditionActivity; anywhere else, a tap starts the main
 * activity.
 */
package com.velrotor.reader.fragments.tabbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.EditionActivity;
import com.velrotor.reader.StructureEditionActivity;
import com.velrotor.reader.utilities.ActivityUtility;

public class EditionTabBarItem extends VelrotorTabBarItem {

	private static final String TAG = EditionTabBarItem.class.toString();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// && binds tighter than ||, so isFirst is checked only when the host is a
		// StructureEditionActivity.
		if (getActivity() instanceof StructureEditionActivity && ((StructureEditionActivity)getActivity()).isFirst()
				|| getActivity() instanceof EditionActivity) {
			view.setEnabled(false);
			view.setSelected(true);
		}
		else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// getActivity is evaluated at tap time, not when the listener is created.
					ActivityUtility.startMainActivity(getActivity(),null);
				}
			});
		}
		return view;
	}

}
