package com.velrotor.reader.fragments;

import com.velrotor.reader.model.content.RSSListItem;

/**
 * Told by an {@link RSSListFragment} which item the user clicked.
 */
public interface RSSListFragmentDelegate {

  void showDetails(RSSListItem rssListItem);
}
