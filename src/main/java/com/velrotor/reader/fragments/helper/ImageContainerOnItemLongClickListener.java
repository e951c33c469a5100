/*
 * Turns a long click in an adapter view into a call on the parent with the item at that position,
 * cast to ImageContainer. The parent's return value becomes this listener's own.
 */
package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/**
 * Passes a long click on an item of an {@link ImageContainerAdapter} to the {@link ImageContainerParent}.
 */
public class ImageContainerOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

    private final ImageContainerParent parent;
    private final ImageContainerAdapter adapter;

    public ImageContainerOnItemLongClickListener(ImageContainerParent parent, ImageContainerAdapter adapter) {
        this.parent = parent;
        this.adapter = adapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returning true tells the AdapterView the long click was consumed, so it is not also
        // handled as a plain click.
        return parent.onItemLongClick((ImageContainer) adapter.getItem(position));
    }
}
