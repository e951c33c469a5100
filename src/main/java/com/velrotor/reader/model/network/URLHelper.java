package com.velrotor.reader.model.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public final class URLHelper {
	private static final String TAG = URLHelper.class.toString();
	
	private URLHelper() {
		
	}
	
	
	/**
	 * Creates a new InputStream from a specified URL.
	 * @param urlLocation The url from where to create an InputStream.
	 * @return The InputStream that can be used to read the data from the URL location
	 * @throws IOException An error occurred when opening the stream. An UnknownHostException indicates that no network is available.
	 */
	public static InputStream getInputStream(String urlLocation) throws IOException {
		InputStream inputStream;
		try {
			URL url = new URL(urlLocation);
			// The caller owns the stream and must close it. No connection timeouts are set here.
			inputStream = url.openStream();
		} catch (MalformedURLException e) {
			Log.e(TAG, "Error in creating malformed URL '"+urlLocation+"'", e);
			throw e;
		} catch (UnknownHostException e) {
			Log.w(TAG, "Unknown host, no network available");
			throw e;
		}

		return inputStream;
	}
}
