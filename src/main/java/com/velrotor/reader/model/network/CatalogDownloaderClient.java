package com.velrotor.reader.model.network;

import com.velrotor.reader.model.content.CatalogID;

/**
 * Client-side view of the download service. Every per-catalog query is keyed by the catalog's
 * database id.
 */
public interface CatalogDownloaderClient {

	/**
	 * Returns number of tasks still running
	 */
	int getRunningTasks();


	/**
	 * Cancels the download. Returns true if the catalog was sucessfully
	 * cancelled.
	 */
	boolean cancelDownloadCatalogIDTask(CatalogID catalogID);


	/**
	 * Returns true if task is running
	 */
	boolean isDownloaderTaskRunning(CatalogID catalogID);


	/**
	 * Return true if catalog is ready to be opened. That is when the first page is downloaded.
	 */
	boolean isCatalogReadyToDownload(CatalogID catalogID);


	/**
	 * Return from 0 to catalog size that it have been downloaded.
	 */
	int getDownloaderTaskProgress(CatalogID catalogID);


	/**
	 * The queries above only reflect the service while this returns true.
	 */
	boolean isConnected();


	void doBindService();


	void doUnbindService();

}
