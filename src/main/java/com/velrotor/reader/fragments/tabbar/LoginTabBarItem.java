/*
 * Login button whose state follows authentication. updateView runs when the view is created and
 * again on every resume. With external OAuth enabled, the button hides once an access token
 * exists; otherwise it stays visible. A tap starts either the OAuth flow or LoginActivity.
 */
package com.velrotor.reader.fragments.tabbar;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.ExternalOAuthAuthenticationActivity;
import com.velrotor.reader.LoginActivity;
import com.velrotor.reader.R;

public class LoginTabBarItem extends VelrotorTabBarItem {

	private static final String TAG = LoginTabBarItem.class.toString();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		updateView(view);
		return view;
	}

	@Override
    public void onResume()
    {
        super.onResume();

        // The authentication can change when the activity is paused, so we'll update the state of the button.
        // When it is restored. Just in case.
        updateView(getView());
    }

	/**
	 * Update view state depending on authentication state.
	 * @param view
	 */
	private void updateView(View view) {
		final FragmentActivity activity = getActivity();
		final boolean useOauth = getResources().getBoolean(R.bool.use_external_oauth);
		// Without external OAuth, this stays true and the button is always shown.
		boolean showLoginButton = true;
		if (useOauth) {
			showLoginButton = !ExternalOAuthAuthenticationActivity.hasAccessToken(activity);
		}
		// Resetting to VISIBLE first lets a button hidden on an earlier pass reappear once the
		// token is gone.
		view.setVisibility(View.VISIBLE);
		if (!showLoginButton) {
			view.setVisibility(View.GONE);
		} else if (activity instanceof LoginActivity) {
			view.setEnabled(false);
			view.setSelected(true);
		} else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// useOauth is captured when the listener is built, so a resource change takes
					// effect on the next updateView.
					if (useOauth) {
						ExternalOAuthAuthenticationActivity.startAuthentication(activity);
					} else {
						LoginActivity.startLoginActivity(activity);
					}
				}
			});
		}
	}

}
