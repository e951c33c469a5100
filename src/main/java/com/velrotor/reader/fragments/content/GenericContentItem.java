/*
 * One list row, either a header or an item, that builds its own view and reports its parent
 * group's index.
 */
package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

public interface GenericContentItem  {
	int getViewType();
	boolean isEnabled();
	View getView(Context context, View canditadteView, ViewGroup viewGroup);
	Serializable getData();
	int getParentPosition();
}
