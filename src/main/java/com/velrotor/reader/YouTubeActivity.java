/*
 * Hosts a YouTube screen from a layout, using the compat action bar only when the layout holds its
 * placeholder view. A static starter opens the screen only when a network is available; otherwise
 * it logs the message and shows a short toast. Menu creation inflates the bookmarks menu and lets
 * each attached fragment implementing Activity2Fragment add to it. Item selection goes to the
 * parent first and then handles only the home icon.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;

public class YouTubeActivity extends AbstractServerActivity {

    private static final String TAG = YouTubeActivity.class.toString();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.youtube_layout);

        // The layout decides the action bar: the compat one is set up when its view exists,
        // otherwise it is removed.
        if (findViewById(R.id.actionbar_compat) != null) {
            Compatibility.get().setupActionBar(this, getString(R.string.action_bar_youtube));
        } else {
            Compatibility.get().removeActionBar(this);
        }
	}

	@Override
	public void setSpinnerState(boolean enabled) {

	}

	public static void startYouTubeActivity(Activity activity) {
		if(NetworksUtility.noNetworkAvailable(activity)) {
            Log.d(TAG, activity.getString(R.string.no_network));
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();

		} else {
			Intent intent = new Intent(activity, YouTubeActivity.class);
			activity.startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bookmarks_menu, menu);

		// Each fragment from getFragments that implements Activity2Fragment adds its own items to
		// the same menu.
		for(Fragment fragment : getFragments()) {
			if(fragment instanceof Activity2Fragment) {
				((Activity2Fragment) fragment).onCreateOptionsMenu(menu);
			}
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean returned;

		// Only the home icon is handled here, by opening the main activity; any other id not taken
		// by the parent returns false.
		if(super.onMenuItemSelected(featureId, item)) {
			returned = true;
		}

		else {
			returned = true;
			int itemId = item.getItemId();

			if(itemId == android.R.id.home) {
				ActivityUtility.startMainActivity(this, null);
			}

			else {
				returned = false;
			}
		}

		return returned;
	}
}
