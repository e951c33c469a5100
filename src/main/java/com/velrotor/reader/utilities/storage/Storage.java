/*
 * Chooses a file storage backend (external, internal or online) from a shared preference, caches
 * it, and falls back to online storage when the chosen one cannot be written. Subclasses supply
 * getFilename and the space and readability checks, and every file helper here is built on those.
 * The main path is writeFileAndLoad with a URL: it checks doesFileExists, otherwise fetches the
 * URL and passes the stream to writeFile, then reopens the file through loadFile. The cached
 * instance and its location string are static and shared by all callers.
 */
package com.velrotor.reader.utilities.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//Possible storage can be on external / internal or the app could simply stream all the files (no local storage).
public abstract class Storage {
	private static final String TAG = Storage.class.toString();
	private static Storage storage = null;
	/**
	 * This is the location of the cached instance, compared with the preference on each getStorage
	 * call.
	 */
	private static String storageString = null;
	private static final String NOMEDIA_FILE = ".nomedia";
	private static final String TMP = "tmp";
	protected final Context context;
	
	protected Storage(final Context context) {
		// The context must be assigned before getFilename and getDirectory run below, because
		// subclass overrides read it while their own constructors have not finished.
		this.context = context;
		
		final File file = getFilename(NOMEDIA_FILE);
		final File directory = getDirectory(NOMEDIA_FILE);
		
		//Create the storage directory and a .nomedia file in it if they are missing.
		if(file != null) {
			try {
				// Writability is checked before the directory is used, so a subclass that returns
				// a null directory and refuses writes never has that directory dereferenced.
				if(!file.exists() && isStorageWritable()) {
					if(directory.exists() || directory.mkdirs()) {
						if(!file.createNewFile()) {
							Log.w(TAG, context.getString(R.string.log_warn_nomedia_file_not_written));
						}
					}
				}
			} catch (final IOException e) {
				// A failure is only logged, so construction still completes.
				Log.e(TAG, context.getString(R.string.log_error_writing_data_to_file, file));
			}
		}
	}
	
	//Get the storage that the user has set.
	public static Storage getStorage(final Context context) {
		final String storageLocation = getStorageLocation(context);
		
		// The instance is rebuilt when the preference changed or nothing is cached. After a
		// fallback, storageString is "ONLINE" and differs from the preference, so every later call
		// rebuilds and rechecks. For example, with EXTERNAL unmounted the result is online
		// storage, and once it is mounted the next call returns ExternalStorage.
		if(!storageLocation.equals(storageString) || storage == null) {
		    storage = getStorage(context, storageLocation);
			storageString = storageLocation;
			
			if(!storage.isStorageWritable()) {
				storageString = "ONLINE";
				storage = getStorage(context, "ONLINE");
			}
		} 
		return storage;
	}
	
	private static String getStorageLocation(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
		// Without a saved choice the location defaults to EXTERNAL.
		return preferences.getString("storage_location", "EXTERNAL");
	}
	
	public static Storage getStorage(final Context context, final String storageLocation) {
		if("EXTERNAL".equals(storageLocation)) {
			return new ExternalStorage(context);
		} else if("INTERNAL".equals(storageLocation)) {
			return new InternalStorage(context);
		} else if("ONLINE".equals(storageLocation)) {
			return new OnlineStorage(context);
		} else {
			// An unrecognised location yields null.
			return null;
		}
	}
	
	public InputStream loadFile(final String filename, final boolean logErrorsFlag) {
		if(isStorageReadable()) {
			try {
				// The caller receives the open stream and must close it.
				return new FileInputStream(getFilename(filename));
			} catch(final FileNotFoundException e) {
				if(logErrorsFlag) {
					Log.e(TAG, context.getString(R.string.log_error_file_not_found, filename));
				}
			}
		}
		
		//Don't throw an exception
		return null;
	}
	
	public InputStream writeFileAndLoad(final InputStream inputData, final String filename, final boolean warnIfDuplicate) {
		if(inputData != null) {
			try {
				this.writeFile(inputData, filename);
			} catch(final IOException e) {
				Log.e(TAG, context.getString(R.string.log_error_writing_data), e);
			}
		}
		// warnIfDuplicate doubles as the flag for logging a missing file. A failed write is only
		// logged, and the load still runs.
		return loadFile(filename, warnIfDuplicate);
	}
	
	//If the UrlResource is present in the cache, load the file, otherwise load it from the url, persist it and load it the file
	public InputStream writeFileAndLoad(final String target, final boolean warnIfDuplicate, final CatalogID catalogID, final Bitmaps bitmap, final int page)
	{
		final InputStream result;
		
		if (doesFileExists(target)) {
			// The cast picks the InputStream overload over the String overload. The null stream
			// skips writing, so the existing file is only loaded.
			result = writeFileAndLoad((InputStream)null, target, warnIfDuplicate);
		} else {
			// When the file is absent, the URL for this bitmap and page is taken from the catalog
			// and fetched through the URL overload.
			final String location = catalogID.getOnlineFileLocation(context, bitmap, page);
			result = writeFileAndLoad(location, target, warnIfDuplicate);
		}
		
		return result;
	}
	
