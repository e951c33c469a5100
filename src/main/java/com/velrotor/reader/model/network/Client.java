/*
 * Wraps a binding to DownloaderService and exposes download queries through
 * CatalogDownloaderClient. The constructor binds at once using the application context. The
 * ServiceConnection callback later stores the service reference, and isConnected needs both a
 * successful bind call and that callback. Each query returns a fallback value (0, false or -1)
 * while not connected. The static factories either return immediately or poll until connected, one
 * of them with a timeout that yields null.
 */
package com.velrotor.reader.model.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.utilities.ThreadUtilities;

/**
 * This class abstraction the interesting about how to connect to a downloaderservice.
 * 
 */
final public class Client implements CatalogDownloaderClient {
	private static final String TAG = Client.class.toString();

	/**
	 * Set only by onServiceConnected and cleared by onServiceDisconnected, so it may stay null for
	 * a while after binding.
	 */
	private DownloaderService mBoundService = null;
	/**
	 * Holds the return value of bindService, which reports whether binding was started rather than
	 * whether the service is connected yet.
	 */
	private boolean mIsBound = false;
	private final Context context;

	private Client( final Context context ) {
		// The binding is tied to the application context, not to whatever context the caller
		// passed in.
		this.context = context.getApplicationContext();
		this.doBindService();
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( final ComponentName className, final IBinder service ) {
			// Works only when the service's binder is a LocalBinder, which holds when the service
			// runs in this process.
			Client.this.mBoundService = (DownloaderService) ((LocalBinder) service).getService();

			Log.d( TAG, context.getString(R.string.log_connected_to_service) );
		}

		@Override
		public void onServiceDisconnected( final ComponentName className ) {
			Client.this.mBoundService = null;

			Log.d( TAG, context.getString(R.string.log_disconnected_to_service) );
		}
	};


	@Override
	public int getRunningTasks() {
		// Reports zero running tasks while not connected.
		return this.isConnected() ? this.mBoundService.getRunningTask() : 0;
	}


	@Override
	public boolean cancelDownloadCatalogIDTask( final CatalogID catalogID ) {
		// Short-circuits to false when not connected, so catalogID is only dereferenced for a
		// connected service.
		return this.isConnected() && this.mBoundService.cancelDownloadCatalogTask( catalogID.getDatabaseID() );
	}


	@Override
	public boolean isDownloaderTaskRunning( final CatalogID catalogID ) {
		return this.isConnected() && this.mBoundService.isDownloaderTaskRunning( catalogID.getDatabaseID() );
	}


	@Override
	public boolean isCatalogReadyToDownload( final CatalogID catalogID ) {
		return this.isConnected() && this.mBoundService.isCatalogReadyToDownload( catalogID.getDatabaseID() );
	}


	@Override
	public int getDownloaderTaskProgress( final CatalogID catalogID ) {
		Log.d( TAG, context.getString(R.string.log_debug_get_downloader_task_progress, catalogID ) );

		// Returns -1 while not connected, which is outside the normal 0-to-size progress range.
		return this.isConnected() ? this.mBoundService.getDownloaderCatalogProgress( catalogID ) : -1;
	}


	@Override
	public boolean isConnected() {
		// Both conditions are needed: bindService may succeed long before onServiceConnected
		// delivers the service.
		return this.mIsBound && this.mBoundService != null;
	}


	@Override
	public void doBindService() {
		/*
         * Establish a connection with the service. We use an explicit class
         * name because we want a specific service implementation that we know
         * will be running in our own process (and thus won't be supporting
         * component replacement by other applications).
         */
		final Intent downloadIntent = new Intent( this.context, DownloaderService.class );

		// BIND_AUTO_CREATE starts the service if it is not already running.
		this.mIsBound = this.context.bindService( downloadIntent, this.mConnection, Context.BIND_AUTO_CREATE );
	}


	@Override
	public void doUnbindService() {
		// Detach our existing connection.
		try
		{
			// unbindService throws IllegalArgumentException when this connection is not bound, for
			// example on a second call; that case is only logged.
			this.context.unbindService( this.mConnection );
		}
		catch( final IllegalArgumentException e )
		{
			Log.w( Client.TAG, context.getString(R.string.log_warn_service_already_unbound) );
		}
		// mBoundService is left as is, but isConnected still turns false because mIsBound is
		// cleared.
		this.mIsBound = false;
	}


	public static Client getClientToConnect( final Context context ) {
		return new Client( context );
	}


	public static Client connectToClient( final Context context ) {
		final int sleepTime = context.getResources().getInteger( R.integer.thread_sleep_normal );

		final Client client = new Client( context );

		// Polls with no limit. It must not run on the main thread, because Android delivers
		// onServiceConnected there and the loop would never see the connection.
		while( !client.isConnected() )
			ThreadUtilities.sleep( context, TAG, sleepTime );

		return client;
	}


	public static Client connectToClient( final Context context, final int longestTimeToWait ) {
		final int sleepTime = context.getResources().getInteger( R.integer.thread_sleep_normal );
		int sleepDone = 0;

		final Client client = new Client( context );

		// Example: with a 100 ms sleep and longestTimeToWait 350, the fourth sleep brings
		// sleepDone to 400 and null is returned. The new Client stays bound in that case.
		while( !client.isConnected() )
			try
			{
				Thread.sleep( sleepTime );
				sleepDone += sleepTime;

				if( sleepDone >= longestTimeToWait ) return null;

			}
			catch( final InterruptedException e )
			{
				// An interrupted sleep adds nothing to sleepDone, so interruptions extend the
				// total wait.
				Log.w( Client.TAG, context.getString(R.string.log_thread_interrupted) );
			}

		return client;
	}
}
