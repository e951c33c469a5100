/*
 * Keeps the reader's files in the app's private files directory. It always reports that it is
 * readable and writable, so Storage.getStorage never falls back from it, and space figures come
 * from StatFs through Compatibility.
 */
package com.velrotor.reader.utilities.storage;

import android.content.Context;
import android.os.StatFs;

import com.velrotor.reader.utilities.Compatibility;

import java.io.File;

public class InternalStorage extends Storage {
	private static final String TAG = InternalStorage.class.toString();
	
	public InternalStorage(final Context context) {
		super(context);
	}

	@Override
	public File getFilename(final String filename) {
	    File file = null;
	    if(filename == null) {
	        // A null name gives the files directory itself, so getDirectory(null), which freeBytes
	        // and totalBytes measure, is the parent of that directory.
	        file = new File(context.getFilesDir().getAbsolutePath());
	    } else {
	        file = new File(context.getFilesDir(), filename);
	    }
		return file;
	}
	
	@Override
	public boolean isStorageWritable() {
		return true;
	}
	
	@Override
	protected boolean isStorageReadable() {
		return true;
	}
	
	@Override
	public long freeBytes() {
		// No readability check is made, since this storage always reports itself readable.
		final StatFs stat = new StatFs(getDirectory(null).getAbsolutePath());
		return Compatibility.get().getFreeBytes(stat);
	}

	@Override
	public long totalBytes() {
		final StatFs stat = new StatFs(getDirectory(null).getAbsolutePath());
		return Compatibility.get().getTotalBytes(stat);
	}
}
