/*
 * Flattens two ArrayAdapters into one list: each group header is followed by the content items
 * whose parentPosition equals that header's index; with no groups, the content is shown in order.
 * Item lookup, enabled state, view type and view all go through getItemAtPosition, which scans
 * from the start on every call. content and context must be set before the list asks for rows;
 * viewTypes defaults to 1.
 */
package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

public class GenericListAdapter extends BaseAdapter {
	public static final int TYPE_CATEGORY = 0;
	public static final int TYPE_VIEW = 1;
	public static final int TYPE_NULL = 2;
	protected Context context;
	protected ArrayAdapter<GenericContentItem> groups;
	protected ArrayAdapter<GenericContentItem> content;
	protected int viewTypes = 1;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setGroups(ArrayAdapter<GenericContentItem> groups) {
		this.groups = groups;
	}

	public void setContent(ArrayAdapter<GenericContentItem> content) {
		this.content = content;
	}

	public void setViewTypes(int viewTypes) {
		this.viewTypes = viewTypes;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Observers are dropped, so notifyDataSetChanged reaches no list view.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Not in use.
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Not in use.
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemAtPosition(position).isEnabled();
	}

	@Override
	public int getCount() {
		// content must be non-null; the count assumes every content item belongs to some group.
		return getGroupCount() + content.getCount();
	}

	@Override
	public Object getItem(int position) {
		return getItemAtPosition(position);
	}

	private int getGroupCount() {
		return groups == null ? 0 : groups.getCount();
	}

	public GenericContentItem getItemAtPosition(int wantedPosition) {
		int counter = 0;
		if (groups != null) {
			// Example: headers A and B with content parents [0, 0, 1] give 0 A, 1 item0, 2 item1,
			// 3 B, 4 item2. The inner loop breaks at the first item with a higher parent, so
			// content must be sorted by parentPosition.
			for (int groupNumber = 0; groupNumber < groups.getCount(); groupNumber++) {
				if (wantedPosition == counter) {
					return groups.getItem(groupNumber);
				}
				counter++;
				for (int itemNumber = 0; itemNumber < content.getCount(); itemNumber++) {
					GenericContentItem item = content.getItem(itemNumber);
					if (wantedPosition == counter && item.getParentPosition() == groupNumber) {
						return item;
					}
					if (item.getParentPosition() == groupNumber) {
						counter++;
					} else if (item.getParentPosition() > groupNumber) {
						break;
					}
				}
			}
		} else {
			for (int itemNumber = 0; itemNumber < content.getCount(); itemNumber++) {
				GenericContentItem item = content.getItem(itemNumber);
				if (wantedPosition == counter) {
					return item;
				}
				counter++;
			}
		}
		// Reached when the position lies past the last row.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View candidate, ViewGroup viewGroup) {
		return getItemAtPosition(position).getView(context, candidate, viewGroup);
	}

	@Override
	public int getItemViewType(int position) {
		return getItemAtPosition(position).getViewType();
	}

	@Override
	public int getViewTypeCount() {
		return viewTypes;
	}
}
