/*
 * Tab bar button for the full RSS list. onInflate reads a feed URL and an access-check flag from
 * layout attributes. onCreateView marks the button selected and disabled inside
 * FullRSSListActivity; elsewhere a tap starts that activity with the URL and the flag.
 */
package com.velrotor.reader.fragments.tabbar;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.FullRSSListActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.AbstractServerActivity;

public class FullRSSTabBarItem extends VelrotorTabBarItem {

    private static final String TAG = FullRSSTabBarItem.class.toString();
    
    private String url;
    /**
     * The false initializer serves as the default when the layout omits check_access, because it
     * is passed to getBoolean.
     */
    private boolean checkAccess = false;

    @Override
    public void onInflate(Activity activity, AttributeSet attributes, Bundle savedInstanceState) {
    	super.onInflate(activity, attributes, savedInstanceState);
    	final TypedArray styledAttributes = activity.obtainStyledAttributes(attributes, R.styleable.FullRSSTabBarItem);
    	// Null when the layout omits full_rss_url.
    	this.url = (String) styledAttributes.getText(R.styleable.FullRSSTabBarItem_full_rss_url);
    	this.checkAccess = styledAttributes.getBoolean(R.styleable.FullRSSTabBarItem_check_access,this.checkAccess);
    	styledAttributes.recycle();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = super.onCreateView(inflater, container, savedInstanceState);
    	if (getActivity() instanceof FullRSSListActivity) {
    		view.setEnabled(false);
    		view.setSelected(true);
    	}
        else {
	        view.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// The button is disabled only for the duration of the start call, and the
	            	// start method receives it as v.
	            	v.setEnabled(false);
	                // The host must be an AbstractServerActivity at tap time, or the cast fails.
	                AbstractServerActivity activity = (AbstractServerActivity)getActivity();
                    FullRSSListActivity.startFullRSSActivity(activity, v, url,checkAccess);
	                v.setEnabled(true);
	            }
	        });
    	}
    	return view;
    }

}
