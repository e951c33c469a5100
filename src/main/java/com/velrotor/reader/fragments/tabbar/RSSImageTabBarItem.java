/*
 * Tab bar button for the RSS image screen: selected and disabled inside a RSSImageActivity,
 * otherwise a tap starts it.
 */
package com.velrotor.reader.fragments.tabbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.RSSImageActivity;

public class RSSImageTabBarItem extends VelrotorTabBarItem {

	private static final String TAG = RSSImageTabBarItem.class.toString();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (getActivity() instanceof RSSImageActivity) {
			view.setEnabled(false);
			view.setSelected(true);
		}
		else  {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both extra arguments are passed as null.
					RSSImageActivity.start(getActivity(), null, null);
				}
			});
		}
		return view;
	}

}
