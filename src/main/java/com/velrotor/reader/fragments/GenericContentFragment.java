/*
 * Base for dialog fragments that show one content object: a list fragment pushes data in through
 * setContent, installs a shared touch listener, and forwards click events to handleClickEvent.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;

public abstract class GenericContentFragment extends DialogFragment {

  protected View rootView;
  protected View.OnTouchListener touchListener;
  protected Handler handler = new Handler();

  public abstract void setContent(Context context, Object content);

  public void setTouchListener(View.OnTouchListener touchListener) {
    this.touchListener = touchListener;
  }

  public abstract boolean handleClickEvent(MotionEvent e);
}
