package com.velrotor.reader.activityhelper;

import android.view.KeyEvent;
import android.view.Menu;

/**
 * Calls an activity passes on to its fragments.
 */
public interface Activity2Fragment {

	/**
	 * Enables or disables the fragment's controls.
	 */
	void toggleInterfaceEnabled(boolean enabled);

	/**
	 * Lets the fragment add its items to the activity's options menu.
	 */
	boolean onCreateOptionsMenu(Menu menu);

	/**
	 * @return true when the fragment handled the back key
	 */
	boolean onBackPressed();

	/**
	 * @return true when the fragment handled the key
	 */
	boolean onKeyUp(int keyCode, KeyEvent event);
}
