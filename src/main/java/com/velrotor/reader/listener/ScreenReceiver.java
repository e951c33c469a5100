/*
 * Broadcast receiver that saves the spread activity's zoom and pan state when the screen turns
 * off. On screen off it stores the orientation, image matrix values, bitmap scale factor and
 * offsets. On screen on it drops the matrix values if the orientation changed in the meantime. The
 * getters expose the saved values, and resetValues clears them.
 */
package com.velrotor.reader.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrotor.reader.SpreadActivity;

public class ScreenReceiver extends BroadcastReceiver {

  private final static String TAG = ScreenReceiver.class.toString();

  private boolean lastInLandScape;

  private float[] imageMatrixValues = null;
  private float bitmapScaleFactor = 0;
  private float offsetX = 0;
  private float offsetY = 0;
  /**
   * Starts as true, so getWasScreenOn reports "on" before any broadcast arrives.
   */
  private boolean wasScreenOn = true;
  private SpreadActivity spreadActivity;

  public ScreenReceiver(SpreadActivity spreadActivity) {
    this.spreadActivity = spreadActivity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

      lastInLandScape = spreadActivity.inLandscape();

      imageMatrixValues = spreadActivity.getImageMatrix();
      bitmapScaleFactor = spreadActivity.getBitmapScaleFactor();
      offsetX = spreadActivity.getOffsetX();
      offsetY = spreadActivity.getOffsetY();

      wasScreenOn = false;

    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

      wasScreenOn = true;

      // After a rotation while the screen was off, only the matrix values are cleared; the scale
      // factor and offsets keep what was saved.
      if (lastInLandScape != spreadActivity.inLandscape()) {
        imageMatrixValues = null;
      }

    }
  }

  public void resetValues() {
    imageMatrixValues = null;
    bitmapScaleFactor = 0;
    offsetX = 0;
    offsetY = 0;
  }

  public float[] getImageMatrixValues() {
    return imageMatrixValues;
  }

  public float getBitmapScaleFactor() {
    return bitmapScaleFactor;
  }

  public float getOffsetX() {
    return offsetX;
  }

  public float getOffsetY() {
    return offsetY;
  }

  public boolean getWasScreenOn() {
    return wasScreenOn;
  }

}
