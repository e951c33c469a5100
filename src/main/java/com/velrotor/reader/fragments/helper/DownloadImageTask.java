/*
 * Loads one image for an ImageContainer on a background thread and hands the decoded bitmap back
 * to a Notify listener. doInBackground picks a stream source: the network, a Storage download that
 * is also saved locally, or an existing local file. It then decodes that stream at full size or
 * scaled, and publishes the container and bitmap as a single progress pair. onProgressUpdate
 * delivers that pair to the listener on the main thread, which is how ImageAdapterDelegate
 * receives results, including a null bitmap when decoding fails.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.IOException;
import java.io.InputStream;

public class DownloadImageTask extends AsyncTask<Void, Pair<ImageContainer, Bitmap>, Void> {

   private static final String TAG = DownloadImageTask.class.toString();

   // Declare subscription interface.
   public static interface Notify {
      /**
       * Called on the main thread with the container the task was built for; bitmap may be null.
       */
      void isDoneDownloadingImage(ImageContainer images, Bitmap bitmap);
   }
   private final ImageContainer imageContainer;
   private final Notify notify;
   private final Bitmaps file;
   /**
    * -1 disables scaling; other values are passed with sourceWidth to the scaled loader.
    */
   private final int width;
   private final int sourceWidth;
   private final Context context;
   public DownloadImageTask(Context context, Notify notify, ImageContainer imageContainer, int width, int sourceWidth, Bitmaps file) {
      this.context = context;
      this.notify = notify;
      this.imageContainer = imageContainer;
      this.width = width;
      this.sourceWidth = sourceWidth;
      this.file = file;
   }

   @Override
   protected Void doInBackground(Void... none) {
      Storage storage = Storage.getStorage(context);
      InputStream in = null;
      final String localLocation = imageContainer.getLocalLocation(context, file);
      final boolean debug = context.getResources().getBoolean(R.bool.debug);
      boolean alwaysDownload = false;

      // A null local path or an online-only Storage means nothing is cached, so the image is
      // streamed straight from its online location.
      if (localLocation == null || storage instanceof OnlineStorage) {
         alwaysDownload = true;
      }
      if (alwaysDownload) {
         try {
            in = URLHelper.getInputStream(getOnlineLocation());
         } catch (IOException e) {
            // On failure in stays null, and the decoding steps below still run with it.
            Log.w(TAG, context.getString(R.string.log_io_exception_caught_while_loading_data));
         }
      } else if (!storage.doesFileExists(localLocation)) {
         in = storage.writeFileAndLoad(getOnlineLocation(), localLocation, debug);
      } else if (storage.doesFileExists(localLocation)) {
         in = storage.loadFile(localLocation, debug);
      }





      final Bitmap bitmap;
      try {
         // -1 is ImageAdapterDelegate's width until updateSizes sets a size, so images requested
         // before that decode at full size.
         if (width == -1) {
            bitmap = BitmapHelper.loadBitmap(in).get();
         } else {
            bitmap = BitmapHelper.loadScaledBitmap(in, context, width, sourceWidth).get();
         }

         // A null result removes the local copy so a broken cached file is not reused; the next
         // request writes it again through writeFileAndLoad.
         if (bitmap == null) {
            storage.deleteFile(imageContainer.getLocalLocation(context, file));
         }

         // Only one pair is published per task; it reaches onProgressUpdate on the main thread.
         publishProgress(new Pair<ImageContainer, Bitmap>(imageContainer, bitmap));
      } finally {
         // Closing here covers every source, including the case where decoding throws.
         if (in != null) {
            try {
               in.close();
            } catch (IOException i) {
               Log.w(TAG, context.getString(R.string.log_warn_closing_stream));
            }
         }
      }
      return null;
   }

   private String getOnlineLocation() {
      return imageContainer.getOnlineLocation(context, file);
   }

   @Override
   public void onProgressUpdate(Pair<ImageContainer, Bitmap> ... progress) {
      // Only the first pair is used, matching the single publishProgress call.
      if (notify != null && progress != null && progress.length > 0) {
         notify.isDoneDownloadingImage(progress[0].first, progress[0].second);
      }
   }

}
