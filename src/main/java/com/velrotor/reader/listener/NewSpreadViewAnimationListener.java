/*
 * Animation callback for the incoming spread view. On start it makes the view visible and redraws
 * it. On end it hands the view to SpreadActivityAnimations.onAnimationInEnded. Both steps log only
 * when the debug resource flag is set.
 */
package com.velrotor.reader.listener;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.velrotor.reader.R;
import com.velrotor.reader.view.AbstractSpreadView;
import com.velrotor.reader.view.helpers.SpreadActivityAnimations;

public class NewSpreadViewAnimationListener extends SimpleAnimationListener {
  private final static String TAG = NewSpreadViewAnimationListener.class.toString();
  private final AbstractSpreadView view;
  private final SpreadActivityAnimations spreadActivityAnimations;
  private final boolean debug;

  public NewSpreadViewAnimationListener(AbstractSpreadView view, SpreadActivityAnimations spreadActivityAnimations) {
    this.view = view;
    this.spreadActivityAnimations = spreadActivityAnimations;
    // The debug flag is read from resources once, at construction.
    debug = view.getResources().getBoolean(R.bool.debug);
  }

  @Override
  public void onAnimationStart(Animation animation) {
    if (debug) {
      Log.d(TAG, view.getContext().getString(R.string.log_debug_start_page_animation, view));
    }

    // Visibility is switched on at the start so the view is shown while it animates in; invalidate
    // forces it to be redrawn.
    view.setVisibility(View.VISIBLE);
    view.invalidate();
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    if (debug) {
      Log.d(TAG, view.getContext().getString(R.string.log_debug_end_page_animation, view));
    }

    spreadActivityAnimations.onAnimationInEnded(view);
  }
}
