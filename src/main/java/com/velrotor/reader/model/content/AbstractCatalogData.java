package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.Serializable;

/**
 * The class AbstractCatalogData stores data for a catalog.
 */
public abstract class AbstractCatalogData implements Container, Serializable {
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 5504326990419481146L;

    @SuppressWarnings("unused")
    private static final String TAG = AbstractCatalogData.class.toString();

    /** Name of the table for catalogs in the database. */
    public static final String CATALOG_TABLE_NAME = "catalogs";

    /** Database field: Column name for customer in the catalog table. */
    public static final String CUSTOMER = "customer";

    /** Database field: Column name for published-date in the catalog table. */
    public static final String PUBLISHED = "published";

    /** Database field: Column name for catalog in the catalog table. */
    public static final String CATALOG = "catalog";

    /** Database field: Column name for pages in the catalog table. */
    public static final String PAGES = "pages";

    /** Database field: Column name for version in the catalog table. */
    public static final String VERSION = "version";

    /** Database field: Column name for width in the catalog table. */
    public static final String WIDTH = "width";

    /** Database field: Column name for height in the catalog table. */
    public static final String HEIGHT = "height";

    /** Database field: Column name for number of bytes in the catalog table. */
    public static final String BYTES = "bytes";

    /** Database field: Column name for folder id in the catalog table. */
    public static final String FOLDER_ID = "folderID";

    /** Database field: Column name for title in the catalog table. */
    public static final String TITLE = "title";

    /** Database field: Column name for if this is an archived issue */
    public static final String TYPE = "type";

    /** Database field: Column name that says if the content is full or limited */
    public static final String PARTIAL_CONTENT = "partialcontent";

    /** Identification of an archived issue */
    public static final String ARCHIVE = "archive";

    /**
     * Specifies if the client has access to all pages in this catalogue, or just the bookmarks
     * or another partial set */
    public enum PartialContent {
        /**
         * Full doesn't mean you actually has access to all pages, just that there is no
         * difference between the bookmark pages and the unbookmarked pages */
        Full,
        /**
         * Content is only partly accessible (which pages are bookmarks is determined
         * at a later time) */
        Limited,
        /**
         * Content is only partly accessible (which pages are bookmarks is determined
         * at a later time) */
        Bookmarks
    }

    /**
     * Stored as the title of every new catalog row, and as the type of every catalog that is not
     * an archive.
     */
    protected static final String EMPTY = "";

    /** The customer id. */
    protected final String customer;

    /** The publication date. */
    protected final String published;

    /** The catalog number. */
    protected final int catalog;

    /** The number of pages. */
    protected final int pages;

    /** The version of the Catalog */
    protected final int version;

    /** An instance of authentication parser */
    protected AuthenticateParser authenticateParser = null;

    /**
     * Unlike the other catalog fields these are not final, so subclasses can change them after
     * construction.
     */
    protected int height = 0;
    protected int width = 0;

    /** Size of this catalog */
    protected final int bytes;

    /** The ID of the Folder */
    protected final String folderID;

    /** Determine if this is an archived/old issue  */
    protected final boolean archive;

    /**
     * Instantiates a new catalog data.
     *
     * @param aCustomer  the customer
     * @param aPublished the date of publication
     * @param aCatalog   the catalog number
     * @param aPages     the number of pages
     * @param aVersion   the version
     * @param aWidth     the width
     * @param aHeight    the height
     * @param aBytes     the number of bytes in the catalog
     * @param aFolderID  the folder id
     * @param aArchive   whether this is an archived issue
     */
    protected AbstractCatalogData(String aCustomer, String aPublished, int aCatalog,
                                  int aPages, int aVersion, int aWidth, int aHeight, int aBytes, String aFolderID, boolean aArchive) {
        super();

        customer = aCustomer;
        published = aPublished;
        catalog = aCatalog;
        pages = aPages;
        version = aVersion;
        width = aWidth;
        height = aHeight;
        bytes = aBytes;
        folderID = aFolderID;
        archive = aArchive;
    }

