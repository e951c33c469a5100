/*
 * A disabled header row of the TYPE_CATEGORY kind, showing a group title with an optional
 * background colour. getData is null and parentPosition is always 0.
 */
package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;

public class GroupContentItem implements GenericContentItem {
	private final int parentPosition = 0;
	private final String title;
	private final int layout;
	private final Integer color;

	public GroupContentItem(String title, int layout, Integer color) {
		this.title = title;
		this.layout = layout;
		this.color = color;
	}

	@Override
	public int getViewType() {
		return GenericListAdapter.TYPE_CATEGORY;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public View getView(Context context, View baseView, ViewGroup viewGroup) {
		View target = baseView;
		// The layout's root view must be a TextView, since the root itself is cast and used as the
		// title; recycled non-TextView rows are replaced.
		if (target == null || !(target instanceof TextView)) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			target = inflater.inflate(layout, viewGroup,false);
		}
		Holder holder = (Holder) target.getTag();
		if (holder == null) {
			holder = new Holder();
			holder.title = (TextView) target;
			target.setTag(holder);
		}
		holder.title.setText(title);
		// With a null colour, a recycled view keeps whatever background it already had.
		if (color != null) {
			target.setBackgroundColor(color);
		}
		return target;
	}

	@Override
	public Serializable getData() {
		return null;
	}

	@Override
	public int getParentPosition() {
		return parentPosition;
	}

	private class Holder {
		TextView title;
	}
}
