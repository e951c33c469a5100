package com.velrotor.reader.model.network;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.CatalogContentParser;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.io.IOException;

/**
 * This class parses and inserts the XML into the database considering different priorities 
 *
 */
public class DownloadXml implements Runnable {
	/**
	 * Uid is null when no unique id has been stored; it is then formatted into the URL as the text
	 * "null".
	 */
	private static final String TAG = DownloadXml.class.toString();
	
	private final Context context;
	private final String customer;
	private final int catalog;
	private final String lockFileName;
	private final int oldVersion;
	
	public DownloadXml(
			Context context, 
			String customer, 
			int catalog, 
			String lockFileName, 
			int oldVersion
	){
		this.context = context;
		this.customer = customer;
		this.catalog = catalog;
		this.lockFileName = lockFileName;
		this.oldVersion = oldVersion;
	}
	
	/**
	 * This method downloads the XML, parses it and puts the results in the database.
	 * If no version of the catalog is saved yet, the catalog is inserted with bookmarks as partial content.
	 * If a newer version has been parsed, the old catalog data is deleted. Otherwise the existing
	 * catalog is updated with the parsed information.
	 * @return The parsed CatalogID or null if the content could not be downloaded.
	 */
	private CatalogID downloadXML() {
		CatalogID catalogID = null;
		
		// Only an IOException from downloading or parsing is caught here, and it turns the result
		// into null. Any other exception propagates to parseAndInsert.
		try {
			final String uid = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).getString("preference_unique_id", null);
			
			final String url = context.getString(R.string.url_content, customer,
					catalog, uid);
			
			if (context.getResources().getBoolean(R.bool.debug)) {
				Log.d(TAG, "Content url: " + url);
			}
			
			final CatalogContentParser parser = new CatalogContentParser(URLHelper.getInputStream(url), context);
			
			DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
			
			catalogID = parser.getCatalogID();

			
			// An oldVersion of -1 means no catalog is stored yet. Any other value is compared with
			// the version just parsed.
			if (oldVersion == -1) {
				// the partial content must be set to bookmarks because no version of the catalog exists in the database
				catalogID.setPartialContent(AbstractCatalogData.PartialContent.Bookmarks);
				long databaseID = databaseHelper.insertContainer(catalogID);
				catalogID.setCatalogID(databaseID);
			} else if (oldVersion < catalogID.getVersion()) {
				// the partial content must be deleted because we have parsed a newer version of the catalog (for new, deleted and/or updated pages)
				final CatalogID oldCatalog = databaseHelper.getCatalog(customer, catalog);
				// The old catalog and its data are deleted before the new catalog is inserted.
				databaseHelper.deleteCatalogIDAndData(oldCatalog);
				// If insertContainer returns -1, the id of the old entry is reused below.
				long databaseID = databaseHelper.insertContainer(catalogID);
				// a catalog with bookmarks is kept and its entry is used
				catalogID.setCatalogID(databaseID != -1 ? databaseID : oldCatalog.getDatabaseID());
			} else {
				// updating the partial content to the most recent version (no pages were changed and maybe some bookmarks were added)
				final CatalogID oldCatalog = databaseHelper.getCatalog(customer, catalog);
				catalogID.setCatalogID(oldCatalog.getDatabaseID());
				databaseHelper.updateCatalog(catalogID);
			}

			// This runs after every branch has given catalogID its database id.
			databaseHelper.insertParsedDataIntoDatabase(parser.getArticles(), parser.getSections(), parser.getCategories(), parser.getEnrichments(), parser.getHitZones()); 
			catalogID = parser.getCatalogID();
		} catch (IOException e) {
			Log.w(TAG, context.getString(R.string.log_error_downloading_content));
			catalogID = null;
		}
		
		return catalogID;
	}
	
	/**
	 * This will simply parse the XML into the database and delete the lockfile
	 */
	private void parseAndInsert(){
		try {
			downloadXML();
		} finally {
			// Runs in finally, so the lock file is removed however downloadXML ends, including on
			// an unchecked exception.
			final boolean result = context.deleteFile(lockFileName);
			Log.d(TAG, context.getString(R.string.log_debug_deleting_lock_file, result));
		}
	}
	
	@Override
	public void run() {
		parseAndInsert();
	}

}
