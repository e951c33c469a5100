/*
 * Click handler for an RSS navigation button that moves the content fragment in a fixed swipe
 * direction. The fragment is held by soft reference so the listener does not keep it alive.
 * onClick does nothing once the fragment is gone, and otherwise calls the optional ResetListener
 * before changeRss.
 */
package com.velrotor.reader.fragments.helper;

import android.view.View;

import com.velrotor.reader.fragments.FullRSSContentFragment;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.view.helpers.ResetListener;

import java.lang.ref.SoftReference;

public class RSSNavigationButtonListener implements View.OnClickListener {

   private final GestureHelper.Swipe direction;
   private final SoftReference<FullRSSContentFragment> fullRSSContentFragmentSoftReference;
   private final ResetListener resetListener;

   public RSSNavigationButtonListener(FullRSSContentFragment rssContentFragment, ResetListener listener, GestureHelper.Swipe direction) {
      this.fullRSSContentFragmentSoftReference = new SoftReference<FullRSSContentFragment>(rssContentFragment);
      this.direction = direction;
      this.resetListener = listener;
   }

   @Override
   public void onClick(View v) {
      final FullRSSContentFragment rssContentFragment = fullRSSContentFragmentSoftReference.get();
      if (rssContentFragment != null) {
         if (resetListener != null) {
            resetListener.reset();
         }
         rssContentFragment.changeRss(direction);
      }
   }
}
