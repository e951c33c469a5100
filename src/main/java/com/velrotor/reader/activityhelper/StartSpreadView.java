/*
 * Runnable that, while the activity still exists, looks up a catalog in the database from a
 * Provisional's customer and catalog, re-enables the caller's interface, and opens the spread view
 * for that catalog with the FINISH action. The activity and the toggle callback are both held
 * through soft references. If the activity has been collected, the whole run is skipped. If only
 * the callback has been collected, just the re-enabling step is skipped.
 */
package com.velrotor.reader.activityhelper;

import android.app.Activity;

import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ActivityUtility;

import java.lang.ref.SoftReference;

public class StartSpreadView implements Runnable {

	private final SoftReference<Activity> activitySoftReference;
	private final SoftReference<ToggleInterface> toggleSoftReference;
	private final Provisional provisional;

	public StartSpreadView(Activity activity, ToggleInterface toggleInterface, Provisional provisional) {
		this.activitySoftReference = new SoftReference<Activity>(activity);
		this.toggleSoftReference = new SoftReference<ToggleInterface>(toggleInterface);
		this.provisional = provisional;
	}

	@Override
	public void run() {
		Activity activity = activitySoftReference.get();
		if (activity != null) {
			// The database lookup runs on whichever thread executes this Runnable.
			DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(activity.getApplicationContext());
			CatalogID fullXMLCatalogID = databaseHelper.getCatalog(provisional.getCustomer(), provisional.getCatalog());
			ToggleInterface toggleInterface = toggleSoftReference.get();
			if (toggleInterface != null) {
				toggleInterface.toggleInterfaceEnabled(true);
			}
			SpreadActivity.startSpreadViewActivity(activity, fullXMLCatalogID, 1, ActivityUtility.ActivityAction.FINISH);
		}
	}
}
