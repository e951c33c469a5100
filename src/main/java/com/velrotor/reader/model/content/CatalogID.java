/*
 * Represents a catalog as a row in the catalogs table. It adds a database id, title, star flag,
 * partial-content state and a reading bookmark to the catalog data held by its superclass. The
 * bookmark is one string of three '$'-joined fields, which is read and rewritten one field at a
 * time through the Bookmark enum indices. The class also builds local file paths and remote URLs
 * for page images; for the URLs it authenticates once and caches the parser. Static helpers delete
 * a catalog from downloads, the database and disk, or check whether a stored catalog is partial.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.CatalogDownloaderClient;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Pattern;

public class CatalogID extends AbstractCatalogData implements Serializable, Comparable {

	public static final String CATALOG_UPDATE_STAR_STATEMENT = "UPDATE catalogs SET star = %d WHERE catalogID = %d";
	public static final String CATALOG_UPDATE_BOOKMARK_STATEMENT = "UPDATE catalogs SET bookmark = '%s' WHERE catalogID = %d";

	public static final String CATALOG_UPDATE_PARTIAL_CONTENT = "UPDATE catalogs SET partialcontent = '%s' WHERE catalogID = %d";


	/**
	 * Names of columns and create/update statement for the catalogs table
	 */
	public static final String CATALOG_UPDATE_STATEMENT = "UPDATE catalogs SET version = '%s', title = '%s', width = %d, height = %d WHERE catalogID = %d";
	
	/**
	 * catalogID is the autoincrement key that the update templates and child tables refer to. The
	 * pair (catalog, customer) is unique, so each customer catalog has exactly one row.
	 */
	public static final String CATALOG_CREATE_TABLE_SQL = "" +
			"CREATE TABLE IF NOT EXISTS catalogs (" +
			"catalogID INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"bytes INT, " +
			"catalog INT, " +
			"customer VARCHAR(20), " +
			"height INT, " +
			"pages INT, " +
			"published DATE, " +
			"title VARCHAR(40), " +
			"version INT, " +
			"width INT, " +
			"folderID VARCHAR(40), " +
			"star INT default 0, " +
			"bookmark VARCHAR(60), " + //Stored as page$article$scrollTo
			"type VARCHAR(15), " +
			"partialcontent VARCHAR(16) DEFAULT '" + PartialContent.Full.name() + "', " +
			"CONSTRAINT cc UNIQUE (catalog, customer)" +
			");";

	public static final String BOOKMARK = "bookmark";
	public static final String CATALOG_ID = "catalogID";
	public static final String STAR = "star";
	private static final String TAG = CatalogID.class.toString();
	private static final String DIVIDER = "$";
	/**
	 * '$' is a regex metacharacter, so it is escaped for splitting, while the plain DIVIDER is
	 * used when joining fields.
	 */
	private static final Pattern DIVIDER_PATTERN = Pattern.compile("\\"+DIVIDER);
	/**
	 * Two dividers give three empty fields, which is the bookmark's shape before any position has
	 * been stored.
	 */
	private static final String EMPTY_BOOKMARK = DIVIDER + DIVIDER;

    /**
     * Each constant's index is its position among the '$'-separated bookmark fields: page first,
     * article second, scroll offset third.
     */
    public enum Bookmark {
        Page(0),
        Article (1),
        ScrollTo(2);

        private final int index;

        Bookmark(int index){
            this.index = index;
        }

        public int getIndex(){
            return index;
        }
    }

	private PartialContent partialContent = PartialContent.Full;
	private long catalogID = -1;
	private static final long serialVersionUID = 2081107821570649724L;
	private String title = "";
	private String bookmark = "";
	private boolean star;

	public CatalogID(long catalogID, String customer, String published, int catalog, int pages, int version, int bytes,
			int height, int width, String title, String folderId, boolean archive, boolean star, String bookmark, String partialContent) {
		super(customer, published, catalog, pages, version, width, height, bytes, folderId, archive);
		this.catalogID = catalogID;
		this.title = title;
		this.star = star;
		this.bookmark = bookmark;

		// A null name falls back to Full; a non-null name must match a PartialContent constant, or
		// valueOf throws.
		if(partialContent != null)
			this.partialContent = PartialContent.valueOf(partialContent);
		else
			this.partialContent = PartialContent.Full;
	}

	public void setCatalogID(long catalogID) {
		this.catalogID = catalogID;
	}

	public void setStar(boolean star) {
		this.star = star;
	}

	/**
	 * Orders catalogs by a plain string comparison of their published values.
	 */
	public int compareTo(Object another) {
		return this.published.compareTo(((CatalogID)another).getPublished());
	}

	public void setBookmark(int page, int articleIndex, int scrollToY){
		bookmark=page+DIVIDER+articleIndex+DIVIDER+scrollToY;
	}
	
	/**
	 * Rewrites one field and keeps the others. Splitting with limit -1 keeps trailing empty
	 * fields: "3$1$" splits into three parts, and setting ScrollTo to 40 gives "3$1$40". If the
	 * string has fewer fields than the index, nothing is replaced.
	 */
	public void setBookmark(int value, Bookmark whichvalue){
		// Called for its side effect: it turns a null or empty bookmark into "$$" before the
		// split.
		getBookmark();
		String params[]=DIVIDER_PATTERN.split(bookmark, -1);
		StringBuilder sb=new StringBuilder();
	    for(int i=0;i<params.length;i++){
			if(whichvalue.getIndex()==i){
				sb.append(value);
			}else{
				sb.append(params[i]);
			}
			if(i!=params.length-1) sb.append(DIVIDER);
		}
	    bookmark=sb.toString();
	}

	public long getDatabaseID() {
		return catalogID;
	}

	/**
	 * A stored dimension of zero or less counts as unknown, and the thumbnail default from
	 * resources is returned instead; getWidth follows the same rule.
	 */
	public int getHeight(Context context) {
		if(height > 0){
			return height;			
		}

		int defaultHeight = context.getResources().getInteger(R.integer.default_catalog_thumb_height);
		return defaultHeight;
	}

	public boolean getStar() {
		return star;
	}

	public int getWidth(Context context) {
		if(width > 0){
			return width;			
		}

		int defaultWidth = context.getResources().getInteger(R.integer.default_catalog_thumb_width);
		return defaultWidth;
	}

	public String getTitle(){
		return title;
	}

	public String getBookmark(){
		if(bookmark == null || bookmark.length()<=0)
			bookmark = EMPTY_BOOKMARK;
		return bookmark;
	}

	/**
	 * An empty field yields 1, so a fresh bookmark reads as page 1. A non-numeric field makes
	 * Integer.valueOf throw NumberFormatException. -1 is returned only when the string has too few
	 * fields.
	 */
	public int getBookmark(Bookmark whichvalue) {
		getBookmark();
		String params[] = DIVIDER_PATTERN.split(bookmark, -1);
		int value=-1;
		for (int i = 0; i < params.length; i++) {
			if (whichvalue.getIndex() == i) {
				value = params[i].length() == 0 ? 1 : Integer.valueOf(params[i]);
				break;
			}
		}
		return value;
	}

	public boolean isArchive() {
		return archive;
	}

	public PartialContent getPartialContent(){
		return partialContent;
	}

	public void setPartialContent(PartialContent partialContent){
		this.partialContent = partialContent;
	}

	/**
	 * Returns the local absolute filename for a filename on this catalog on the local device
	 */
	public String getLocalFileLocation(Context context, Bitmaps filenameSpec, int page) {
		String myPath = this.getDirectorForCatalog(context);
		String filename = context.getString(filenameSpec.getValue(), page);
		return myPath+filename;
	}

	public String getOnlineFileLocation(Context context, Bitmaps filenameSpec, int page) {
		String filename = null;
		try {
			// Authentication runs only while no parser is cached. The screen type comes from the
			// spec of that first call (small for THUMBNAIL_PAGE, large otherwise), and the cached
			// parser then serves every later spec.
			if(authenticateParser == null) {
				String screenType = Screen.ScreenTypes.LARGE_SCREEN.getName();
				if(filenameSpec == Bitmaps.THUMBNAIL_PAGE) {
					screenType = Screen.ScreenTypes.SMALL_SCREEN.getName();
				}
				authenticateParser = Authenticate.authenticate(context, this.customer, this.catalog, screenType);
			}

			switch (filenameSpec) {
                case ARCHIVE_LARGE:
				    filename = authenticateParser.getArchiveURL(page);
				    break;
				case BACKGROUND:
					filename = authenticateParser.getBackdropURL(page);
					break;
				case THUMBNAIL_PAGE:
					// Fall through deliberately...
				case LARGE_THUMBNAIL_PAGE:
					filename = authenticateParser.getTeaserURL(page);
					break;
				case VECTOR_FORMAT:
					filename = authenticateParser.getVectorURL(page);
					break;
				// Thrown so the catch below handles it: an unhandled spec is logged and returns
				// null, just as a failed authentication does.
				default:
					throw new IOException("Bitmaps value is not known");
			}
		} catch (IOException e) {
			Log.e(TAG, context.getString(R.string.log_error_reading_data), e);
		}

		return filename;
	}

	public String getLockFilename() {
		return "kiosk_" + this.getCustomer() + "_" + this.getCatalog() + ".lck";
	}


	/**
	 * @return The ContentValues that can be used to insert/update the database with
	 */
	public ContentValues getInsertValues() {
		// The catalogID key, star and bookmark are left out; star takes its column default of 0,
		// and the update templates above cover star and bookmark.
		ContentValues contentValues = new ContentValues();

		contentValues.put("bytes", this.bytes);
		contentValues.put("catalog", this.catalog);
		contentValues.put("customer", this.customer);
		contentValues.put("height", this.height);
		contentValues.put("width", this.width);
		contentValues.put("pages", this.pages);
		contentValues.put("published", this.published);
		contentValues.put("title", this.title);
		contentValues.put("version", this.version);
		contentValues.put("folderID", this.folderID);
		contentValues.put("type", archive ? "archive" : "");
		contentValues.put("partialcontent", partialContent.name());

		return contentValues;
	}

	/**
	 * Cancels any running download first, then removes the database rows, and deletes the catalog
	 * directory only if the database delete succeeded. Returns true only when both deletions
	 * succeed; a failed directory delete is logged and returns false.
	 */
	public static boolean deleteCatalog(Context context, CatalogDownloaderClient client, CatalogID catalog) {
		Log.d(TAG, context.getString(R.string.log_debug_stop_downloading_catalog, catalog));

		// Ask head to stop downloading catalogID (if it exists)
		if(client != null && client.isConnected()) {
			client.cancelDownloadCatalogIDTask(catalog);
		}
		
		// Delete from database
		DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(context);
		boolean deletedFromDatabase = dbHelper.deleteCatalogIDAndData(catalog);
		
		// Delete files if deletion from database was successful
		if(deletedFromDatabase) {
			Storage storage = Storage.getStorage(context);
			File folderPath = storage.getFilename(catalog.getDirectorForCatalog(context));
			if(storage.deleteDirectory(folderPath)) {
				return true;
			} else {
				Log.d(TAG, context.getString(R.string.log_error_deleting_files));				
			}
		}
		return false;
	}

	/**
	 * True only when a stored row exists for the provisional's customer and catalog and its state
	 * is anything other than Full; a missing row gives false.
	 */
	public static boolean isPartialContent(Context context, Provisional provisional) {
		DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper(context);
		CatalogID catalogID = dbHelper.getCatalog(provisional.getCustomer(), provisional.getCatalog());
		if(catalogID != null && catalogID.getPartialContent() != PartialContent.Full) {
			return true;
		}
		return false;
	}
}
