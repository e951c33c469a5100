/*
 * Callbacks a host of image items provides: reaching the start or end, click and long click,
 * layout parameters for item views, and turning bitmaps into drawables.
 */
package com.velrotor.reader.fragments.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

public interface ImageContainerParent {
   public enum End {
      START, END, NONE;
   }
   void reached(End end, ImageContainer view);
   void onItemClick(ImageContainer view);
   boolean onItemLongClick(ImageContainer view);
   void setLayoutParams(View view);
   void setLayoutParams(View view, ImageContainer imageContainer);
   Drawable createDrawable(Bitmap bitmap);
}
