/*
 * Turns gestures on an article view into navigation. Flings become a swipe direction passed to the
 * fragment's changeArticle. Taps go through handleClickEvent, which dismisses a dialog fragment
 * directly or starts a short-lived thread. That thread waits for the ArticleWebChromeClient to
 * report an update made after the tap, then posts a Clicker to the activity's handler. Clicker
 * chooses between the image gallery, a pending web page and the spread view. didDoubleClick is set
 * by the tap callbacks and read later when Clicker runs, and clicker holds the thread of the
 * latest pending tap.
 */
package com.velrotor.reader.fragments.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.fragments.ImageGalleryDialogFragment;
import com.velrotor.reader.listener.gesture.GestureHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.lang.ref.SoftReference;

public class NavigateArticleGestureListener extends GestureDetector.SimpleOnGestureListener {
   final private IArticleFragment fragment;
   private static final String TAG = NavigateArticleGestureListener.class.toString();
   /**
    * Only one pending tap thread is kept; a new tap interrupts the old one.
    */
   private Thread clicker;
   /**
    * Read by Clicker to decide whether the spread may open when the double-tap-to-close setting is
    * on.
    */
   boolean didDoubleClick;

   public interface IArticleFragment {
      AbstractServerActivity getAttachedActivity();
      ArticleWebChromeClient getWebChromeClient();
      ArticleWebViewClient getArticleWebViewClient();
      boolean isADialog();
      void changeArticle(GestureHelper.Swipe swipe);
      Article getShownArticle();
      SearchResultSet getResultSet();
      Fragment getFragment();
   }

   private class Clicker implements Runnable {

      private boolean showGallery;
      /**
       * Soft references let the activity and client be reclaimed while a tap is pending; Clicker
       * then does nothing if the activity is gone.
       */
      private final SoftReference<AbstractServerActivity> activitySoftReference;
      private final SoftReference<ArticleWebViewClient> webViewClientSoftReference;

      public Clicker(AbstractServerActivity activity, ArticleWebViewClient client, boolean showGallery) {
         activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
         webViewClientSoftReference = new SoftReference<ArticleWebViewClient>(client);
         this.showGallery = showGallery;
      }

      @Override
      public void run() {

         AbstractServerActivity activity = activitySoftReference.get();
         final ArticleWebViewClient webViewClient = webViewClientSoftReference.get();


         if (activity != null) {
            // Priority order: gallery, then a pending web page, then the spread view, which waits
            // for a double tap when that setting is on.
            if (showGallery) {
               ImageGalleryDialogFragment.showDialog(fragment.getAttachedActivity(), fragment.getShownArticle(), R.layout.article_gallery, R.id.article_gallery_caption, 0, 0);
            } else if (webViewClient != null && webViewClient.isShowWebView()) {
               WebPageActivity.startWebPageActivity(activity, webViewClient.getUrl());
               // Cleared so the same page is not opened again by the next tap.
               webViewClient.setShowWebView(false);
            } else if (activity.getResources().getBoolean(R.bool.use_doubleclick_to_close_article_view)) {
               if (didDoubleClick) {
                  showSpreadActivity();
               }
            } else {
               showSpreadActivity();
            }
         }
      }
   };

   public NavigateArticleGestureListener(IArticleFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

      final AbstractServerActivity activity = fragment.getAttachedActivity();
      final Resources resources = activity.getResources();
      if (resources.getBoolean(R.bool.debug)) {
         Log.d(TAG, activity.getString(R.string.log_debug_on_fling));
      }
      final int width = activity.getDisplayMetrics().widthPixels;
      final GestureHelper.Swipe direction = GestureHelper.calculateSwipe(activity, e1, e2, velocityX, width);

      fragment.changeArticle(direction);
      // Flings are always consumed, whatever direction is computed.
      return true;
   }

   @Override
   public boolean onSingleTapConfirmed(MotionEvent e) {
      // Cleared here so a stale value from an earlier double tap does not open the spread on a
      // single tap.
      didDoubleClick = false;
      return handleClickEvent();
   }

   @Override
   public boolean onDoubleTap(MotionEvent e) {
      boolean handled = false;
      final AbstractServerActivity activity = fragment.getAttachedActivity();
      final Resources resources = activity.getResources();
      // With the setting off, double taps are not handled and false is returned.
      if (resources.getBoolean(R.bool.use_doubleclick_to_close_article_view)) {
         didDoubleClick = true;
         handled = handleClickEvent() || super.onDoubleTap(e);
      }
      return handled;
   }

   private boolean handleClickEvent() {
      boolean handled;
      // Dialogs are dismissed at once and the event reported handled; the threaded path reports
      // false because its action happens later.
      if (fragment.isADialog()) {
         ((DialogFragment) fragment).dismiss();
         handled = true;
      } else {
         // Taken before the thread starts, so the loop below waits for a chrome client update that
         // happened after this tap.
         final long start = System.currentTimeMillis();
         final ArticleWebChromeClient client = fragment.getWebChromeClient();
         final ArticleWebViewClient webViewClient = fragment.getArticleWebViewClient();
         if (clicker != null && clicker.isAlive()){
            clicker.interrupt();
         }
         clicker = new Thread(new Runnable() {
            @Override
            public void run() {
               try {
                  // Sleep for 250 milliseconds
                  int i = 250;
                  Thread.sleep(i);
                  // and loop for up to 250 milliseconds more until the chrome client has been updated
                  while (client != null && client.getLastUpdated() < start && i < 500) {
                     i += 50;
                     Thread.sleep(50);
                  }
                  // Reaching 500 means the client was not updated in time, so its gallery flag is
                  // ignored.
                  final boolean showGalleryNow = client != null && client.isShowGallery() && i < 500;
                  final AbstractServerActivity activity = fragment.getAttachedActivity();
                  if (activity != null) {
                     activity.getHandler().post(new Clicker(activity, webViewClient, showGalleryNow));
                  }
               } catch (InterruptedException e1) {
                  // An interrupt from a newer tap ends this thread without posting, so only the
                  // latest tap acts.
                  Log.w(TAG, fragment.getAttachedActivity().getString(R.string.log_thread_interrupted));
               }
            }
         });
         clicker.start();
         handled = false;
      }
      return handled;
   }

   private void showSpreadActivity() {
      final Article article = fragment.getShownArticle();
      final SearchResultSet resultSet = fragment.getResultSet();
      if (fragment.getAttachedActivity() != null) {
         // A showing dialog is dismissed first; if the host spread already shows the article's
         // page, that dismissal is all that is needed.
         if (fragment.isADialog() && ((DialogFragment) fragment.getFragment()).getShowsDialog()) {
            ((DialogFragment) fragment.getFragment()).dismiss();
            final Activity activity = fragment.getAttachedActivity();

            if (activity != null && activity instanceof SpreadActivity) {
               // The spread is already showing the article's page
               final SpreadActivity spreadActivity = (SpreadActivity) activity;
               final int currentPageNumber = spreadActivity.getSpreadModel().getCurrentPageNumber();
               if (currentPageNumber == article.getPage()) {
                  return;
               }
            }
         }
         // Otherwise the spread opens at the article's catalog and page with the FINISH action and
         // the fragment's result set.
         SpreadActivity.startSpreadViewActivity(fragment.getAttachedActivity(), article.getCatalogID(), article.getPage(), ActivityUtility.ActivityAction.FINISH, "", resultSet);
      }
   }
}
