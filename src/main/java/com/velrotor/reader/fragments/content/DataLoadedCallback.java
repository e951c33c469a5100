/*
 * Receives the rebuilt header and item adapters once a data updater has finished.
 */
package com.velrotor.reader.fragments.content;

import android.util.Pair;
import android.widget.ArrayAdapter;

public interface DataLoadedCallback {
	public void dataUpdated(Pair<ArrayAdapter<GenericContentItem>,ArrayAdapter<GenericContentItem>> content);
}