    @Override
    public String toString() {
        return "AbstractCatalogData{" +
                "authenticateParser=" + authenticateParser +
                ", customer='" + customer + '\'' +
                ", published='" + published + '\'' +
                ", catalog=" + catalog +
                ", pages=" + pages +
                ", version=" + version +
                ", bytes=" + bytes +
                ", folderID='" + folderID + '\'' +
                ", archive='" + (archive ? "true" : "false") + '\'' +
                '}';
    }

    @Override
    public final String getTableName() {
        return CATALOG_TABLE_NAME;
    }

    /**
     * Get the values we need to add to the database when we add a catalog.
     *
     * @return a ContentValues with the values we need for adding a catalog
     */
    @Override
    public ContentValues getInsertValues() {
        // The title is always written empty and the partial content always as the name "Full", so
        // renaming that enum constant changes what is stored. The type column holds "archive" or
        // the empty string.
        ContentValues values = new ContentValues();

        values.put(BYTES, bytes);
        values.put(CATALOG, catalog);
        values.put(CUSTOMER, customer);
        values.put(WIDTH, width);
        values.put(HEIGHT, height);
        values.put(PAGES, pages);
        values.put(PUBLISHED, published);
        values.put(TITLE, EMPTY);
        values.put(VERSION, version);
        values.put(FOLDER_ID, folderID);
        values.put(TYPE, archive ? ARCHIVE : EMPTY);
        values.put(PARTIAL_CONTENT, PartialContent.Full.name());

        return values;
    }

    /**
     * Sets an instance of authentication parser that the catalog
     * is to use.
     *
     * @param aAuthParser AuthenticateParser
     */
    public void setAuthenticateParser(AuthenticateParser aAuthParser) {
        authenticateParser = aAuthParser;
    }

    /**
     * Sets an authentication parser from another catalog data object.
     * When the parser aCatalogData does not exist reference to null
     * is stored in authenticateParser.
     *
     * @param aCatalogData the catalog data that we need the parser from
     */
    public void copyAuthenticateParser(AbstractCatalogData aCatalogData) {
        // Shares the same parser instance rather than a copy; a null aCatalogData throws a
        // NullPointerException.
        authenticateParser = aCatalogData.authenticateParser;
    }

    /**
     * Gets the customer id.
     *
     * @return the customer id
     */
    public final String getCustomer() {
        return customer;
    }

    /**
     * Gets the date of publication.
     *
     * @return the date of publication
     */
    public final String getPublished() {
        return published;
    }

    /**
     * Gets the catalog number
     *
     * @return the catalog number
     */
    public final int getCatalog() {
        return catalog;
    }

    /**
     * Gets the number of pages.
     *
     * @return the number of pages
     */
    public final int getPages() {
        return pages;
    }

    /**
     * Gets the version.
     *
     * @return the version
     */
    public final int getVersion() {
        return version;
    }

    /**
     * Gets the normal size of the images in the catalog (before doubling)
     *
     * @return the height of the images
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets the normal size of the images in the catalog (before doubling)
     *
     * @return the width of the images
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the number of bytes in this catalog
     *
     * @return the number of bytes in this catalog
     */
    public final int getBytes() {
        return bytes;
    }

    /**
     * Get the folder id of this catalog.
     *
     * @return The foldery id
     */
    public final String getFolderId() {
        return folderID;
    }

    /**
     * Get the directory we use for this catalog.
     *
     * @param context current context
     * @return The directory we use for this catalog
     */
    public final String getDirectorForCatalog(Context context) {
        // The directory depends only on customer and catalog number, so two objects with the same
        // pair use the same files.
        return context.getString(R.string.local_url_paper, customer, catalog);
    }

    /**
     * The string to send as payload when calling catalog service for this issue.
     *
     * @return The string we need to use as a payload for all URLs to get files for this catalog
     */
    public String getPayload() {
        // For example, customer "abc" and catalog 12 give "abc/12".
        return customer + "/" + catalog;
    }

