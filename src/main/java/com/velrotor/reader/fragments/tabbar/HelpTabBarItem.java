/*
 * Tab bar button that opens the help page at R.string.help_url in a WebPageActivity. It is shown
 * selected and disabled only when the host is already a WebPageActivity displaying that exact URL.
 */
package com.velrotor.reader.fragments.tabbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;

public class HelpTabBarItem extends VelrotorTabBarItem {

    private static final String TAG = HelpTabBarItem.class.toString();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Declared final so the click listener can capture it.
        final String helpURL = getResources().getString(R.string.help_url);
        // A WebPageActivity showing any other URL keeps the button active.
        if (getActivity() instanceof WebPageActivity && ((WebPageActivity)getActivity()).getURL().equals(helpURL)) {
            view.setEnabled(false);
            view.setSelected(true);
        }
        else {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    WebPageActivity.startWebPageActivity(getActivity(),helpURL);
                }
            });
        }
        return view;
    }

}
