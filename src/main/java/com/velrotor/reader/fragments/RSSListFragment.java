package com.velrotor.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.RSSListAdapter;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of RSS items. On its own (the kiosk's news list) it shows the headlines of the RSS feed
 * (<code>url_rss</code>) and hands a clicked item to its {@link RSSListFragmentDelegate}.
 * <p>
 * Subclasses load other items by overriding {@link #createLoadRssThread()}: the thread posts to
 * <code>handler</code> the filling of <code>allItems</code> and <code>items</code> (the list shown) under
 * <code>synchronized (items)</code> and the refresh of <code>adapter</code>. It is started once, when the
 * fragment first starts.
 */
public class RSSListFragment extends ListFragment {

  private static final String TAG = RSSListFragment.class.toString();

  /**
   * The feed of the full RSS list: the intent extra <code>com.velrotor.reader.url</code>, else
   * <code>url_full_rss</code> (the list opened from an RSS headline has no URL).
   */
  protected String url;
  /**
   * items is the list the adapter shows, and allItems is the full load. Both are filled on the UI
   * thread under synchronized (items).
   */
  protected final List<RSSListItem> items = new ArrayList<RSSListItem>();
  protected final List<RSSListItem> allItems = new ArrayList<RSSListItem>();
  protected RSSListAdapter adapter;
  protected final Handler handler = new Handler();
  protected Thread loadRssThread;

  private RSSListFragmentDelegate delegate;
  /**
   * Holds a layout set before onActivityCreated, so it reaches the adapter once that is created. 0
   * until set.
   */
  private int itemLayout = 0;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    url = getActivity().getIntent().getStringExtra("com.velrotor.reader.url");
    if (url == null || url.length() == 0) {
      url = getString(R.string.url_full_rss);
    }

    // The adapter wraps items itself, so changes to items show after notifyDataSetChanged.
    adapter = new RSSListAdapter(getActivity(), 0, items);
    adapter.setItemLayout(itemLayout);
    setListAdapter(adapter);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Starts the load only once per fragment instance. Later starts, such as coming back from the
    // background, reuse the first thread.
    if (loadRssThread == null) {
      createLoadRssThread();
      loadRssThread.start();
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    if (delegate != null) {
      delegate.showDetails(adapter.getItem(position));
    }
  }

  public void setRSSListFragmentDelegate(RSSListFragmentDelegate delegate) {
    this.delegate = delegate;
  }

  /** The layout of a row (with the text views <code>time</code> and <code>headline</code>). */
  public void setItemLayout(int layout) {
    itemLayout = layout;
    // The adapter is null before onActivityCreated, which applies itemLayout then.
    if (adapter != null) {
      adapter.setItemLayout(layout);
    }
  }

  /** Shows the items again. */
  public void updateList() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  protected void setSpinnerState(boolean enable) {
    Activity activity = getActivity();
    // Only an AbstractServerActivity has a spinner; any other host ignores the call.
    if (activity instanceof AbstractServerActivity) {
      ((AbstractServerActivity) activity).setSpinnerState(enable);
    }
  }

  /** Sets <code>loadRssThread</code> to a thread that loads the items. */
  protected void createLoadRssThread() {
    loadRssThread = new Thread(new LoadRSSListItems(this));
  }

  public static class LoadRSSListItems implements Runnable {

    /**
     * A soft reference, so the loading thread does not keep the fragment. If it is cleared,
     * nothing loads.
     */
    private final SoftReference<RSSListFragment> fragmentSoftReference;

    public LoadRSSListItems(RSSListFragment fragment) {
      fragmentSoftReference = new SoftReference<RSSListFragment>(fragment);
    }

    @Override
    public void run() {
      RSSListFragment fragment = fragmentSoftReference.get();
      if (fragment != null) {
        fragment.loadItems();
      }
    }
  }

  private void loadItems() {
    Activity activity = getActivity();
    // If the fragment was detached before the thread ran, nothing loads.
    if (activity == null) {
      return;
    }
    try {
      final List<RSSItem> loadedItems = RSSItem.getRSSItems(activity.getApplicationContext());
      // The lists change on the UI thread because the adapter reads them there.
      handler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (items) {
            // Both lists are replaced whole, not merged with earlier items.
            allItems.clear();
            allItems.addAll(loadedItems);
            items.clear();
            items.addAll(loadedItems);
          }
          adapter.notifyDataSetChanged();
        }
      });
    }
    catch (IOException e) {
      // On failure nothing is posted, and the lists stay as they were.
      Log.w(TAG, activity.getString(R.string.log_debug_io_exception_caught), e);
    }
  }
}
