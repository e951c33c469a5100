package com.velrotor.reader.model.network;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Started and bound service that keeps at most one DownloadCatalogTask per catalog database id.
 * START_NOT_STICKY means a killed service is not restarted without a pending intent.
 */
public class DownloaderService extends Service {
	public static final String TAG = DownloaderService.class.toString();
	private static final String CATALOG_ID_KEY = "com.velrotor.reader.model.network.catalog_id_key";
	private static final String THUMBNAIL_KEY = "com.velrotor.reader.model.network.thumbnail_key";
	private static final String AUTHENTICATE_KEY = "com.velrotor.reader.model.network.authenticate_key";
	private static final String VERSION_KEY = "com.velrotor.reader.model.network.version_key";
	/**
	 * Keyed by catalog database id. Accessed from the calling thread and from the canceller
	 * threads started in onDestroy and onLowMemory.
	 */
	private final Map<Long, DownloadCatalogTask> tasks = new HashMap<Long, DownloadCatalogTask>();
	private Handler handler = new Handler();
	private NotificationManager notificationManager;
	private IBinder mBinder;


	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBinder = new LocalBinder<DownloaderService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) startDownloaderTask(intent);
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(@SuppressWarnings("unused") final Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mBinder = null;
		// Cancelling runs on a separate thread because cancelDownloadCatalogTask may sleep
		// repeatedly until a task can show its page.
		final Thread taskCanceller = new Thread(new Runnable() {
			
			public void run() {
				stopAllTasks();
			}
		});
		taskCanceller.start();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		notificationManager.cancelAll();
		
		final Thread taskCanceller = new Thread(new Runnable() {
			
			public void run() {
				stopAllTasks();
				// Also drops any entries that cancelling left behind.
				tasks.clear();
			}
		});
		
		taskCanceller.start();
	}

	/**
	 * Gets the number of running tasks currently in the downloader thread.
	 * @return The number of running tasks.
	 */
	public int getRunningTask() {
		return tasks.size();
	}

	/**
	 * Cancels a DownloadCatalogTask with the given id. If the task is active the page it was currently downloading 
	 * will be shown before the task is cancelled. Generally the reader and indexer will be responsible for cancelling tasks
	 * individually. The DownloaderService is responsible for cancelling all of them when the DownloaderService shuts down.
	 * @param databaseID The database id of the catalog that one wants to cancel.
	 * @return Returns true if a running task with the given id could be cancelled. False otherwise.
	 */
	public boolean cancelDownloadCatalogTask(final long databaseID) {
		boolean taskCancelled = false;
		final DownloadCatalogTask task = tasks.get(databaseID);
		final int time = getResources().getInteger(R.integer.thread_sleep_normal);

		if (task != null && task.isRunning()) {
			// Blocks the calling thread, sleeping thread_sleep_normal per round, until the task
			// can show its current page. The wait has no upper bound.
			while (!task.isReadyToShowPage()){
				ThreadUtilities.sleep(getApplicationContext(), TAG, time);
			}

			task.cancel(true);
			// Notification ids are the database id cast to int, so ids beyond int range wrap.
			notificationManager.cancel((int) databaseID);
			tasks.remove(databaseID);
			taskCancelled = true;
		} else if (task != null && !task.isRunning()){
			notificationManager.cancel((int) databaseID);
			tasks.remove(databaseID);
		}

		return taskCancelled;
	}

	/**
	 * Returns the progress of the download task.
	 * @param catalogID The CatalogID for the catalog that one would like to get the progress from.
	 * @return The progress of the download thread or -1 if no download thread exists.
	 */
	public int getDownloaderCatalogProgress(final CatalogID catalogID) {
		int progress = -1;
		final DownloadCatalogTask task = tasks.get(catalogID.getDatabaseID());
		if (task != null) {
			progress = task.getProgress();
			// Once progress reaches the catalog byte count the task is forgotten, and later calls
			// return -1. For example, bytes 5000 and progress 5000 remove the entry.
			if (progress >= catalogID.getBytes()) tasks.remove(catalogID.getDatabaseID());
		}
		return progress;
	}

	/**
	 * Checks if a DownloadCatalogTask with the given id is running.
	 * @param databaseID The database id of the catalog.
	 * @return Returns true if the catalog with the given id is running. Returns false if no such task exists.
	 */
	public boolean isDownloaderTaskRunning(final long databaseID) {
		final DownloadCatalogTask task = tasks.get(databaseID);		
		if (task != null) {
			if (task.isRunning()) {
				return true;
			}
			else {
				// A stopped task found here is cleaned up as a side effect.
				notificationManager.cancel((int) databaseID);
				tasks.remove(databaseID);
			}
		}
		return false;
	}

	/**
	 * Checks if the catalog with the given id is ready to be downloaded, i.e. its task is running and
	 * ready to show a page.
	 * @param databaseID The id of the catalog.
	 * @return True if the catalog is ready to be downloaded. False if the catalog is not ready to be downloaded.
	 */
	public boolean isCatalogReadyToDownload(final long databaseID){
		final DownloadCatalogTask task = tasks.get(databaseID);
		return task != null && task.isRunning() && task.isReadyToShowPage();
	}

	/**
	 * Removes a task. The service is stopped when no tasks are left.
	 * @param databaseID
	 */
	public void removeTask(final long databaseID) {
		// Stops the service only when this call removed an entry and none remain. Removing an
		// unknown id never stops it.
		if (tasks.remove(databaseID) != null && tasks.isEmpty()) this.stopSelf();
	}

	/**
	 * Stops all tasks in the downloaderthread.
	 */
	private void stopAllTasks() {
		// Iterates over a copy because cancelDownloadCatalogTask removes entries from the map.
		for (long id : new ArrayList<Long>(tasks.keySet())) {
			cancelDownloadCatalogTask(id);
		}
	}

	/**
	 * Creates a DownloadCatalogTask with the given id. If the catalogID or the thumbnail bitmaps type is null or if the
	 * id is in present in the task tree it will not be created.
	 * @param intent
	 */
	private void startDownloaderTask(final Intent intent) {
		CatalogID catalogID = null;
		Bitmaps bitmaps = null;
		// Used when the intent has no version extra.
		int version = 1;
		AuthenticateParser authenticateParser = null;
		if (intent != null && intent.getExtras() != null) {
			catalogID = (CatalogID) intent.getExtras().getSerializable(CATALOG_ID_KEY);
			bitmaps = (Bitmaps) intent.getExtras().getSerializable(THUMBNAIL_KEY);
			authenticateParser = ActivityUtility.get(intent, null, AUTHENTICATE_KEY);
			version = ActivityUtility.get(intent, null, VERSION_KEY, version);
		}
		if (catalogID != null) {
			if (bitmaps != null && !tasks.containsKey(catalogID.getDatabaseID())) {
				// A null entry holds the id while the task is constructed and is then replaced by
				// the task.
				tasks.put(catalogID.getDatabaseID(), null);
				DownloadCatalogTask newDownloader = new DownloadCatalogTask(this, bitmaps, authenticateParser, version, handler);
				tasks.remove(catalogID.getDatabaseID());
				tasks.put(catalogID.getDatabaseID(), newDownloader);
				Compatibility.get().startTask(newDownloader, catalogID);
			} else {
				Log.d(TAG, getString(R.string.log_debug_thumbnail_task_contains, bitmaps, tasks.containsKey(catalogID.getDatabaseID())));
			}
		}
	}
	
	/**
	 * Holds the activity through a soft reference. If it has been collected, run does nothing.
	 */
	public static class StartDownloadService implements Runnable {
		private final Provisional provisional;
		private final int page;
		private final SoftReference<AbstractServerActivity> activitySoftReference;
		private final boolean billingSupported;
		private final boolean forceDownload;

		public StartDownloadService(
			final AbstractServerActivity activity,
			final Provisional provisional,
			final boolean billingSupported,
			final int page, 
			final boolean forceDownload
			) {
			this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
			this.provisional = provisional;
			this.billingSupported = billingSupported;
			this.page = page;
			this.forceDownload = forceDownload;
		}

		public StartDownloadService(
			final AbstractServerActivity activity,
			final Provisional provisional,
			final boolean billingSupported
			) {
			// Defaults to page 1 without forcing the download.
			this(activity, provisional, billingSupported, 1, false);
		}

		@Override
		public void run() {
			final AbstractServerActivity activity = activitySoftReference.get();
			if (activity != null) {
				downloadProvisional(activity, provisional, billingSupported, page, forceDownload, null);
			}
		}
	}
	
	/**
	 * Starts the download of the provisional and goes to SpreadActivity when it can be shown. If the client
	 * already has the maximum number of active downloads, the page is shown only if it exists locally.
	 * @param provisional
	 * @param page
	 */
	public static void downloadProvisional(final AbstractServerActivity activity, final Provisional provisional, final boolean billingSupported, int page, boolean forceDownload, ArchiveSearchResultSet archiveSearchResultSet) {
		final Handler handler = activity.getHandler();
		// bitmaps is used only to check for a locally stored page when the download limit is
		// reached.
		Bitmaps bitmaps = Bitmaps.THUMBNAIL_PAGE;
		
		if (Screen.isBigScreen(activity.getResources())) {
			bitmaps = Bitmaps.LARGE_THUMBNAIL_PAGE;
		}
		final Resources resources = activity.getResources();
		final int time = resources.getInteger(R.integer.short_wait_time);
		final int numberOfActiveDownloads = resources.getInteger(R.integer.number_of_active_downloads);

		// A null client is treated as having no running downloads, so the download is attempted.
		CatalogDownloaderClient client = Client.connectToClient(activity, time);
		final Context context = activity.getApplicationContext();
		//Check if the client has fewer active downloads than allowed
		if (client == null || client.getRunningTasks() < numberOfActiveDownloads) {
			try {
				StringBuilder messageBuilder = new StringBuilder();
				// messageBuilder collects the text passed to the next activity. False leads to
				// authentication instead of the spread view.
				boolean readyToDownload = DownloadUtilities.startDownloadService(activity, provisional, messageBuilder, forceDownload);
				if (readyToDownload) {
					final Runnable start = new SpreadActivity.StartSpreadActivity(activity, provisional, messageBuilder.toString(), page, archiveSearchResultSet);
					handler.post(start);
				}
				else {
					final Runnable start = new StartAuthenticationActivity(activity, provisional, messageBuilder.toString(), billingSupported);
					handler.post(start);
				}
			} catch (IOException e) {
				Log.e(TAG, activity.getString(R.string.log_error_parsing_json), e);
				// The empty message makes StartAuthenticationActivity show no toast.
				final Runnable start = new StartAuthenticationActivity(activity, provisional, "", billingSupported);
				handler.post(start);
			}
		} else {
			//No more simultaneous downloads allowed
			if (provisional.checkPageExists(context, page, bitmaps)) {
				Runnable start = new SpreadActivity.StartSpreadActivity(activity, provisional, null, page, archiveSearchResultSet);
				handler.post(start);
			}
			else{
				String msg = activity.getString(R.string.max_downloads_already_running, numberOfActiveDownloads);  
				final Runnable toast = new UIHelper.DisplayToast(activity, msg, 1);
				handler.post(toast);
				final Runnable setSpinnerStateOfActivity = new Runnable() {
					
					@Override
					public void run() {
						activity.setSpinnerState(false);
					}
				};
				handler.post(setSpinnerStateOfActivity);
			}
		}
		// Unbinds on every path once a client was obtained.
		if (client != null) client.doUnbindService();
	}
	
	public static void startDownloadService(
			final Context context,
			final CatalogID catalogID,
			final int version,
			final DisplayMetrics metrics,
			final AuthenticateParser authenticateParser
			){
		context.startService(createServiceIntent(context, catalogID, authenticateParser, version));
	}
	
	private static Intent createServiceIntent(
			final Context context,
			final CatalogID catalogID,
			AuthenticateParser authenticateParser,
			int versionCode
	) {
		Intent downloadServiceIntent = new Intent(context, DownloaderService.class);
		downloadServiceIntent.putExtra(CATALOG_ID_KEY, catalogID);
		// The thumbnail type always comes from the screen resources.
		downloadServiceIntent.putExtra(THUMBNAIL_KEY, Screen.getImageID(context.getResources()));
		downloadServiceIntent.putExtra(AUTHENTICATE_KEY, authenticateParser);
		downloadServiceIntent.putExtra(VERSION_KEY, versionCode);
		return downloadServiceIntent;
	}
}
