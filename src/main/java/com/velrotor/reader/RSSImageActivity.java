/*
 * Shows one image item in a fragment hosted by this activity. onCreate inflates the layout and
 * sets up the compat action bar if the layout has one, otherwise removes it. It then adds the
 * progress indicator, finds the fragment and hands it the item from the intent extra. start() is
 * the matching launcher and writes that item under the same extra key, so the two key strings must
 * stay identical.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.fragments.RSSImageFragment;
import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

import java.io.Serializable;

/**
 * An activity to display an RssImageItem
 */
public class RSSImageActivity extends AbstractServerActivity {
  
  private static final String TAG = RSSImageActivity.class.toString();

  @Override
  public void onCreate(final Bundle savedInstanceState) { 
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rss_image_layout);
      // The decision depends on which layout variant was inflated, so it must come after
      // setContentView.
      if( findViewById(R.id.actionbar_compat) != null)  //  this "rss_image_layout" version has a compat ActionBar
          Compatibility.get().setupActionBar(this, getString(R.string.action_bar_rss_image));
      else
          Compatibility.get().removeActionBar(this);

    ActivityUtility.addIndeterminateProgress(this);
    
    RSSImageFragment fragment = (RSSImageFragment) getSupportFragmentManager().findFragmentById(
        R.id.rss_image_fragment);

    fragment.setOpensRssUrl();
    
    // A missing extra leaves the fragment without an item rather than failing; a present one must
    // be an RSSImageItem or the cast throws.
    Serializable object = getIntent().getSerializableExtra("com.velrotor.reader.rss_image_item");
    
    if (object!=null) {
      fragment.setRssImageItem((RSSImageItem)object);
    }
  }

  /**
   * Spinner state changes are ignored by this activity.
   */
  @Override
  public void setSpinnerState(final boolean state) {
  }
  
  /**
   * Starts this activity, putting the intent-extra rssImageItem on the Intent first
   */
  public static void start(final Activity callingActivity, Intent intent, final RSSImageItem rssImageItem) {
    // Reusing a caller-supplied intent keeps its existing extras and flags; only the target class
    // is replaced.
    if (intent != null) {
      intent.setClass(callingActivity, RSSImageActivity.class);
    } else {
      intent = new Intent(callingActivity, RSSImageActivity.class);
    }
    if (rssImageItem != null) {
      intent.putExtra("com.velrotor.reader.rss_image_item", rssImageItem);
    }
    callingActivity.startActivity(intent);
  }
}
