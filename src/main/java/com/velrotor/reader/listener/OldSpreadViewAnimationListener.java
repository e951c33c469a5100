/*
 * Animation callback for the outgoing spread view that only reports completion through
 * onAnimationOutEnded; the other callbacks are inherited from SimpleAnimationListener.
 */
package com.velrotor.reader.listener;

import android.view.animation.Animation;

import com.velrotor.reader.view.helpers.SpreadActivityAnimations;

public class OldSpreadViewAnimationListener extends SimpleAnimationListener {
  private final static String TAG = OldSpreadViewAnimationListener.class.toString();

  private SpreadActivityAnimations spreadActivityAnimations;

  public OldSpreadViewAnimationListener(SpreadActivityAnimations spreadActivityAnimations) {
    this.spreadActivityAnimations = spreadActivityAnimations;
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    spreadActivityAnimations.onAnimationOutEnded();
  }
}
