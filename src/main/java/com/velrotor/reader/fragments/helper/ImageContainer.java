/*
 * Describes an image item by its online and local locations for a given Bitmaps variant, and its
 * display title.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;

import com.velrotor.reader.model.Bitmaps;

public interface ImageContainer {
   String getOnlineLocation(Context context, Bitmaps fileID);
   String getLocalLocation(Context context, Bitmaps fileID);
   String getTitle(Context context);
}
