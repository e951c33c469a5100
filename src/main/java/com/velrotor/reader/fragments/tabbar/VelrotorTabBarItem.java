/*
 * Abstract base fragment for tab bar buttons. onInflate reads a label, an icon, a line limit and a
 * layout from the fragment's XML attributes. onCreateView builds a Button from them, and
 * subclasses call it first before adding the selected state or a click listener.
 */
package com.velrotor.reader.fragments.tabbar;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velrotor.reader.R;

public abstract class VelrotorTabBarItem extends Fragment {
    
    private static final String TAG = VelrotorTabBarItem.class.toString();
    
    private String name;
    /**
     * Resource id of the icon; 0 means no icon.
     */
    private int icon;
    private int layoutId;
    private int maxLines;

	@Override
    public void onInflate(Activity activity, AttributeSet attributes, Bundle savedInstanceState) {
        super.onInflate(activity, attributes, savedInstanceState);
        final TypedArray styledAttributes = activity.obtainStyledAttributes(attributes, R.styleable.TabBarFragmentArguments);
        this.name = (String)styledAttributes.getText(R.styleable.TabBarFragmentArguments_name);
        this.icon = styledAttributes.getResourceId(R.styleable.TabBarFragmentArguments_icon, 0);
        // Defaults to one line when the attribute is absent.
        this.maxLines = styledAttributes.getInt(R.styleable.TabBarFragmentArguments_max_lines,1);
        // Falls back to R.layout.tab_bar_item when no layout attribute is given.
        this.layoutId = styledAttributes.getResourceId(R.styleable.TabBarFragmentArguments_layout,R.layout.tab_bar_item);
        styledAttributes.recycle();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The root of the chosen layout must be a Button, or the cast fails.
	    Button button = (Button)inflater.inflate(this.layoutId, container, false);
	    // The line limit is applied only together with an icon; without one, the layout's own
	    // setting stays.
	    if(this.icon != 0 ){
	        Drawable top = this.getResources().getDrawable(this.icon);
            // The icon is drawn above the label.
            button.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            button.setMaxLines(this.maxLines);
	    }
	    button.setText(this.name);
	    return button;
	}

}
