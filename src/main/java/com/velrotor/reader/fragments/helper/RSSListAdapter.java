/*
 * Shows RSS items in a list, one row per item with its published time and headline. getView
 * inflates rows from itemLayout, which setItemLayout can replace. It stores each row's TextViews
 * in a holder on the view's tag, so recycled rows skip the lookups.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.RSSListItem;

import java.util.List;

public class RSSListAdapter extends ArrayAdapter<RSSListItem> {

   private static final String TAG = RSSListAdapter.class.toString();

   private final LayoutInflater inflater;
   private int itemLayout = R.layout.full_rss_list_item;

   public RSSListAdapter(Context context, int textViewResourceId, List<RSSListItem> objects) {
      super(context, textViewResourceId, objects);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   @Override
   public View getView(int position, View view, ViewGroup group) {
      final RSSListItemHolder holder;
      if (view == null) {
         // Any layout used here must contain TextViews with ids time and headline, since the
         // holder casts and uses them.
         view = inflater.inflate(itemLayout, group, false);
         holder = new RSSListItemHolder();
         holder.time = (TextView) view.findViewById(R.id.time);
         holder.headline = (TextView) view.findViewById(R.id.headline);
         view.setTag(holder);
      } else {
         holder = (RSSListItemHolder) view.getTag();
      }
      final RSSListItem item = getItem(position);
      holder.time.setText(item.getPublishedTime());
      holder.headline.setText(item.getTitle());
      return view;
   }

   public void setItemLayout(int layout) {
      // Zero keeps the current layout; a change only affects rows inflated afterwards, as recycled
      // rows keep theirs.
      if (layout != 0) {
         itemLayout = layout;
      }
   }

   private class RSSListItemHolder {
      TextView time;
      TextView headline;
   }

}