	public InputStream writeFileAndLoad(final String urlString, final String target, final boolean warnIfDuplicate)
	{
		InputStream result = null;
		
		// A null URL or a null target returns null without any access.
		if (urlString != null && target != null)
		{
			try
			{
				// A non-empty file already stored is reused, and the network is not touched.
				if (doesFileExists(target)) {
					result = loadFile(target, warnIfDuplicate);
				} else {
					if(warnIfDuplicate) {
						Log.d(TAG, context.getString(R.string.log_debug_write_and_load_file, urlString));
					}
					final InputStream inputStream = URLHelper.getInputStream(urlString);
					// The fetched stream is written to the target and then reopened from storage.
					result = writeFileAndLoad(inputStream, target, warnIfDuplicate);
				}
			} catch (final IOException e) {
				// A fetch failure leaves the result null.
				Log.w(TAG, context.getString(R.string.log_error_writing_data));
			}
		}
		
		return result;
	}
	
	public long writeFile(final InputStream inputData, final String filename) throws IOException {
		// Returns the value of StreamHandling.writeData after a new write. It returns 0 when a
		// non-empty file already exists, and -1 when the storage is not writable or createNewFile
		// returns false.
		if(isStorageWritable()) {
			File file = null;
			try {
				file = getFilename(filename);
				final File directory = getDirectory(filename);
				
				if(directory.exists() || directory.mkdirs()) {
					//An empty file left behind is removed; an existing non-empty file is kept as it is.
					deleteEmptyFile(file);
		
					if(file.exists()) {
						return 0;
					}
					if(file.createNewFile()) {
			    		final OutputStream outputData 	= new FileOutputStream(file);
			    		return StreamHandling.writeData(context, outputData, inputData);
					}
				} else {
					final String errorMessage = context.getString(R.string.log_error_creating_directory, directory.getAbsolutePath());
					Log.e(TAG, errorMessage);
					// This exception is caught by the handler below, which logs again and rethrows
					// it.
					throw new FileNotFoundException(errorMessage);
				}
	    	} catch (final IOException e) {
	    		if(file != null) {
	    			// A partly written file is removed before the exception propagates.
	    			file.delete();
	    		}
	    		Log.e(TAG, context.getString(R.string.log_error_writing_data_to_file, file));
	    		throw e;
	    	}
		}
    	return -1;
	}
	
	/**
     * Get the directory of the file.
     * 
     * @param filename The filename.
     */
    protected File getDirectory(final String filename) {
    	final File nomediaPath = this.getFilename(filename);
    	// The parent of the resolved file. For example, "a/b.jpg" resolves to the storage's "a"
    	// directory.
    	return nomediaPath.getParentFile();
    }
	
    /**
     * 
     * @param filename
     * @return Returns true if the storage is readable and the file exists and is not empty, otherwise false.
     */
	public boolean doesFileExists(final String filename) {
		// A missing file has length 0, so both missing and empty files give false.
		return (isStorageReadable() ? getFilename(filename).length() != 0 : false);
	}
	
	public int numberOfFilesInDirectory(final String path) {
		if(isStorageReadable()) {
			int result = 0;
			final File directory = this.getFilename(path);
			// listFiles is null when the path is not a directory, and then the count stays 0. Only
			// regular files directly inside are counted, not files in subdirectories.
			if(directory.listFiles() != null) {
				if(directory.listFiles().length > 0) {
					for(final File f : directory.listFiles()) {
						if(f.isFile()) {
							result++;
						}
					}
				}
			}
			return result;
		} else {
			//Storage not readable
			return -1;
		}
	}
	
	public boolean deleteDirectory(final File path) {
		return deleteDirectory(path, null);
	}
	
	public boolean deleteDirectory(final File path, final String extension) {
		final boolean result;
		
		if(isStorageWritable()) {
			boolean delete = true; //Never return a successful deletion if a file isn't deleted.
			if(path.exists()) {
				final File[] files = path.listFiles();
				
				for(final File file : files) {
					if(file.isDirectory()) {
						// The recursive call is evaluated first, so subdirectories are still
						// processed after a failure. For plain files, once delete is false, the
						// short-circuit stops any further file deletion.
						delete = deleteDirectory(file, extension) && delete;
					} else {
						if(extension == null || file.getName().endsWith(extension)) {
							delete = delete && file.delete();
						}
					}
				}
			}
			// With an extension, directories are kept and the result covers only file deletions.
			// Without one, the now-empty path itself is deleted last, so a path that does not
			// exist returns false.
			result = (extension != null ? delete : path.delete() && delete);
		} else {
			result = false;
		}

		return result;
	}
	
	public boolean deleteDirectory(final String path) {
		// The path must end with a separator. "issue1/" becomes "issue1/tmp", whose parent is the
		// issue1 directory. "issue1" becomes "issue1tmp", whose parent is the storage directory.
		return deleteDirectory(getDirectory(path+TMP));
	}
	
	private boolean deleteEmptyFile(final File file) {
		// Only a file of zero length is deleted, and a missing file has length 0.
		return file != null && file.length() == 0 && file.delete();
	}
	
	public boolean deleteFile(final String filename) {
		final File file = getFilename(filename);
		// A file that does not exist counts as deleted.
		return !file.exists() || file.delete();
	}
	
	/**
     * Get the file for the given filename in this storage.
     * 
     * @param filename The filename.
     */
	public abstract File getFilename(String filename);
	
	public abstract long freeBytes();
	
	public abstract long totalBytes();
	
	protected abstract boolean isStorageReadable();
	
	public abstract boolean isStorageWritable();
	
	public boolean spaceFor(final long dataStreamSize) {
		final long availableSpace = this.freeBytes();
		// The comparison is strict: 100 free bytes for a 100-byte stream gives false.
		return availableSpace > dataStreamSize;
	}
}