    /**
     * Check if a page exists on all files
     *
     * @param context
     * @param page         Page where to check the files
     * @param thumbnail    The thumbnail to display
     * @return true if the desired files are available, otherwise false
     */
    public final boolean checkPageExists(Context context, int page, Bitmaps thumbnail) {

        String directory = getDirectorForCatalog(context);


        // The vector file set is tried first and the archive file set only as a fallback; the page
        // counts as present if either set is complete.
        boolean allFilesExists = checkPageWithVectorExists(context, page, thumbnail, directory);
        if(!allFilesExists) {
            allFilesExists = checkArchivePageExists(context, page, thumbnail, directory);
        }

        return allFilesExists;
    }

    /**
     * Find the first page where not all the different files we download
     * is available. This helps us to decide where to start our
     * download from, so we don't download files that we already allready
     * have.
     *
     * @param context
     * @param thumbnail    The thumbnail we use for the current screen
     * @return Position in the catalog
     */
    public int calculateFirstNonDownloadedSetOfFiles(Context context, Bitmaps thumbnail) {
        // Pages are numbered from 1 through pages inclusive. A catalog with zero pages returns -1
        // at once, the same as a fully downloaded one.
        for (int i = 1; i <= pages; ++i) {
            if (!checkPageExists(context, i, thumbnail))
                return i;
        }

        // All the files are downloaded
        return -1;
    }

    /**
     * Count the exact amount of files already downloaded for this catalog on the device
     * NOTE: This method counts all files in the folder, if you start changing folders or renaming files
     * this will be broken.
     *
     * @param context The context to use
     * @return The number of files that is found in the folder for this catalog
     */
    public int getNumberOfDownloadedFiles(Context context) {
        // Every entry in the directory is counted, including files that belong to no page.
        // File.list returns null when the path is not a directory or cannot be read, which gives
        // 0.
        Storage storage = Storage.getStorage(context);
        File file = storage.getFilename(getDirectorForCatalog(context));
        int count = 0;
        if (file != null) {
            String[] files = file.list();
            if (files != null) {
                count = files.length;
            }
        }
        return count;
    }

    /**
     * Gets the number of downloadable files needed for one page.
     *
     * @param context
     * @return the number of files needed for one page
     */
    public int getNumberOfFilesPerPage(Context context) {
        String directory = getDirectorForCatalog(context);
        // Only page 1 decides the format. If page 1 lacks the vector set, including before
        // anything is downloaded, the archive count is returned.
        Bitmaps thumbnail = Screen.getImageID(context.getResources());

        boolean isNormal = checkPageWithVectorExists(context, 1, thumbnail, directory);
        return isNormal ? context.getResources().getInteger(R.integer.files_per_page_normal) : context.getResources().getInteger(R.integer.files_per_page_archive);
    }

    /**
     * Checks if an archive page exists in the format that a normal (old)catalog is
     * @param context
     * @param page
     * @param thumbnail
     * @param directory
     * @return false if the files doesn't exist
     */
    private boolean checkArchivePageExists(Context context, int page, Bitmaps thumbnail, String directory) {
        // An archive page needs only the thumbnail and the large archive image.
        int[] files = { thumbnail.getValue(), R.string.local_archive_large };
        return checkPagesExists( context, files, page, directory );
    }

    /**
     * Checks if the thumbnail, the background and the vector format files all exist.
     *
     * @param context
     * @param page
     * @param thumbnail
     * @param directory
     * @return false if any of the files doesn't exist
     */
    private boolean checkPageWithVectorExists(Context context, int page, Bitmaps thumbnail, String directory) {
        // A normal page needs the thumbnail, the page without text and the vector file.
        int[] files = {thumbnail.getValue(), R.string.local_no_text_page, R.string.local_vector_format};
        return checkPagesExists(context, files, page, directory);
    }

    /**
     * Checks if certain files on a page exists
     * @param context
     * @param files
     * @param page
     * @param directory
     * @return false if any of the files doesn't exist
     */
    private boolean checkPagesExists(Context context, int[] files, int page, String directory) {
        boolean allFilesExists = true;
        for (int i : files) {
            Storage storage = Storage.getStorage(context);
            // Each resource is a format string filled with the page number, and the result is
            // appended directly to the directory. The loop stops at the first missing file.
            String file = directory + context.getString(i, page);

            if (!storage.doesFileExists(file)) {
                allFilesExists = false;
                break;
            }
        }
        return allFilesExists;
    }

}
