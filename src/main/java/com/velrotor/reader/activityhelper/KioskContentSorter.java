package com.velrotor.reader.activityhelper;

import android.content.Context;

import com.velrotor.reader.model.content.Provisional;

import java.util.Comparator;

/**
 * Orders the provisionals shown in the kiosk. A subclass is named by string/kiosk_sorting_comparator; KioskActivity
 * creates it by its name (so it needs a public constructor without arguments) and sets the context before sorting.
 * An empty name means the kiosk keeps the order of the server.
 */
public abstract class KioskContentSorter implements Comparator<Provisional> {

	protected Context context;

	public void setContext(Context context) {
		this.context = context;
	}
}
