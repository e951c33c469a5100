/*
 * Places the reader's files on external storage, under the application storage path followed by
 * the url_package directory. Reading is allowed when the medium is mounted read-only or
 * read-write, while writing needs a read-write mount. Free and total space come from StatFs
 * through Compatibility. The constructor is protected, so instances come from Storage.getStorage
 * in the same package.
 */
package com.velrotor.reader.utilities.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Compatibility;

import java.io.File;

public final class ExternalStorage extends Storage {
    private static final String TAG = ExternalStorage.class.toString(); 
    protected ExternalStorage(final Context context) {
		super(context);
	}
	
    /**
     * Get the filename to store the data in.
     * filename = The application storage path, the package directory and the filename.
     * 
     * @param filename The name of the file inside the app's external storage.
     */
    @Override
    public File getFilename(final String filename) {
    	final File applicationStoragePath = Compatibility.get().getApplicationStoragePath(context);
    	
    	// A null name gives the package directory itself. File drops the trailing separator, so
    	// getDirectory(null) resolves to the application storage path.
    	if(filename == null) {
    	    return new File(applicationStoragePath, context.getString(R.string.url_package) + File.separator);
    	} else {
    	    return new File(applicationStoragePath, context.getString(R.string.url_package) + File.separator + filename);
    	}
        
    }
	
	@Override
	public boolean isStorageWritable() {
		final String state = Environment.getExternalStorageState();
	    // A read-only mount counts as not writable, which makes Storage.getStorage fall back to
	    // online storage.
	    return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	@Override
	protected boolean isStorageReadable() {
		final String state = Environment.getExternalStorageState();
	    return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

    @Override
    public long freeBytes() {    	
    	if(isStorageReadable()) {
			// StatFs measures the application storage path, the parent of the package directory.
			final File directory = getDirectory(null);
			
			if(directory != null) {
				final StatFs stat = new StatFs(directory.getAbsolutePath());
		        return Compatibility.get().getFreeBytes(stat);
			}
    	}
    	
    	// Returning 0 when unreadable makes spaceFor false for any non-negative size.
    	return 0;
    }

    @Override
    public long totalBytes() {
        if(isStorageReadable()) {
			final File directory = getDirectory(null);
			if(directory != null) {
		    	final StatFs stat = new StatFs(directory.getAbsolutePath());
		        return Compatibility.get().getTotalBytes(stat);
			}
    	}
    	
    	return 0;
    }
}
