package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/**
 * Tells the {@link ImageContainerParent} when the selection reaches the first or the last item, e.g. to load more.
 * In a reversed list the first item is the {@link ImageContainerParent.End#END}. The selection kept at the same
 * position, as when the list is reloaded, does not reach it again.
 */
public class ReachedOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private final ImageContainerAdapter adapter;
    private final ImageContainerParent parent;
    private final boolean reverse;
    private int selected = AdapterView.INVALID_POSITION;

    public ReachedOnItemSelectedListener(ImageContainerAdapter adapter, ImageContainerParent parent, boolean reverse) {
        this.adapter = adapter;
        this.parent = parent;
        this.reverse = reverse;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (position == selected || position >= adapter.getCount()) {
            return;
        }
        selected = position;
        if (position == 0) {
            parent.reached(reverse ? ImageContainerParent.End.END : ImageContainerParent.End.START, (ImageContainer) adapter.getItem(position));
        } else if (position == adapter.getCount() - 1) {
            parent.reached(reverse ? ImageContainerParent.End.START : ImageContainerParent.End.END, (ImageContainer) adapter.getItem(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
