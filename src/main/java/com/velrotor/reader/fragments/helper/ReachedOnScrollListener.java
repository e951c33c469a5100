package com.velrotor.reader.fragments.helper;

import android.widget.AbsListView;

import com.velrotor.reader.fragments.ImageContainerAdapter;

/**
 * Tells the {@link ImageContainerParent} when the list is scrolled to its last or its first item, e.g. to load more.
 * In a reversed list the first item is the {@link ImageContainerParent.End#END}.
 */
public class ReachedOnScrollListener implements AbsListView.OnScrollListener {

    private final ImageContainerAdapter adapter;
    private final ImageContainerParent parent;
    private final boolean reverse;

    public ReachedOnScrollListener(ImageContainerAdapter adapter, ImageContainerParent parent, boolean reverse) {
        this.adapter = adapter;
        this.parent = parent;
        this.reverse = reverse;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int count = adapter.getCount();
        if (count > 0) {
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                parent.reached(reverse ? ImageContainerParent.End.START : ImageContainerParent.End.END, (ImageContainer) adapter.getItem(count - 1));
            } else if (firstVisibleItem == 0) {
                parent.reached(reverse ? ImageContainerParent.End.END : ImageContainerParent.End.START, (ImageContainer) adapter.getItem(0));
            }
        }
    }
}
