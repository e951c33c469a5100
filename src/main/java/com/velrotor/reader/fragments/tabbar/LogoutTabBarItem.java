/*
 * Logout button that is refreshed on creation and on each resume, because the token can change
 * while the activity is paused. With external OAuth enabled, it is visible only while an access
 * token exists, which mirrors LoginTabBarItem; a tap then starts the OAuth logout.
 */
package com.velrotor.reader.fragments.tabbar;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.ExternalOAuthAuthenticationActivity;
import com.velrotor.reader.R;

public class LogoutTabBarItem extends VelrotorTabBarItem {

	private static final String TAG = LogoutTabBarItem.class.toString();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		updateView(view);
		return view;
	}

	@Override
    public void onResume() {
        super.onResume();

        // The authentication can change when the activity is paused, so we'll update the state of the button.
        // When it is restored. Just in case.
        updateView(getView());
    }
	
	private void updateView(View view) {
		final FragmentActivity activity = getActivity();
        final boolean useOauth = activity.getResources().getBoolean(R.bool.use_external_oauth);
        // Without external OAuth, this stays true and the button is always visible.
        boolean showLogoutButton = true;
        if (useOauth) {
            showLogoutButton = ExternalOAuthAuthenticationActivity.hasAccessToken(activity);
        }
        if (showLogoutButton) {
            view.setVisibility(View.VISIBLE);
            // Every updateView call installs a new listener that replaces the previous one.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	if (useOauth) {
                		ExternalOAuthAuthenticationActivity.startLogout(activity);
                	}
                }
            });
        } else {
            // Hidden when OAuth is in use and no token is stored.
            view.setVisibility(View.GONE);
		}
	}

}
