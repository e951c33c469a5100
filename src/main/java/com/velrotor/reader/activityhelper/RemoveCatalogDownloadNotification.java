/*
 * Cancels one notification per given catalog, using the catalog's database id cast to int as the
 * notification id.
 */
package com.velrotor.reader.activityhelper;

import android.app.NotificationManager;
import android.content.Context;

import com.velrotor.reader.model.content.CatalogID;

import java.util.List;

/**
 * Removes the download notifications of catalogs, which use the catalog's database id (see DownloadCatalogTask).
 */
public class RemoveCatalogDownloadNotification implements Runnable {

	private final Context context;
	private final List<CatalogID> catalogIDs;

	public RemoveCatalogDownloadNotification(Context context, List<CatalogID> catalogIDs) {
		// Only the application context is kept, so this runnable holds no reference to an
		// activity.
		this.context = context.getApplicationContext();
		this.catalogIDs = catalogIDs;
	}

	@Override
	public void run() {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (CatalogID catalogID : catalogIDs) {
			// The long id is narrowed to int; for example, id 5 cancels notification 5.
			notificationManager.cancel((int) catalogID.getDatabaseID());
		}
	}
}
