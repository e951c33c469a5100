/*
 * A touch listener that also receives list row clicks with position and id.
 */
package com.velrotor.reader.fragments.content;

import android.view.View;
import android.widget.ListView;

public interface GenericListClickDelegate extends View.OnTouchListener {
	void onListItemClick(ListView listView, View v, int position, long id);
}
