/*
 * Handles a click on a list row, given its position and id.
 */
package com.velrotor.reader.fragments.content;

import android.view.View;
import android.widget.ListView;

public interface GenericContentDelegate {
	void onListItemClick(ListView listView, View v, int position, long id);
}
