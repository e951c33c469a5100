/*
 * Tab bar button for the library: selected and disabled inside a LibraryActivity, otherwise a tap
 * starts it with false and -1.
 */
package com.velrotor.reader.fragments.tabbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.LibraryActivity;

public class LibraryTabBarItem extends VelrotorTabBarItem {

    private static final String TAG = LibraryTabBarItem.class.toString();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof LibraryActivity) {
            view.setEnabled(false);
            view.setSelected(true);
        }
        else {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // getActivity is read at tap time.
                    LibraryActivity.startLibraryActivity(getActivity(),false,-1);
                }
            });
        }
        return view;
    }

}
