/*
 * Turns a click in an adapter view into a call on the parent with the clicked item. The item is
 * looked up by position in the adapter and cast to ImageContainer; the view and row id are
 * ignored.
 */
package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/**
 * Passes a click on an item of an {@link ImageContainerAdapter} to the {@link ImageContainerParent}.
 */
public class ImageContainerOnItemClickListener implements AdapterView.OnItemClickListener {

    private final ImageContainerParent parent;
    private final ImageContainerAdapter adapter;

    public ImageContainerOnItemClickListener(ImageContainerParent parent, ImageContainerAdapter adapter) {
        this.parent = parent;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Throws ClassCastException if the adapter holds anything other than an ImageContainer at
        // this position.
        parent.onItemClick((ImageContainer) adapter.getItem(position));
    }
}
