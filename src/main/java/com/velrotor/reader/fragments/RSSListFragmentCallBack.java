package com.velrotor.reader.fragments;

import com.velrotor.reader.model.content.RSSListItem;

/**
 * Implemented by the activities that host the full RSS list and content fragments: they keep the item shown.
 */
public interface RSSListFragmentCallBack {

  /** The content of an item could not be loaded. */
  void networkError();

  void setRSSListItem(RSSListItem item);

  /** The item shown, or to be shown, may be null. */
  RSSListItem getRSSListItem();

  /** The user moved to another item (swipe or arrows). */
  void updateShownItem(RSSListItem item);
}
