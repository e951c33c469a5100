/*
 * Public-field holder pairing two page numbers with the two image views that show them and a drawn
 * flag.
 */
package com.velrotor.reader.view.images;

import android.util.Pair;
import android.widget.ImageView;

public class PagesHolder {

    public Pair<Integer, Integer> pages;
    public ImageView page1;
    public ImageView page2;
    public boolean imageDrawn;
}
