/*
 * Click handler that opens the spread activity with a demo catalog. A null customer together with
 * catalog -1 selects the no-argument launch; any other combination passes both values along.
 */
package com.velrotor.reader.listener;

import android.view.View;

import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.utilities.AbstractServerActivity;

public class DemoButtonClickListener implements View.OnClickListener {
	private final AbstractServerActivity activity;
	private final String customer;
	private final int catalog;

	public DemoButtonClickListener(AbstractServerActivity activity, String customer, int catalog) {
		this.activity = activity;
		this.customer = customer;
		this.catalog = catalog;
	}

	@Override
	public void onClick(View v) {
		if (customer == null && catalog == -1) {
			SpreadActivity.startSpreadActivityWithDemoCatalog(activity);
		} else {
			SpreadActivity.startSpreadActivityWithDemoCatalog(activity, customer, catalog);
		}
	}

}
