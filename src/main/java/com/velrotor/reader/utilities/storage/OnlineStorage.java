/*
 * Acts as a storage that writes nothing. Loads return null, existence checks return false, and
 * writeFileAndLoad hands the given stream back unchanged. So when Storage's URL overload of
 * writeFileAndLoad runs here, it always fetches the URL and returns the network stream directly.
 * Deletes report success and space is reported as 0.
 */
package com.velrotor.reader.utilities.storage;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

public class OnlineStorage extends Storage {
    @SuppressWarnings("unused")
    private static final String TAG = OnlineStorage.class.toString();
    /**
     * Used only to build paths. Because getDirectory returns null and writing is refused, the base
     * constructor never creates a .nomedia file here.
     */
    private static final String DIR_TMP_PATH = "/tmp/";

    public OnlineStorage(final Context context) {
        super(context);
    }

    @Override
    public InputStream loadFile(final String filename, final boolean logErrorsFlag) {
        return null;
    }

    @Override
    public InputStream writeFileAndLoad(final InputStream inputData, final String filename, final boolean warnIfDuplicate) {
         // The stream passes through untouched, so callers read straight from the source.
         return inputData;
    }

    @Override
    public File getFilename(final String filename) {
        return new File(DIR_TMP_PATH, filename);
    }

    @Override
    public boolean isStorageWritable() {
        // Because this returns false, the base constructor stops before it touches the null
        // directory.
        return false;
    }

    @Override
    protected boolean isStorageReadable() {
        return true;
    }

    /**
     * No writing is done for online storage
     */
    @Override
    public long writeFile(final InputStream inputData, final String filename) {
        return 0;
    }

    @Override
    protected File getDirectory(final String filename) {
        return null;
    }

    @Override
    public boolean doesFileExists(final String filename) {
        return false;
    }

    @Override
    public int numberOfFilesInDirectory(final String path) {
        return 0;
    }

    @Override
    public boolean deleteDirectory(final String path) {
        // Reports success although nothing is removed.
        return true;
    }

    @Override
    public boolean deleteDirectory(final File path) {
        return true;
    }
    
    @Override
    public boolean deleteFile(final String filename) {
        return true;
    }

    @Override
    public long freeBytes() {
    	// With 0 free bytes, spaceFor is false for any non-negative size.
    	return 0;
    }

    @Override
    public long totalBytes() {
        return 0;
    }
}
