package com.velrotor.reader.model.network;

import android.content.Intent;
import android.util.Log;

import com.velrotor.reader.LibraryActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.util.List;

/*
* Runnable that fetches the provisionals from the network and returns them
* to the activity through AvailableDataCallBack.
*/
public class AvailableDataDownloader implements Runnable
{
	private final static String TAG = AvailableDataDownloader.class.toString();

	private final String customer;
	private final String folderID;
	private final String date;
	private final Bias bias;
	private final AbstractServerActivity activity;

	/**
	 * Throws IllegalArgumentException here if the activity does not implement
	 * AvailableDataCallBack, so the cast in run cannot fail later.
	 */
	public AvailableDataDownloader( final AbstractServerActivity activity, final String customer, final String folderID, final String date, final Bias bias )
	{
		super();

		this.activity = activity;
		this.customer = customer;
		this.folderID = folderID;
		this.date = date;
		this.bias = bias;

		checkActivity();
	}

	/**
	 * getProvisionals makes a network call, so this runs off the UI thread. Both callbacks run on
	 * that same thread, rearrangeProvisionals before provisionalsReady, and both receive the same
	 * list object.
	 */
	@Override
	public void run()
	{
		try
		{

			/*
                                    * Time consuming method that will make a network
                                    * call. The method must return a list of
                                    * provisionals based on the response from the
                                    * server.
                                    */
			final List<Provisional> provisionals = Provisional.getProvisionals( this.activity.getApplicationContext(), this.customer, this.folderID, this.date, this.bias );

			Log.d( AvailableDataDownloader.TAG, activity.getString(R.string.log_debug_downloaded_size, provisionals.size() ) );

			/*
                                    * Call back to the activity to let them either
                                    * rearrange the list of provisionals or be
                                    * notified to take further actions after the
                                    * provisional is fetched.
                                    */
			final AvailableDataDownloader.AvailableDataCallBack callback = (AvailableDataDownloader.AvailableDataCallBack) this.activity;
			callback.rearrangeProvisionals( provisionals );

			callback.provisionalsReady( provisionals, this.date );

		}
		catch( final IOException e )
		{
			// Only IOException leads to the library screen; other exceptions leave run uncaught.
			this.startOfflineActivity();
		}
	}

	private void startOfflineActivity()
	{
		final String warning = StringHelper.getKioskSourceLog(activity);
		Log.w( AvailableDataDownloader.TAG, activity.getString(R.string.log_error_opening_url, warning ) );

		/*
                                    * Createing a runnable where we make change to the ui and that must be done on
                                    * the UI thread.
                                    */
		this.activity.getHandler().post( new Runnable()
		{

			@Override
			public void run()
			{
				// The library is started with FLAG_ACTIVITY_CLEAR_TOP before the spinner is
				// stopped and this activity finishes.
				LibraryActivity.startLibraryActivity( AvailableDataDownloader.this.activity, true, Intent.FLAG_ACTIVITY_CLEAR_TOP );

				AvailableDataDownloader.this.activity.setSpinnerState( false );

				AvailableDataDownloader.this.activity.finish();

			}
		} );
	}

	private void checkActivity()
	{
		if( this.activity instanceof AvailableDataCallBack == false ) throw new IllegalArgumentException( "Activity is not implementing " + AvailableDataCallBack.class.toString() );
	}

	/*
     * Inner interface that must be implemented by the caller to this class. Receives the fetched Provisionals 
     * and the requested date.
     */
	public interface AvailableDataCallBack
	{
		/**
		 * Called first; it may reorder the list in place before provisionalsReady receives it.
		 */
		public void rearrangeProvisionals( final List<Provisional> provisionals );

		/**
		 * latestDate is the date this downloader was constructed with.
		 */
		public void provisionalsReady( final List<Provisional> provisionalsAndFolders, final String latestDate );
	}
}
