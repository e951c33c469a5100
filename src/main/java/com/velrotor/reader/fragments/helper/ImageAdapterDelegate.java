/*
 * Supplies images to list or gallery adapters, starting downloads on demand and caching the
 * results. loadImage binds one ImageContainerHolder: it shows a cached drawable, or starts a
 * DownloadImageTask through a TaskPoolController and shows missingImage meanwhile. Completed tasks
 * call isDoneDownloadingImage, which caches the drawable and asks the adapter to refresh through
 * imageReady. taskPool and cachedImages are both keyed by the container's local location, and
 * destroy stops further work.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.StringHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ImageAdapterDelegate implements DownloadImageTask.Notify, TaskPoolController.Notify {
   private final Context context;
   private final Bitmaps file;
   private final ImageAdapter adapter;
   /**
    * -1 until updateSizes runs; DownloadImageTask treats -1 as no scaling.
    */
   private int width = -1;
   /**
    * False while a download for that location is in flight, true once it has finished with or
    * without a bitmap; absent means never requested.
    */
   private final Map<String, Boolean> taskPool = new HashMap<String, Boolean>();
   private Drawable missingImage;
   /**
    * Soft references let the VM reclaim drawables under memory pressure; a cleared entry counts as
    * not cached and leads to a new download.
    */
   private final Map<String, SoftReference<Drawable>> cachedImages = new HashMap<String, SoftReference<Drawable>>();
   private TaskPoolController taskPoolController = null;
   private int textViewID = -1;
   private boolean isDestroyed = false;

   public static interface ImageAdapter {
      void imageReady(String localLocation, Drawable image);
      Drawable createDrawable(Bitmap bitmap);
      ImageContainer getItem(int position);
   }

   public  ImageAdapterDelegate(Context context, ImageAdapter adapter, Bitmaps file) {
      this.context = context;
      this.adapter = adapter;
      this.file = file;
   }

   public void setDestroyed() {
      isDestroyed = true;
   }

   @Override
   public void isDoneDownloadingImage(ImageContainer container, Bitmap bitmap) {
      final Bitmaps type = file;

      final String local = container.getLocalLocation(context, type);
      // Results arriving after destroy or setDestroyed are dropped.
      if (!isDestroyed) {
         if (bitmap != null) {
            Drawable drawable = adapter.createDrawable(bitmap);
            cachedImages.put(local, new SoftReference<Drawable>(drawable));
         }
         synchronized (taskPool) {
            // Marking true even when bitmap is null lets a later loadImage start the download
            // again.
            taskPool.put(local, true);
         }
         SoftReference<Drawable> softDrawable = cachedImages.get(local);
         // The adapter gets a null drawable when decoding failed or the soft reference was already
         // cleared.
         adapter.imageReady(local, softDrawable != null ? softDrawable.get() : null);
      }
   }

   @Override
   public void isDone() {
      // Forwards the controller's completion as imageReady with no location and no image.
      adapter.imageReady(null, null);
   }

   public void updateSizes(Drawable missingImage, int width) {
      this.missingImage = missingImage;
      this.width = width;
   }

   public String loadImage(ImageContainerHolder holder) {
      Drawable d = null;
      final ImageContainer imageContainer = adapter.getItem(holder.position);
      final String localLocation = imageContainer.getLocalLocation(context, file);
      final Boolean value = taskPool.get(localLocation);
      final boolean haveImageCache = cachedImages.get(localLocation) != null && cachedImages.get(localLocation).get() != null;
      // titleView is only looked up by initializeView when textViewID was set before that holder
      // was created, so setTextViewID must come before views are initialized.
      if (textViewID != -1) {
         holder.titleView.setText(holder.name);
      }
      if (haveImageCache) {
         holder.imageLoaded = true;
         d = cachedImages.get(localLocation).get();
      } else if (!taskPool.containsKey(localLocation) || value != null && value) {
         startDownload(holder);
      }

      if (d != null) {
         holder.imageView.setImageDrawable(d);
         ViewGroup.LayoutParams lp = holder.imageView.getLayoutParams();
         if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.imageView.setLayoutParams(lp);
         } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
         }
         holder.imageLoaded = true;
      }
      if (!holder.imageLoaded && missingImage != null) {
         holder.imageView.setImageDrawable(missingImage);
         if (holder.imageView.getWidth() == 0) {
            float mImageDensity = context.getResources().getDisplayMetrics().density;
            // Example: a 300-pixel minimum width at density 2.0 gives a width of 150 for a view
            // not yet measured.
            holder.imageView.getLayoutParams().width = (int) (missingImage.getMinimumWidth() / mImageDensity);
         }
      }
      // Callers can match this key against the one later passed to imageReady.
      return localLocation;
   }

   public void setTextViewID(int textViewID) {
      this.textViewID = textViewID;
   }

   public void destroy() {
      isDestroyed = true;
      if (taskPoolController != null && !taskPoolController.isCancelled()) {
         taskPoolController.cancel(true);
      }
      // Clearing the pool means a later loadImage would start fresh downloads for every location.
      synchronized (taskPool) {
         taskPool.clear();
      }
   }

   private boolean isViewLoaded(View view, int position) {
      // True only if the view's holder is loaded and still bound to the same position, since
      // recycled views carry holders from other positions.
      ImageContainerHolder holder = (ImageContainerHolder) view.getTag();
      return holder != null && holder.imageLoaded && holder.position == position;
   }

   private void startDownload(ImageContainerHolder holder) {
      final ImageContainer imageContainer = adapter.getItem(holder.position);
      final String localLocation = imageContainer.getLocalLocation(context, file);
      final Boolean value = taskPool.get(localLocation);
      // false means a task for this location is already queued, so no second task is made.
      if (value == null || value) {
         synchronized (taskPool) {
            taskPool.put(localLocation, false);
         }
         // sourceWidth is always passed as 0 from here.
         final DownloadImageTask task = new DownloadImageTask(context, this, imageContainer, width, 0, file);
         // Tasks join the running controller's pool; once that controller has finished or been
         // cancelled, a new one is created and started with this task.
         if (taskPoolController != null && taskPoolController.getStatus() == AsyncTask.Status.RUNNING && !taskPoolController.isCancelled()) {
            taskPoolController.addToPool(task);
         } else {
            taskPoolController = new TaskPoolController(context, this);
            Compatibility.get().startTask(taskPoolController, task);
         }
      }
   }


   public ImageContainerHolder initializeView(View view, int position, int imageViewResourceID) {
      ImageContainerHolder holder = (ImageContainerHolder) view.getTag();
      // Holders are created once per view and kept in its tag, so recycled views reuse their view
      // lookups.
      if (holder == null) {
         holder = new ImageContainerHolder();
         holder.imageView = ((ImageView) view.findViewById(imageViewResourceID));
         Compatibility.get().setLayerType(holder.imageView, View.LAYER_TYPE_HARDWARE, null);
         view.setTag(holder);
         if (textViewID != -1) {
            holder.titleView = ((TextView) view.findViewById(textViewID));
         }
      }
      final ImageContainer imageContainer = adapter.getItem(position);
      holder.name = StringHelper.upperCaseFirstLetter(imageContainer.getTitle(context));
      holder.position = position;
      // Reset on every bind so a recycled holder does not keep the previous position's loaded
      // state.
      holder.imageLoaded = false;
      return holder;
   }

}
