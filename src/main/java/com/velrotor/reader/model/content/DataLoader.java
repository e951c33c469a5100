/*
 * Static helpers, never instantiated, that decide whether a file or directory is present on the
 * device for a given placement.
 */
package com.velrotor.reader.model.content;

import android.os.Environment;

import java.io.File;

public final class DataLoader {

	public enum PreferredPlacement {
		EXTERNAL("external"),
		INTERNAL("internal"),
		ONLINE("online");

		private final String preferredLocation;

		PreferredPlacement(String preferredPlacement) {
			this.preferredLocation = preferredPlacement;
		}

		/**
		 * Maps a stored placement string back to its constant, e.g. "internal" gives INTERNAL; any
		 * other text, including null, gives null.
		 */
		public PreferredPlacement getPreferredPlacement(String placement) {
			if(EXTERNAL.preferredLocation.equals(placement)) return EXTERNAL;
			else if(INTERNAL.preferredLocation.equals(placement)) return INTERNAL;
			else if(ONLINE.preferredLocation.equals(placement)) return ONLINE;
			return null;
		}

	}

	private DataLoader() {
	}

	public static boolean isLocal(CatalogID catalog, PreferredPlacement preferredPlacement) {
		return false;
	}
	
	public static boolean isLocal(File file, PreferredPlacement preferredPlacement) {
        // Requires external storage to be mounted read-only or read-write and the file to exist,
        // whatever placement is passed in.
        return isExternalStorageReadable() && file.exists();
	}
	
	public static boolean isLocal(String directory, PreferredPlacement preferredPlacement) {
		File root;
		// The directory is resolved under the external storage root or the data directory; ONLINE
		// has no local root, so it always returns false.
		switch(preferredPlacement) {
		case EXTERNAL:
			root = Environment.getExternalStorageDirectory();
			break;
		case INTERNAL:
			root = Environment.getDataDirectory();
			break;
		default:
			return false;
		}
		return isLocal(new File(root, directory), preferredPlacement);
	}
	
	/* Checks if external storage is available for read */
	private static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ||
				Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
}
