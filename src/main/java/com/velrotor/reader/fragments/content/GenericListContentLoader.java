/*
 * Supplies a list's header and item adapters, view type count and empty-list message, plus an
 * optional background updater that reports through DataLoadedCallback.
 */
package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.util.Pair;
import android.widget.ArrayAdapter;

public interface GenericListContentLoader {

	boolean updaterEnabled(Context context);

	Runnable getDataUpdater(DataLoadedCallback callback, Context context);

	int getViewTypeCount();

	int getNoDataMessageId();

	Pair<ArrayAdapter<GenericContentItem>,ArrayAdapter<GenericContentItem>> getContentList(Context context);
}
