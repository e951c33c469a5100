/*
 * Tab bar entry that opens a web page. onInflate reads two URLs from the layout attributes.
 * onCreateView picks one of them by screen size, then either marks the item as the current
 * selection or gives it a click listener that opens that URL.
 */
package com.velrotor.reader.fragments.tabbar;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;

public class WebPageTabBarItem extends VelrotorTabBarItem {

  private final static String TAG = WebPageTabBarItem.class.toString();

  private String hdpiURL;

  private String ldpiURL;

  @Override
  public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
    super.onInflate(activity, attrs, savedInstanceState);
    TypedArray typedArray = activity.obtainStyledAttributes(attrs, R.styleable.WebItemFragmentArguments);
    hdpiURL = (String) typedArray.getText(R.styleable.WebItemFragmentArguments_hdpi_url);
    ldpiURL = (String) typedArray.getText(R.styleable.WebItemFragmentArguments_ldpi_url);
    // recycle must come after both reads, because it gives the TypedArray back for reuse.
    typedArray.recycle();
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    View view = super.onCreateView(layoutInflater, viewGroup, bundle);
    // The hdpi URL is the default. The ldpi URL replaces it only when Screen.isBigScreen returns
    // false and ldpiURL is non-empty, so a missing ldpi attribute falls back to hdpi.
    String usedURL = hdpiURL;
    if (!Screen.isBigScreen(getResources()) && StringHelper.isStringNonEmpty(ldpiURL)) {
      usedURL = ldpiURL;
    }
    final String url = usedURL;

    // When the hosting WebPageActivity already shows this URL, the item is disabled and selected
    // instead of getting a click listener, so tapping it does not relaunch the same page.
    if (getActivity() instanceof WebPageActivity && ((WebPageActivity) getActivity()).getURL().equals(url)) {
      view.setEnabled(false);
      view.setSelected(true);
    } else {
      view.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          WebPageActivity.startWebPageActivity(getActivity(), url);
        }
      });
    }
    return view;
  }
}
