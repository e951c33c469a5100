/*
 * Downloads one catalog page file in the background and tells the caller when it is done.
 * onHandleIntent reads a CatalogID, a bitmap type and a page number from the intent, builds the
 * page's online and local locations, and has Storage write the file. It then closes the returned
 * stream and sends message code 1 through the Messenger stored in the extras. If the page or the
 * catalog is missing, it neither downloads nor replies.
 */
package com.velrotor.reader.model.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;

public class Downloader extends IntentService {
	private static final String TAG = Downloader.class.toString();
	public static final String PAGE_KEY = "page_key";
	public static final String CATALOG_ID_KEY = "catalog_id_key";
	public static final String BITMAPS_KEY = "bitmaps_key";
	public static final String HANDLER_KEY = "handler_key";


	public Downloader() {
		super("Downloader service");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		final CatalogID catalogID = (CatalogID) intent.getSerializableExtra(CATALOG_ID_KEY);
		final Bitmaps bitmaps = (Bitmaps) intent.getSerializableExtra(BITMAPS_KEY);
		final int page = intent.getIntExtra(PAGE_KEY, -1);
		// PAGE_KEY defaults to -1, so an intent without a page counts as missing.
		if (page != -1 && catalogID != null ) {
			Storage storage = Storage.getStorage(getApplicationContext());

			String urlOfInfoFile = catalogID.getOnlineFileLocation(getApplicationContext(), bitmaps, page);
			String fileNameOfInfoFile = catalogID.getLocalFileLocation(getApplicationContext(), bitmaps, page);

			// The returned stream is not read here. Only the write matters, and the stream is
			// closed right after.
			InputStream reader = storage.writeFileAndLoad(
					urlOfInfoFile, 
					fileNameOfInfoFile,
					false
			);
			
			if(reader != null) {
				try {
					// close might throw an IOException which often is recoverable
					reader.close();
				} catch (IOException e) {
					Log.d(TAG, getApplicationContext().getString(R.string.log_error_closing_reader));
				}
			}
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				Messenger messenger = (Messenger) extras.get(HANDLER_KEY);
				Message msg = Message.obtain();
				// The value 1 is the code that ScrollHandler handles as MESSAGE_UPDATE_PAGES, so a
				// ScrollHandler behind this Messenger calls postUpdate.
				msg.what = 1;
				try {
					messenger.send(msg);
					Log.d(TAG, "Sending message");
				} catch (RemoteException e) {
					Log.w(getClass().getName(), "Exception sending message", e);
				}
			}
		}
	}
}
