/*
 * Supplies the rows of the widget's scrolling list of feed items. The constructor seeds the list
 * from numbered serialized extras of the intent. Each onDataSetChanged call replaces the list with
 * freshly fetched items. getViewAt builds one headline row per item, and that row's click fills in
 * the widget's template intent with the item.
 */
package com.velrotor.reader.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.model.content.RSSListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FullRSSViewsFactory implements RemoteViewsService.RemoteViewsFactory {

  private static final String TAG = FullRSSViewsFactory.class.toString();
  private Context context;
  private List<RSSListItem> items;
  private final String url;

  public FullRSSViewsFactory(Context context, Intent intent) {
    items = new ArrayList<RSSListItem>();
    this.context = context;
    this.url = intent.getStringExtra("com.velrotor.reader.url");

    // read the stories from the recycled intent
    int count = 0;
    // Reads the extras with suffixes 0, 1, 2 and so on, and stops at the first missing index, so
    // items after a gap are never read.
    while (intent.getSerializableExtra("com.velrotor.reader.fragments.rss_list_item" + count) != null) {
      RSSListItem item = (RSSListItem) intent.getSerializableExtra("com.velrotor.reader.fragments.rss_list_item" + count);
      items.add(item);
      count++;
    }
  }

  @Override
  public void onCreate() {
    // nothing
  }

  @Override
  public void onDataSetChanged() {
    // load the latest news from the remote
    try {
      List<? extends RSSListItem> _items;
      // The boolean resource picks the source: the full feed at the stored URL, or the plain RSS
      // items.
      if (context.getResources().getBoolean(R.bool.full_rss_enabled)) {
        _items = FullRSS.getFullRSSItems(context, url).getFullRSSItems();
      } else {
        _items = RSSItem.getRSSItems(context);
      }
      // The list is cleared only after the fetch has returned, so on an IOException the previous
      // rows stay on screen.
      items.clear();
      items.addAll(_items);
    } catch (IOException e) {
      Log.d(TAG, context.getString(R.string.log_no_full_rss_item));
    }
  }

  @Override
  public void onDestroy() {
    context = null;
    items.clear();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public RemoteViews getViewAt(int position) {
    final RSSListItem item = items.get(position);

    RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.full_rss_list_item);
    Intent intent = new Intent();
    Bundle args = new Bundle();
    // This fill-in intent is merged into the PendingIntent template that the widget provider sets
    // on the list, so a tap passes the tapped item on.
    args.putSerializable("com.velrotor.reader.fragments.rss_list_item", item);
    intent.putExtras(args);
    row.setOnClickFillInIntent(R.id.headline, intent);
    row.setTextViewText(R.id.time, item.getPublishedTime());
    row.setTextViewText(R.id.headline, item.getTitle());
    return row;
  }

  @Override
  public RemoteViews getLoadingView() {
    RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.full_rss_list_item);
    row.setTextViewText(R.id.headline, context.getString(R.string.loading_data));
    return row;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public long getItemId(int position) {
    // Ids are list positions, so reloading the list gives the same ids to whatever items now sit
    // at those positions.
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }
}
