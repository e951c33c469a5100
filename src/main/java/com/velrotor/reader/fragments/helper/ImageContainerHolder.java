/*
 * Per-view holder recording the bound position, whether its image is shown, its image and title
 * views, and the display name returned to the gallery.
 */
package com.velrotor.reader.fragments.helper;

import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.view.ImageContainerGallery;

public class ImageContainerHolder implements ImageContainerGallery.Holder {
   public int position;
   public boolean imageLoaded;
   public ImageView imageView;
   public TextView titleView = null;
   public String name;

   @Override
   public String getName() {
      return name;
   }
}
