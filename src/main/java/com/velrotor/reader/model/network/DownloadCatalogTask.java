/*
 * Downloads a catalog page by page into storage as an AsyncTask, keeping an ongoing progress
 * notification up to date. doInBackground finds the first missing page. If that is page 1, it
 * prepares the catalog: it creates a lock file, fetches page 1 on a helper thread while loading
 * the catalog XML, and waits until page 1 exists. It then flags the catalog as showable and loops
 * over the remaining pages, each page fetching up to four remote templates into matching local
 * files. Progress is estimated in bytes as page times bytes per page. onPostExecute clears the
 * notification, shows an error toast or a completion notification, and removes the task from
 * DownloaderService. The networksError and isReadyToShowPage flags are shared with the helper
 * thread and with callers of the getters.
 */
package com.velrotor.reader.model.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadCatalogTask extends AsyncTask<CatalogID, Integer, Integer> {
	private static final String TAG = DownloadCatalogTask.class.toString();

	private final Context context;
	private final Handler handler;

	/**
	 * Reason reported by the server at authentication, later passed to analytics with the
	 * download.
	 */
	private final String authenticateReason;
	private final DownloaderService service;

	private Bitmaps thumbnail;

	private CatalogID catalogID;

	private Storage storage;

	private Notification notification;
	private NotificationManager notificationManager;

	/**
	 * Four format strings, each taking the page number, in the same slot order as localURLs. Empty
	 * entries are skipped when downloading.
	 */
	private String[] remoteURLs;
	/**
	 * Bitmaps resource values matching each remote slot; slot 2 depends on the requested thumbnail
	 * type.
	 */
	private int[] localURLs;

	/**
	 * Measured in bytes downloaded, not in pages.
	 */
	private int progress = 0;
	private int bytes;
	private boolean isRunning = false;
	/**
	 * Volatile because the page-1 helper thread sets it while prepareCatalogForShowing polls it on
	 * the task thread.
	 */
	private volatile boolean networksError = false;
	private boolean noSpace = false;
	private boolean isReadyToShowPage = false;
	private float megaBytes;
	private int oldVersion;

	public DownloadCatalogTask(
		final DownloaderService service,
		final Bitmaps thumbnail,
		final AuthenticateParser authenticate ,
		final int oldVersion,
		final Handler handler)
	{
		this.context = service.getApplicationContext();
		this.service = service;

		this.oldVersion = oldVersion;
		this.handler = handler;

		// The same lookup is repeated in initialize, so the value assigned there is the one used.
		this.storage = Storage.getStorage( this.context );
		this.initialize(oldVersion, thumbnail);

		this.authenticateReason = authenticate.getReason();

		this.remoteURLs = new String[] {
				authenticate.getVector(), // [0] = vector
				authenticate.getBackdrop(),
				authenticate.getTeaser(),
				authenticate.getArchive() // [3] Archive
		};
	}

	private void initialize( final int oldVersion, final Bitmaps thumbnail )
	{
		this.thumbnail = thumbnail;
		this.oldVersion = oldVersion;

		this.storage = Storage.getStorage( this.context );

		this.localURLs = new int[] {
				R.string.local_vector_format,
				R.string.local_no_text_page,
				thumbnail.getValue(),
				R.string.local_archive_large
		};

		// Created as a bare Notification; icon, ticker and content view are filled in
		// doInBackground before the first notify.
		this.notificationManager = (NotificationManager) this.context.getSystemService( Context.NOTIFICATION_SERVICE );
		this.notification = new Notification();
	}

	@Override
	protected Integer doInBackground( final CatalogID... params )
	{
		this.isRunning = true;
		final int bytesInMegabyte = this.context.getResources().getInteger( R.integer.bytes_in_megabyte );

                // Only the first CatalogID passed to execute is used; it is stored in the field so
                // the UI-thread callbacks can reach it.
                catalogID =  params[0];

		// A result of -1 returns immediately without any notification. onPostExecute then shows no
		// completion notification for it.
		int firstPagetoDownload =  catalogID.calculateFirstNonDownloadedSetOfFiles(this.context, this.thumbnail);

		if( firstPagetoDownload == -1 ) return firstPagetoDownload;

		final int numberOfPages = catalogID.getPages();
                bytes =  catalogID.getBytes();
		megaBytes = ( float ) bytes / bytesInMegabyte;



		// Integer division. Example: 10,000,000 bytes over 12 pages gives 833,333 per page, so
		// resuming at page 5 starts progress at 4,166,665.
		final int bytesPerPage = bytes / numberOfPages;
		final int startProgress = firstPagetoDownload * bytesPerPage;

		this.progress = startProgress;

		/*
                                         * Initialize notification.
                                         */
		this.notification.icon = R.drawable.icon;
		this.notification.when = System.currentTimeMillis();
		this.notification.tickerText = this.context.getString(R.string.downloading_catalog, this.context.getString(R.string.app_name) );

		this.setupNotification(  catalogID );

		this.updateNotification(  catalogID, startProgress );

		this.notificationManager.notify( ( int ) catalogID.getDatabaseID(), this.notification );

		/*
                                         * Preparing the first page.
                                         */
		if (firstPagetoDownload == 1) {
			// Only a catalog with no pages yet gets the lock file, XML load and page-1 wait.
			// Resumed downloads skip this step.
			this.prepareCatalogForShowing();
			// Page 1 is already handled, so the loop below starts at page 2.
			firstPagetoDownload++;
		}

		// Set for resumed downloads as well, since their earlier pages already exist.
		this.isReadyToShowPage = true;

		/*
                                         * Update notification that first page is downloaded
                                         */
		this.updateNotification(  catalogID, firstPagetoDownload * bytesPerPage );

		this.notificationManager.notify( ( int ) catalogID.getDatabaseID(), this.notification );

		/*
         * Download all remaining pages.
         */
		if (this.storage.isStorageWritable()) {
			final DatabaseHelper helper = DatabaseHelper.getDatabaseHelper( this.context );

			// Replaces the CatalogID with the current database record. Database ids and file
			// locations from here on come from that record.
			this.catalogID = helper.getCatalog(catalogID.getCustomer(), catalogID.getCatalog());

			// Inclusive upper bound, so the last page number equals the page count.
			for (int page = firstPagetoDownload; page <= numberOfPages; page++) {

				try
				{
					// A false result counts as a network error only for non-online storage. With
					// OnlineStorage nothing is fetched and the loop only reports progress.
					if ( !this.downloadPageFiles( page ) && !( this.storage instanceof OnlineStorage ) ) {
						this.networksError = true;

						break;
					}
				}
				catch ( final IOException e ) {
					Log.e( DownloadCatalogTask.TAG, this.context.getString(R.string.log_error_writing_data), e );

					// Running out of space is detected by matching the exception message text.
					if ( "No space left on device".equals( e.getMessage() ) )
					{
						this.noSpace = true;
					}

					this.networksError = true;

					break;
				}

				// After the last page this equals bytesPerPage times pages, which can be slightly
				// below the total, for example 9,999,996 of 10,000,000.
				this.publishProgress( page * bytesPerPage );

				/*
                                 * Stop the download and remove the task when it has been cancelled.
                                 */
				if ( this.isCancelled() ) {
					this.notificationManager.cancel( ( int ) catalogID.getDatabaseID() );
					this.service.removeTask( catalogID.getDatabaseID() );
					this.isRunning = false;

					break;
				}
			}

			// Returns the number of pages after the first one fetched, for example 12 - 2 = 10,
			// even if the loop stopped early.
			return ( numberOfPages - firstPagetoDownload );
		}

		// When storage is not writable, nothing beyond the optional page-1 preparation is
		// downloaded.
		return 0;
	}

	/*
     * Progress values are given in bytes.
     */
	@Override
	protected void onProgressUpdate( final Integer... values )
	{
		// Runs on the UI thread with the byte value published from doInBackground.
		this.progress = values[0];

		Log.d( DownloadCatalogTask.TAG, this.context.getString(R.string.log_debug_downloaded_progress, this.progress, this.bytes ) );

		this.updateNotification( catalogID, values[0] );

		this.notificationManager.notify( ( int ) catalogID.getDatabaseID(), this.notification );
	}

	@Override
	protected void onPostExecute(final Integer result)
	{
		// Clear notification.
		this.notificationManager.cancel( ( int ) catalogID.getDatabaseID() );

        // Key of the catalog last opened; that catalog gets no download-complete notification.
        String lastRead = ReaderPreferenceUtilities.getPreferencesString(context, "catalog_read_key");

		if ( this.networksError ) {
			/*
            * Make a toast that the network failed.
            */
			this.handler.post( new Runnable() {

				@Override
				public void run()
				{
					final Toast networkError = Toast.makeText(DownloadCatalogTask.this.context, R.string.network_error, Toast.LENGTH_LONG);
					networkError.show();
				}
			});
		}

		// Lack of space takes precedence over a network error. A completion notification appears
		// only when there was no error, the catalog is not the last-read one, and result is not
		// -1.
		if (this.noSpace) {
			this.showToast(R.string.no_space_available);
		} else if (this.networksError) {
			this.showToast(R.string.network_error);
		} else if (!catalogID.getPayload().equals(lastRead) && result != -1) {
			final String downloadComplete = this.context.getString(R.string.downloaded_catalog_with_name, catalogID.getCustomer());
			final String app_name = this.context.getString(R.string.app_name);
			final PendingIntent contentIntent = SpreadActivity.createPendingIntent(context, catalogID, true);
			final Notification notification = Compatibility.get().createNotification(context, R.drawable.icon, app_name, downloadComplete, System.currentTimeMillis(), contentIntent);
			this.notificationManager.notify((int) catalogID.getDatabaseID(), notification);
		}

		// Runs for every outcome, so the service stops tracking this catalog once the task ends.
		this.service.removeTask( catalogID.getDatabaseID() );
		this.isRunning = false;
	}

	public int getProgress()
	{
		return this.progress;
	}

	public boolean isRunning()
	{
		return this.isRunning;
	}

	public boolean isReadyToShowPage()
	{
		return this.isReadyToShowPage;
	}

	private void showToast(final int text) {
		this.handler.post(new Runnable() {

			@Override
			public void run()
			{
				int message = text;
				final Toast networkError = Toast.makeText(DownloadCatalogTask.this.context, message, Toast.LENGTH_LONG);
				networkError.show();
			}
		});
	}


	/**
	 * Runs on the task thread. The lock file is created first, then page 1 is fetched on a
	 * separate thread while the catalog XML loads here. The method only returns once page 1
	 * exists, an error is flagged, or storage is online.
	 */
	private void prepareCatalogForShowing() {
		final long time = System.currentTimeMillis();
		this.createLockFile();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try
				{
					// Same failure rule as the main loop: a false result is an error only when
					// storage is not OnlineStorage.
					if ( !DownloadCatalogTask.this.downloadPageFiles( 1 ) && !( DownloadCatalogTask.this.storage instanceof OnlineStorage ) ) {
						DownloadCatalogTask.this.networksError = true;
					}
				}
				catch (final IOException e) {
					Log.e( DownloadCatalogTask.TAG, DownloadCatalogTask.this.context.getString(R.string.log_error_writing_data), e );

					DownloadCatalogTask.this.networksError = true;
					/* Signal that the catalog is ready to shown, the viewer will will look at networksError */
					DownloadCatalogTask.this.isReadyToShowPage = true;
				}
			}
		} ).start();

		// Load the catalog xml inside this task.
		new DownloadXml(this.context, catalogID.getCustomer(), catalogID.getCatalog(), catalogID.getLockFilename(), this.oldVersion).run();

		// If content is Partial then mark it as Full content.
		if(catalogID.getPartialContent() != AbstractCatalogData.PartialContent.Full) {
			DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper( context);
			// Marks the catalog's content as Full in the database whenever it was stored as
			// anything else.
			databaseHelper.updateCatalogPartialContent(catalogID, AbstractCatalogData.PartialContent.Full);
		}
		/*
         * Wait for the file to exists. Writing and closing the stream can take
         * time
         */
		final Resources resources = this.context.getResources();
		final int mediumDelayMillis = resources.getInteger( R.integer.delay_medium );
		final boolean isDebug = resources.getBoolean(R.bool.debug);

		// Polls until the page-1 files exist. The loop also ends when the helper thread flags an
		// error, and it does not wait at all for OnlineStorage.
		while (!this.networksError && !this.catalogID.checkPageExists(this.context, 1, this.thumbnail) && !(this.storage instanceof OnlineStorage))
			ThreadUtilities.sleep( this.context, DownloadCatalogTask.TAG, isDebug, mediumDelayMillis );


		// Tracked once per prepared catalog, together with the server's authentication reason.
		AnalyticsUtilities.getTracker().trackDownload( this.catalogID, this.authenticateReason );

		this.isReadyToShowPage = true;
		Log.d(DownloadCatalogTask.TAG, "Downloaded first page time " + (System.currentTimeMillis() - time));
	}

	/**
	 * Returns true only if every non-empty slot was written. It also returns true when all slots
	 * are empty, and false for OnlineStorage without fetching anything.
	 */
	private boolean downloadPageFiles(final int page) throws IOException {
		/*
         * Need to avoid trying to download if the storage is handled by
         * converter.
         */

		boolean downloaded = false;

		if (!(this.storage instanceof OnlineStorage)) {
			downloaded = true;
			for (int j = 0; j < this.remoteURLs.length; j++) {
				final String location = this.catalogID.getLocalFileLocation(this.context,
						Bitmaps.getBitmap( this.localURLs[j] ), page);

				if (StringHelper.isStringNonEmpty(this.remoteURLs[j])) {/*
             * Not all urls are necessarily set.
             */
					final String remote = String.format(
							this.remoteURLs[j], page );
					// Once a slot fails, the short-circuit skips opening any later remote stream
					// for this page. A writeFile result of -1 counts as failure.
					if (downloaded && this.storage.writeFile(URLHelper.getInputStream(remote), location) != -1) {
						downloaded = true;
					} else {
						downloaded = false;
					}
				}
			}
		}

		return downloaded;
	}

	private void setupNotification( final CatalogID catalogID )
	{
		// Ongoing keeps the notification from being swiped away during the download;
		// only-alert-once stops repeated sound or vibration on each progress update.
		this.notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
		this.notification.contentIntent = SpreadActivity.createPendingIntent( this.context, catalogID, true );
		this.notification.contentView = new RemoteViews( this.context.getPackageName(), R.layout.notification_download_progress );
		this.notification.contentView.setImageViewResource( R.id.status_icon, R.drawable.ic_menu_save );
		this.notification.contentView.setTextViewText( R.id.status_text, this.context.getString(R.string.downloading_prepare, this.getCatalogString( catalogID ) ) );
		// The progress bar's maximum is the catalog size in bytes, matching the byte-based
		// progress values.
		this.notification.contentView.setProgressBar( R.id.status_progress, catalogID.getBytes(), 0, false );
	}

	/*
     * Catalog name shown in the download notification.
     */
	private String getCatalogString( final CatalogID catalogID )
	{
		// Title made of the app name and the publish date, converted from YYYYMMDD using the
		// date-format and locale resources.
		return this.context.getString(R.string.app_name)
				+ " - "
				+ DateHelper.convertYYYYMMDD2Format( catalogID.getPublished(), this.context.getString(R.string.library_date), this.context.getString(R.string.custom_locale) );
	}

	private void updateNotification( final CatalogID catalogID, final int bytes )
	{
		final int bytesInMegaBytes = this.context.getResources().getInteger( R.integer.bytes_in_megabyte );
		// Converts bytes to megabytes with the bytes_in_megabyte resource for display alongside
		// the total in megaBytes.
		final float bytesAsMegaBytes = ( float ) bytes / bytesInMegaBytes;

		this.notification.contentIntent = SpreadActivity.createPendingIntent( this.context, catalogID, true );
		this.notification.contentView.setTextViewText( R.id.status_text, this.context.getString(R.string.downloading_catalog_progress, this.getCatalogString( catalogID ), bytesAsMegaBytes, this.megaBytes ) );
		this.notification.contentView.setProgressBar( R.id.status_progress, catalogID.getBytes(), bytes, false );
	}

	private void createLockFile() {
    /*
         * Creates an empty lock file for the catalog being prepared.
         */
		final String lockFilename = this.catalogID.getLockFilename();

		try
		{
			// Opening and closing the stream at once leaves an empty file in app-private storage;
			// failures are logged and not rethrown.
			final FileOutputStream fos = this.context.openFileOutput( lockFilename, Context.MODE_PRIVATE );

			fos.close();
		}
		catch( final FileNotFoundException e1 )
		{
			Log.e( DownloadCatalogTask.TAG, this.context.getString(R.string.log_debug_creating_lock_file, lockFilename) );
		}
		catch( final IOException e )
		{
			Log.w( DownloadCatalogTask.TAG, this.context.getString(R.string.log_warn_closing_stream) );
		}
	}
}
