/*
 * Tab bar button for the kiosk. onInflate reads an optional customer and folder id from layout
 * attributes. Inside a KioskActivity the button is selected and disabled; elsewhere a tap starts
 * the kiosk, either scoped to those values or without them.
 */
package com.velrotor.reader.fragments.tabbar;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.KioskActivity;
import com.velrotor.reader.R;

public class KioskTabBarItem extends VelrotorTabBarItem {

    private static final String TAG = KioskTabBarItem.class.toString();
   
    /**
     * customer and folderId are null when their attributes are missing from the layout.
     */
    private String customer;
    private String folderId;

    @Override
    public void onInflate(Activity activity, AttributeSet attributes, Bundle savedInstanceState) {
        super.onInflate(activity, attributes, savedInstanceState);
        final TypedArray styledAttributes = activity.obtainStyledAttributes(attributes, R.styleable.KioskTabBarItemArguments);
        this.customer = (String) styledAttributes.getText(R.styleable.KioskTabBarItemArguments_kiosk_customer);
        this.folderId = (String) styledAttributes.getText(R.styleable.KioskTabBarItemArguments_kiosk_folder_id);
        styledAttributes.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof KioskActivity) {
            view.setEnabled(false);
            view.setSelected(true);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only when both values are absent is the generic start used. If one value is
                    // set, the three-argument start receives the other as null; for example,
                    // customer "a" with no folder id calls start(activity, "a", null).
                    if (KioskTabBarItem.this.customer == null && KioskTabBarItem.this.folderId == null ) {
                        KioskActivity.start(getActivity(),null);
                    } else {
                        KioskActivity.start(getActivity(), KioskTabBarItem.this.customer, KioskTabBarItem.this.folderId);
                    }
                }
            });
        }
        return view;
    }

}
