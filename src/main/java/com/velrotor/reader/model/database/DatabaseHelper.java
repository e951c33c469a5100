/*
 * Wraps one SQLite database: a single lazily created instance opens it writable, then turns rows
 * of the catalog, article, image, section, category, hit zone, enrichment, ad, ad source and
 * bookmark tables into model objects and writes some of them back. Inserts go through Container
 * objects, which supply their own table name and insert values; each article also gets a row in a
 * full-text table that search queries. Reads select fixed column arrays and read each cursor by
 * position through index constants, so each array and its constants must stay in the same order.
 * Deleting a catalog either keeps a bookmarked catalog as partial content, relies on cascading
 * deletes, or removes dependent rows table by table.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.Compatibility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DatabaseHelper {


    /**
     * The version and file name are handed to DBOpenHelper in the constructor; the version is
     * passed on every open of the database file.
     */
    private static final int    DATABASE_VERSION                        = 21;
    private static final String DATABASE_FILE_NAME                      = "data.db";

    /**
     * Positions of the columns in ADS_COLUMNS, used to read cursors returned by getAds; each value
     * must equal the index of the matching name in that array.
     */
    private final static int    AD_ID                                   = 0;
    private final static int    AD_TYPE                                 = 1;
    private final static int    AD_NAME                                 = 2;
    private final static int    AD_URL                                  = 3;
    private final static int    AD_TIMES_SHOWN                          = 4;
    private final static int    AD_TRACKING                             = 5;
    private final static int    AD_FOLDER                               = 6;
    private final static int    AD_CATALOGS                             = 7;
    private final static int    AD_PAGES                                = 8;
    private final static int    AD_DATEFROM                             = 9;
    private final static int    AD_DATETO                               = 10;

    /**
     * Positions in BOOKMARK_COLUMNS, shared by every bookmark query in this class.
     */
    private final static int    BOOKMARK_CUSTOMER                       = 0;
    private final static int    BOOKMARK_CATALOG                        = 1;
    private final static int    BOOKMARK_PAGE                           = 2;
    private final static int    BOOKMARK_REFID                          = 3;
    private final static int    BOOKMARK_STATUS                         = 4;

    /**
     * Positions in ARTICLE_COLUMNS read by getArticle. Position 1, catalogID, has no constant
     * because getArticle takes the CatalogID from its caller instead of reading it from the row.
     */
    private final static int    ARTICLE_ID                              = 0;
    private final static int    ARTICLE_PAGE                            = 2;
    private final static int    ARTICLE_REFID                           = 3;
    private final static int    ARTICLE_TITLE                           = 4;
    private final static int    ARTICLE_PATH                            = 5;
    private final static int    ARTICLE_BLURB                           = 6;
    private final static int    ARTICLE_CONTENT                         = 7;
    private final static int    ARTICLE_BY_LINE                         = 8;
    private final static int    ARTICLE_EXTRA_CONTENT                   = 9;
    private final static int    ARTICLE_SUBTITLE                        = 10;
    private final static int    ARTICLE_SUPERTITLE                      = 11;
    private final static int    ARTICLE_Z_POSITION                      = 12;
    private final static int    ARTICLE_EXTERNAL_ID                     = 13;

    /**
     * Positions in CATALOG_COLUMNS read by getCatalog(Cursor); for example PARTIAL is 14 because
     * "partialcontent" is the fifteenth name in that array.
     */
    private final static int    CATALOG_ID                              = 0;
    private final static int    CUSTOMER                                = 1;
    private final static int    PUBLISHED                               = 2;
    private final static int    CATALOG                                 = 3;
    private final static int    PAGES                                   = 4;
    private final static int    VERSION                                 = 5;
    private final static int    BYTES                                   = 6;
    private final static int    HEIGHT                                  = 7;
    private final static int    WIDTH                                   = 8;
    private final static int    TITLE                                   = 9;
    private final static int    FOLDER_ID                               = 10;
    private final static int    STAR                                    = 11;
    private final static int    BOOKMARK                                = 12;
    private final static int    TYPE                                    = 13;
    private final static int    PARTIAL                                 = 14;

    /**
     * Positions in ENRICHMENTS_COLUMNS, read by getEnrichments.
     */
    private final static int    ENRICHMENT_REFID                        = 0;
    private final static int    ENRICHMENT_PATH                         = 1;
    private final static int    ENRICHMENT_PAGE                         = 2;
    private final static int    ENRICHMENT_URL                          = 3;
    private final static int    ENRICHMENT_Z_POSITION                   = 4;

    /**
     * Positions in HITZONES_COLUMNS; a hit zone's page is not among them because getHitZones takes
     * it from its argument.
     */
    private final static int    HITZONE_REFID                           = 0;
    private final static int    HITZONE_PATH                            = 1;
    private final static int    HITZONE_Z_POSITION                      = 2;
  
    /**
     * Positions in IMAGES_COLUMNS, read by getImages.
     */
    private final static int    IMAGE_CAPTION                           = 0;
    private final static int    IMAGE_WIDTH                             = 1;
    private final static int    IMAGE_HEIGHT                            = 2;
    private final static int    IMAGE_SMALL                             = 3;
    private final static int    IMAGE_MEDIUM                            = 4;
    private final static int    IMAGE_LARGE                             = 5;

    /**
     * Positions in ADS_SOURCE_COLUMNS, read by getAdSources.
     */
    private final static int    AD_SOURCE_ID                            = 0;
    private final static int    AD_SOURCE_SOURCE                        = 1;
    private final static int    AD_SOURCE_TYPE                          = 2;
    private final static int    AD_SOURCE_RESOLUTION                    = 3;
    private final static int    AD_SOURCE_ORIENTATION                   = 4;
    private final static int    AD_SOURCE_WIDTH                         = 5;
    private final static int    AD_SOURCE_HEIGHT                        = 6;
  
    /**
     * The four placeholders are bound in the order customer, catalog, page, refid, which is the
     * order getBookmarkArgs builds its array in, so a bookmark is looked up by all four fields
     * together.
     */
    private static final String bookmarkWhereClause                     = "customer = ? AND catalog = ? AND page = ? AND refid = ?";

    
    /**
     * Positions in CATEGORIES_COLUMNS, read by getCategories.
     */
    private final static int    CATEGORIES_FIRST                        = 0;
    private final static int    CATEGORIES_LAST                         = 1;
    private final static int    CATEGORIES_NAME                         = 2;
    private final static int    CATEGORIES_COLORS                       = 3;
    
    /**
     * Positions in SECTION_COLUMNS, read by getSections.
     */
    private final static int    SECTION_FIRST                           = 0;
    private final static int    SECTION_LAST                            = 1;
    private final static int    SECTION_WIDTH                           = 2;
    private final static int    SECTION_HEIGHT                          = 3;
    private final static int    SECTION_NAME                            = 4;

    /**
     * Column order here defines the CATALOG_ID to PARTIAL indexes; inserting or reordering a name
     * shifts every later index that getCatalog(Cursor) reads.
     */
    private static final String CATALOG_COLUMNS[] = {
        "catalogID",
        "customer",
        "published",
        "catalog",
        "pages",
        "version",
        "bytes",
        "height",
        "width",
        "title",
        "folderID",
        "star",
        "bookmark",
        "type",
        "partialcontent"
    };
    
    /**
     * The same array is handed out by getArticlesColumns, so callers building their own article
     * cursors get the order that getArticle expects.
     */
    private static final String ARTICLE_COLUMNS[] = {
      "article_id",
      "catalogID",
      "page",
      "refid",
      "title",
      "path",
      "blurb",
      "content",
      "byline",
      "extra",
      "subtitle",
      "supertitle",
      "z_position",
      "external_id"
    };
    
    private static final String SECTION_COLUMNS[] = {
        "first",
        "last",
        "width",
        "height",
        "name", 
    };
    
    private static final String CATEGORIES_COLUMNS[] = {
      "first",
      "last",
      "name",
      "colors"
    };
    
    private static final String HITZONES_COLUMNS[] = {
      "refid",
      "path",
      "z_position"
    };

    private static final String ENRICHMENTS_COLUMNS[] = {
        "refid",
        "path",
        "page",
        "url",
        "z_position"
      };

    private static final String IMAGES_COLUMNS[] = {
      "caption",
      "width",
      "height",
      "small",
      "medium",
      "large"
    };
    
    /**
     * Order matches the AD_* indexes used when getAds builds Ad objects.
     */
    private static final String ADS_COLUMNS[] = {
          "ad_id",
          "type",
          "name",
          "url",
          "timesShown",
          "tracking",
          "folder",
          "catalogs",
          "pages",
          "date_from",
          "date_to"
        };
    
    private static final String ADS_SOURCE_COLUMNS[] = {
      "id",
      "source",
      "type",
      "resolution",
      "orientation",
      "width",
      "height"
    };

    /**
     * Order matches the BOOKMARK_* indexes; status is last, so the four-argument Bookmark
     * constructor can ignore it.
     */
    private static final String BOOKMARK_COLUMNS[] = {
      "customer",
      "catalog",
      "page",
      "refid",
      "status"
    };

    /**
     * Class.toString yields the word "class" followed by the fully qualified name, and that string
     * is the log tag for every message here.
     */
    public static final String TAG                  = DatabaseHelper.class.toString();
    
    /**
     * The context of the first caller to getDatabaseHelper; it is used for string and boolean
     * resources in logging and in insertParsedDataIntoDatabase.
     */
    private final Context          context;
    private final SQLiteDatabase   db;
    /**
     * The single shared instance, created by createDatabaseHelper and returned by every later
     * getDatabaseHelper call.
     */
    private static DatabaseHelper  databaseHelper   = null;

    private enum DatabaseState {
        WRITABLE, READABLE
    }
    
    /**
     * Opens the database at construction, so a failure to open surfaces here rather than on the
     * first query; the default branch covers WRITABLE, the only state createDatabaseHelper passes.
     */
    private DatabaseHelper(final Context context, DatabaseState databaseState) {
        this.context = context;
        DBOpenHelper dbOpenHelper = new DBOpenHelper(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
        switch (databaseState) {
        case READABLE:
            db = dbOpenHelper.getReadableDatabase();
            break;
        default:
            db = dbOpenHelper.getWritableDatabase();
            break;
        }
    }


    /**
     * The first null check skips locking once the instance exists; createDatabaseHelper checks
     * again under the class lock, so two threads that both see null still create just one helper.
     * Contexts passed after the first creation are ignored.
     */
    public static DatabaseHelper getDatabaseHelper(Context context) {
        if (databaseHelper == null) {
            createDatabaseHelper(context);
        }
        return databaseHelper;
    }

    private static synchronized void createDatabaseHelper(Context context) {
        if (DatabaseHelper.databaseHelper == null) {
            DatabaseHelper.databaseHelper = new DatabaseHelper(context, DatabaseState.WRITABLE);
        }
    }

    public long insertContainer(final Container container) {
        try {
            // insertOrThrow raises an exception on failure instead of returning -1, which lets the
            // catch blocks below tell a constraint violation from other errors.
            long rowID = db.insertOrThrow(container.getTableName(), null, container.getInsertValues());
            // Articles also get a full-text row keyed by the new row ID, which is what search
            // later matches against; plain insert reports failure by returning -1, and that value
            // is not read, so the returned ID reflects only the main insert.
            if (container instanceof Article) {
                Article a = (Article) container;
                ContentValues contentValues = a.getFTSValues(rowID);
                db.insert("fts_table", null, contentValues);
            }
            return rowID;
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, context.getString(R.string.log_warn_constrain_violated), e);
        } catch (SQLiteException e) {
            Log.e(TAG, context.getString(R.string.log_error_inserting_into_database), e);
        }
        // Both failure paths end here, and callers such as insertContainers treat -1 as a failed
        // insert.
        return -1;
    }

    /**
     * Defaults to wrapping the batch in its own transaction.
     */
    public boolean insertContainers(final List<? extends Container> containers) {
        return insertContainers(containers, true);
    }

    public boolean insertContainers(final List<? extends Container> containers, boolean useSqLiteTransaction) {
        boolean success = true;
        // A null list counts as success with nothing written; an empty list also returns true
        // because the loop never runs.
        if (containers == null) return success;
        try {
            if (useSqLiteTransaction) {
                // When called inside another transaction, as insertParsedDataIntoDatabase does,
                // this nests; SQLite on Android rolls the whole outer transaction back if any
                // nested one ends without being marked successful.
                db.beginTransaction();
            }
            // The loop does not stop at the first failure, so every container is still attempted
            // and success only records that at least one insert returned -1.
            for (Container container : containers) {
                long result = insertContainer(container);
                if (result == -1) {
                    success = false;
                }
            }
            // Marking the transaction successful only when all inserts succeeded means a single
            // failure makes endTransaction roll back every row this call wrote.
            if (success && useSqLiteTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (useSqLiteTransaction) {
                db.endTransaction();
            }
        }
        return success;
    }

    public int getLatestID() {
        Cursor cursor = null;
        try {
            // last_insert_rowid is tracked per connection, and all callers share this helper's
            // connection, so the value is the row ID of the most recent insert made through it by
            // anyone; it is read as an int.
            cursor = db.rawQuery("SELECT last_insert_rowid()", null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            // An empty result and a query error both give -1.
            return -1;
        }
        catch (SQLException e) {
            Log.w(TAG, context.getString(R.string.log_error_getting_last_id), e);
            return -1;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public CatalogID getCatalog(final String customer, final int catalog) {
        CatalogID catalogID = null;
        String queryWhereClause = "catalog = ? AND customer = ?";
        // The arguments follow the placeholder order, catalog number first then customer;
        // String.valueOf turns a null customer into the text "null" rather than passing null.
        String[] args = { "" + catalog, String.valueOf(customer) };
        Cursor cursor = null;
        try {
            cursor = db.query("catalogs", CATALOG_COLUMNS, queryWhereClause, args, null, null, null);
            if (cursor.moveToFirst()) {
                catalogID = getCatalog(cursor);
            }
        }
        catch (SQLException e) {
            // Errors are logged with the where clause and the method returns null, the same value
            // as when no row matches.
            Log.w(TAG, String.format(context.getString(R.string.log_error_db_getting_catalog), queryWhereClause), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return catalogID;
    }

    /**
     * Finds <code>CatalogIDs</code> from the Catalogs database table matching given input.
     * 
     * @param limit (optional) The SQL LIMIT clause (excluding the word LIMIT). If null, no limit on number of results.
     * @param sort (optional) The SQL ORDER BY clause (excluding the words ORDER BY). If null, default sort is used.
     * @param restriction (optional) The SQL WHERE clause (excluding the word WHERE). If null, all rows for the given
     *        table are returned.
     * @return A List of <code>CatalogIDs</code>.
     */
    public List<CatalogID> getCatalogs(final String limit, final String sort, final String restriction) {
        List<CatalogID> catalogIDs = new ArrayList<CatalogID>();
        Cursor cursor = null;
        try {
            // restriction is inserted as raw SQL with no selection arguments, so callers must
            // build it with its values already in place.
            cursor = db.query("catalogs", CATALOG_COLUMNS, restriction, null, null, null, sort, limit);
            if (cursor.moveToFirst()) {
                do {
                    catalogIDs.add(getCatalog(cursor));
                }
                while (cursor.moveToNext());
            }
        }
        catch (SQLException e) {
            Log.w(TAG, String.format(context.getString(R.string.log_error_db_getting_catalogs), limit, restriction, sort), e);
            // Callers can tell a failed query, which yields null, from one that simply matched
            // nothing, which yields an empty list.
            catalogIDs = null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return catalogIDs;
    }

    public boolean updateCatalog(final CatalogID catalog) {
        boolean success = true;
        // Values are bound as arguments; success only means no exception was thrown, so an update
        // that matched no catalogID still returns true.
        String query = "UPDATE catalogs SET version = ?, title = ?, width = ?, height = ? WHERE catalogID = ?";
        Object[] bindArgs = { String.valueOf(catalog.getVersion()), catalog.getTitle(), catalog.getWidth(), catalog.getHeight(), catalog.getDatabaseID() };
        try {
            db.execSQL(query, bindArgs);
        }
        catch (SQLException e) {
            Log.e(TAG, context.getString(R.string.log_error_updating_catalog, query), e);
            success = false;
        }
        return success;
    }
    
    public boolean updateCatalogStarState(final CatalogID catalog) {
        boolean success = true;
        // The star flag is stored as 1 or 0, and getCatalog(Cursor) reads it back as starred only
        // when it equals 1.
        int starred = catalog.getStar() ? 1 : 0;
        // Both values are numbers, so they are formatted straight into the SQL text instead of
        // being bound.
        String query = String.format("UPDATE catalogs SET star = %d WHERE catalogID = %d" , starred, catalog.getDatabaseID());
        try {
            db.execSQL(query); 
        } catch (SQLException e) {
            Log.e(TAG, context.getString(R.string.log_error_updating_star, query), e);
            success = false;
        }
        return success;
    }
    
    public boolean updateCatalogBookmark(final CatalogID catalog) {
        String execSql = "UPDATE catalogs SET bookmark = ? WHERE catalogID = ?";
        // The bookmark value is stored as its String.valueOf form and read back as a string by
        // getCatalog(Cursor).
        Object[] bindArgs = { String.valueOf(catalog.getBookmark()), catalog.getDatabaseID() };
        return execSqlOnDatabase(execSql, bindArgs, R.string.log_error_updating_bookmark);        
    }

    public boolean updateCatalogPartialContent(final CatalogID catalog, final AbstractCatalogData.PartialContent partialContent) {
        String execSql = "UPDATE catalogs SET partialcontent = ? WHERE catalogID = ?";
        // The partial content value is stored as its String.valueOf form, the string that
        // getCatalog(Cursor) later reads from the partialcontent column.
        Object[] bindArgs = { String.valueOf(partialContent), catalog.getDatabaseID() };
        return execSqlOnDatabase(execSql, bindArgs, R.string.log_error_updating_catalog_partial_content);
    }

    /**
     * Shared by the update methods: runs one statement, logs with the given message resource
     * formatted with the SQL text, and turns an exception into false.
     */
    private boolean execSqlOnDatabase(final String execSql, final Object[] bindArgs, final int errorStringId) {
        boolean success = true;
        try {
            db.execSQL(execSql, bindArgs);
        } catch (SQLException e) {
            Log.e(TAG, context.getString(errorStringId, execSql), e);
            success = false;
        }
        return success;
    }

    /**
     * Same as the bound-argument overload, for statements whose values are already part of the SQL
     * text.
     */
    private boolean execSqlOnDatabase(final String execSql, final int errorStringId) {
        boolean success = true;
        try {
            db.execSQL(execSql);
        } catch (SQLException e) {
            Log.e(TAG, context.getString(errorStringId, execSql), e);
            success = false;
        }
        return success;
    }
    
    public boolean deleteCatalogIDAndData(final CatalogID catalog) {
        boolean success = true;
        long catalogID = catalog.getDatabaseID();
        final String catalogDatabaseID = "catalogID = ?";
        String[] selectionArgs = { catalogID + "" };
        int rowsAffected = 0;
        // Bookmarks are matched on the catalog number, not on the database row ID used by the
        // deletes below.
        List<Bookmark> bookmarks = getBookmarks(catalog);
        try {
            // catalogs with bookmarks are kept and only marked as partial content
            if (bookmarks != null && !bookmarks.isEmpty()) {
                // A bookmarked catalog keeps its row and all its data; only its partialcontent
                // column changes, and success stays true whatever the update returns.
                updateCatalogPartialContent(catalog, AbstractCatalogData.PartialContent.Bookmarks);
                success = true;
            } else if (Compatibility.get().supportOnCascade()) {

                // catalog related data is removed by ON DELETE CASCADE

                rowsAffected = db.delete("catalogs", catalogDatabaseID, selectionArgs);
                // With cascading deletes the catalogs row alone is removed, so exactly one
                // affected row means the catalog existed and was deleted.
                if (rowsAffected == 1) {
                    success = true;
                }
                else {
                    success = false;
                }
            }
            else {
                // without cascade support the related data is deleted table by table
                final String articleID = "article_id = ?";

                rowsAffected = deleteCatalogDataManually(catalog, catalogDatabaseID, articleID, selectionArgs);
                // Here the count is summed over every table, so any row removed anywhere counts as
                // success; for example a catalog row plus two articles gives 3.
                if (rowsAffected >= 1) {
                    success = true;
                }
                else {
                    success = false;
                }
            }
        }
        catch (SQLException e) {
            // The exception is logged at debug level, and rowsAffected is still logged below with
            // whatever value it had reached.
            Log.d(TAG, context.getString(R.string.log_error_deleting_catalogid), e);
        }

        Log.d(TAG, String.format(context.getString(R.string.log_rows_affected_when_deleting), rowsAffected));

        return success;
    }
    
    /**
     * Saves parsed articles, images, sections, categories, enrichments and hit zones to the database in one
     * transaction.
     */
    public void insertParsedDataIntoDatabase(final List<Article> articles, final List<Section> sections, final List<Category> categories, final List<Enrichment> enrichments, final List<HitZone> hitZones) {
        Log.i(TAG, context.getString(R.string.log_info_begin_transaction));
        // Everything inserted below, including the nested batch transactions of insertContainers,
        // belongs to this one transaction.
        db.beginTransaction();

        boolean successImages = true;
        boolean successHitZones = true;
        boolean successCategories = true;
        // A boolean resource decides whether articles, images, hit zones and categories are saved
        // at all; sections and enrichments are saved either way.
        if (context.getResources().getBoolean(R.bool.save_xml_content)) {
          Log.i(TAG, context.getString(R.string.log_info_insert_articles));
          if (articles != null) {
            for (Article item : articles) {
              long articleID = insertContainer(item);
              // The new row ID becomes the article's ID, so a failed insert leaves the article
              // with -1.
              item.setArticleID((int) articleID);
              
              List<Image> images = item.getImages();
              if (images != null) {
                // Each image is linked to its article before insertion, after the article's ID has
                // been set; null entries in the list are left unlinked.
                for (Image image : images) {
                  if (image != null) {
                    image.setArticle(item);
                  }
                }
              }
              
              // images are no longer inserted once an insert has failed
              successImages = successImages && insertContainers(item.getImages());
            }
          }
          
          Log.i(TAG, context.getString(R.string.log_info_insert_hit_zones));
          // Each of these batch inserts opens a nested transaction, so a failure in any of them
          // makes the outer commit below roll back as a whole.
          successHitZones = insertContainers(hitZones);
          Log.i(TAG, context.getString(R.string.log_info_insert_categories));
          successCategories = insertContainers(categories);
        }
        Log.i(TAG, context.getString(R.string.log_info_insert_sections));
        boolean successSections = insertContainers(sections);
        Log.i(TAG, context.getString(R.string.log_info_insert_enrichments));
        boolean successEnrichments = insertContainers(enrichments);
        // The success flags only decide whether the success message is logged; they do not change
        // whether the transaction is marked successful.
        if (successCategories && successHitZones && successImages && successSections && successEnrichments) {
          Log.i(TAG, context.getString(R.string.log_info_transaction_success));
        }
       
        // Marking the outer transaction successful commits only if every nested transaction was
        // also marked successful; otherwise endTransaction rolls back all work since
        // beginTransaction.
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i(TAG, context.getString(R.string.log_info_end_transaction));
    }

    public List<Article> getArticles(final CatalogID catalog, final String filter) {
        // Reading order: by page, then by reference ID within a page.
        return getArticles(catalog, filter, "page ASC, refid ASC");
    }

    public List<Article> getClickableArticles(final CatalogID catalog, final String filter) {
        // Within a page, articles with a higher z_position come first, so the topmost one is found
        // first when checking what was tapped.
        return getArticles(catalog, filter, "page ASC, z_position DESC");
    }

    private List<Article> getArticles(final CatalogID catalog, final String filter, final String sort) {
        List<Article> articles = new ArrayList<Article>();
        Cursor cursor = null;
        // A null catalog is turned into catalogID = -1, so it matches only rows whose catalogID is
        // -1.
        String catalogID = "catalogID = " + (catalog == null ? -1 : catalog.getDatabaseID());
        String query = catalogID;

        // The filter is raw SQL appended with AND; for example "article_id = 7" gives "catalogID =
        // 3 AND article_id = 7" for database ID 3.
        if (filter != null) {
            query += " AND " + filter;
        }

        try {
            // There is no catch here, so a query error reaches the caller as an exception, unlike
            // getCatalogs which returns null.
            cursor = db.query("articles", ARTICLE_COLUMNS, query, null, null, null, sort, null);
            if (cursor.moveToFirst()) {
                do {
                    articles.add(getArticle(cursor, catalog));
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return articles;
    }
    
    /**
     * @return true if articles found. Stops after first hit. Use this if you just need to know if
     * database has articles or not to avoid overhead.
     */
    public boolean hasArticles(final CatalogID catalog, final String filter) {
        Cursor cursor = null;
        String catalogID = "catalogID = " + (catalog == null ? -1 : catalog.getDatabaseID());
        String query = catalogID;
        
        if (filter != null) {
            query += " AND " + filter;
        }
        
        try {
            cursor = db.query("articles", ARTICLE_COLUMNS, query, null, null, null, null, null);
            // The answer depends only on whether the cursor has a first row; the cursor is closed
            // in finally even though the method returns from inside try.
            return (cursor.moveToFirst()); 
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }    
        }
    } 

    public List<Category> getCategories(final CatalogID catalog, final String filter) {
      List<Category> categories = new ArrayList<Category>();
      // catalog must not be null because its database ID is read to build the where clause.
      String catalogID = "catalogID = " + catalog.getDatabaseID();
      String query = catalogID;
  
      if (filter != null) {
          query += " AND " + filter;
      }
      Cursor cursor = null;
      try {
        cursor = db.query("categories", CATEGORIES_COLUMNS, query, null, null, null, "first ASC");
        if (cursor.moveToFirst()) {
            do {
              
                categories.add(new Category(catalog, cursor.getInt(CATEGORIES_FIRST), cursor.getInt(CATEGORIES_LAST), cursor.getString(CATEGORIES_NAME), cursor.getString(CATEGORIES_COLORS)));
            }
            while (cursor.moveToNext());
        }
      }
      finally {
          if (cursor != null) {
              cursor.close();
          }
      }
      return categories;
    }
    
    public Category getCategory(final CatalogID catalog, final Article article) {
      // For page 12 the filter is first<="12" AND last>="12", selecting categories whose page
      // range covers that page; getDatabaseHelper returns the shared instance.
      List<Category> categories = getDatabaseHelper(context).getCategories(catalog, "first" + "<=" + "\"" + article.getPage() + "\"" + " AND " + "last" + ">=" + "\"" + article.getPage() + "\"");
      // Categories are sorted by first page, so with overlapping ranges the one that starts
      // earliest wins; no match gives null.
      return (categories.size() > 0) ? categories.get(0) : null;
    }

    public List<HitZone> getHitZones(final CatalogID catalog, final int page) {
      List<HitZone> hitZones = new ArrayList<HitZone>();
      String catalogID = "catalogID = " + catalog.getDatabaseID();
      String pageNumber = "page = " + page;
      String query = catalogID + " AND " + pageNumber;
      // Highest z_position first, so overlapping hit zones are listed top to bottom.
      String sort = "z_position DESC";
      Cursor cursor = null;
      try {
        cursor = db.query("hitzones", HITZONES_COLUMNS, query, null, null, null, sort);
        if (cursor.moveToFirst()) {
            do {
              // The page comes from the argument rather than from the row, since the query already
              // restricts rows to that page.
              hitZones.add(new HitZone(catalog, cursor.getString(HITZONE_REFID), cursor.getString(HITZONE_PATH), page, cursor.getInt(HITZONE_Z_POSITION)));
            }
            while (cursor.moveToNext());
        }
      }
      finally {
          if (cursor != null) {
              cursor.close();
          }
      }
      return hitZones;
    }

    public List<Enrichment> getEnrichments(final CatalogID catalog, final int page) {
        List<Enrichment> enrichments = new ArrayList<Enrichment>();
        String catalogID = "catalogID = " + catalog.getDatabaseID();
        String pageNumber = "page = " + page;
        String query = catalogID + " AND " + pageNumber;
        String sort = "z_position DESC";
        Cursor cursor = null;

        try {
            cursor = db.query("enrichments", ENRICHMENTS_COLUMNS, query, null, null, null, sort);
            if (cursor.moveToFirst()) {

                do {
                    // Unlike hit zones, the enrichment's page is read from the row.
                    enrichments.add(new Enrichment(catalog, cursor.getString(ENRICHMENT_REFID), cursor
                            .getString(ENRICHMENT_PATH), cursor.getInt(ENRICHMENT_PAGE),
                            cursor.getString(ENRICHMENT_URL), cursor.getInt(ENRICHMENT_Z_POSITION)));
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return enrichments;
    }


    public List<Image> getImages(final Article article) {
      List<Image> images = new ArrayList<Image>();
      // Images are matched only by article ID, so the article must carry the ID it was given when
      // inserted; their order is whatever the database returns.
      String query = "article_id = " + article.getArticleID();
      Cursor cursor = null;
      
      try {
          cursor = db.query("images", IMAGES_COLUMNS, query, null, null, null, null);
          if (cursor.moveToFirst()) {
              
              do {
                images.add(new Image(article, cursor.getString(IMAGE_SMALL), cursor.getString(IMAGE_MEDIUM), cursor.getString(IMAGE_LARGE), cursor.getString(IMAGE_CAPTION), cursor.getInt(IMAGE_WIDTH), cursor.getInt(IMAGE_HEIGHT)));
            }
            while (cursor.moveToNext());
        }
      }
      finally {
          if (cursor != null) {
              cursor.close();
          }
      }
      return images;
    }

    public List<Ad> getAds(final AdTypes type, final String filter, final String folderID, final Integer catalogNumber, final Integer pageNr) {
        List<Ad> ads = new ArrayList<Ad>();

        Cursor cursor = null;
        
        // This timestamp layout compares correctly as text, so BETWEEN on the stored strings works
        // as a date range as long as the stored dates use the same layout.
        final String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        
        // An ad is active either when now lies within its range or when both ends are empty
        // strings, which means no date limits; for example "2020-05-01 10:00:00" lies between
        // "2020-01-01 00:00:00" and "2020-12-31 23:59:59".
        String query = "(('" + today + "' BETWEEN " + "date_from" + " AND " + "date_to" + ") " 
        +"OR " + "date_from" + " = '' AND " + "date_to" + " = '')" ;
        List<String> selectionArgs = new ArrayList<String>();
        
        // Filter on type
        if (type != null) {
            // Only the type is bound as an argument; the filter, page and catalog parts are
            // written directly into the SQL.
            query += " AND " + "type" + " = ?";
            selectionArgs.add(String.valueOf(type.getTypeString()));
        }
        if (filter != null) {
            // The date condition above means query is never empty here, so each condition is
            // always joined with AND.
            if (query.length() > 0) {
                query += " AND ";
            }
            query += filter;
        }

        // Filter on folder
        if (folderID != null) {
            if (query.length() > 0) {
                query += " AND ";
            }
            // An empty folder column means the ad applies to every folder.
            query += "(" + "folder" + " ='' OR " + "folder" + " = ?)";
            selectionArgs.add(folderID);
        }

        // Filter on page
        if (pageNr != null) {
            if (query.length() > 0) {
                query += " AND ";
            }
            // The pages column is matched as a comma-delimited list: page 5 matches ",3,5,7," but
            // not "5" with no surrounding commas; unlike folders and catalogs, an empty value does
            // not match every page.
            query += "pages" + " LIKE '%," + pageNr + ",%'";
        }

        // Filter on catalog
        if (catalogNumber != null) {
            if (query.length() > 0) {
                query += " AND ";
            }
            // An empty catalogs column means the ad applies to every catalog; otherwise the number
            // must appear between commas, as in ",12,40,".
            query += " (" + "catalogs" + " ='' OR " + "catalogs" + " LIKE '%," + catalogNumber + ",%')";
        }

        // Least shown ads first
        String sortOrder = "timesShown" + " ASC";

        try {
            cursor = db.query("ads", ADS_COLUMNS, query, selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]), null, null, sortOrder);
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(AD_ID);
                  
                    // Ad sources are loaded with a separate query for each ad row, while the ads
                    // cursor is still open.
                    List<AdSource> adSources = getAdSources(id);
                    
                    ads.add(new Ad(id, AdTypes.getAdType(cursor.getString(AD_TYPE)), cursor.getString(AD_NAME), cursor.getString(AD_URL), cursor.getInt(AD_TIMES_SHOWN), cursor.getString(AD_TRACKING)
                            , cursor.getString(AD_FOLDER), cursor.getString(AD_CATALOGS), cursor.getString(AD_PAGES), cursor.getString(AD_DATEFROM), cursor.getString(AD_DATETO), adSources));
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ads;
    }
    
    
    
    private List<AdSource> getAdSources(final int adId) {
        // Initial capacity 1 because an ad usually has few sources; the list still grows as
        // needed.
        List<AdSource> adSources = new ArrayList<AdSource>(1);
        String query = "id = " + adId;
        Cursor cursor = null;
        try {
            // An empty sort string adds no ORDER BY clause, so sources come back in database
            // order.
            cursor = db.query("adsource", ADS_SOURCE_COLUMNS, query, null, null, null, "");
            if (cursor.moveToFirst()) {
                do {
                    adSources.add(new AdSource(cursor.getInt(AD_SOURCE_ID), cursor.getString(AD_SOURCE_SOURCE), cursor.getString(AD_SOURCE_TYPE)
                            , cursor.getString(AD_SOURCE_RESOLUTION), cursor.getString(AD_SOURCE_ORIENTATION), cursor.getInt(AD_SOURCE_WIDTH)
                            , cursor.getInt(AD_SOURCE_HEIGHT)));
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return adSources;
    }
    

    public boolean deleteAd(final Ad ad) {
        // The ad is matched on name, URL, type and folder; with short-circuit evaluation its
        // sources are deleted only if at least one ad row was removed, and the result is true only
        // if both deletes removed rows.
        boolean successAdsTable = db.delete("ads", "name = ? AND url = ? AND type = ? AND folder = ?", ad.getDatabaseSelect()) > 0;
        return successAdsTable && db.delete("adsource", "id = ?", new String[] { "" + ad.getId() }) > 0;
    }
    
    public boolean updateAd(final Ad ad) {
        // Matches on the same four fields as deleteAd and reports true when at least one row
        // changed; ad sources are not touched.
        boolean successAdsTable = db.update("ads", ad.getInsertValues(), "name = ? AND url = ? AND type = ? AND folder = ?", ad.getDatabaseSelect()) > 0;
        return successAdsTable;
    }
    
    public List<Section> getSections(final CatalogID catalog) {
      List<Section> sections = new ArrayList<Section>();
      String catalogID = "catalogID = " + catalog.getDatabaseID();
      String query = catalogID;
  
      Cursor cursor = null;
      try {
          // Sections are ordered by their first page.
          cursor = db.query("sections", SECTION_COLUMNS, query, null, null, null, "first");
          if (cursor.moveToFirst()) {
              do {
                  sections.add(new Section(catalog, cursor.getInt(SECTION_FIRST), cursor.getInt(SECTION_LAST), cursor.getInt(SECTION_WIDTH), cursor.getInt(SECTION_HEIGHT), cursor.getString(SECTION_NAME)));
              }
              while (cursor.moveToNext());
          }
      }
      finally {
          if (cursor != null) {
              cursor.close();
          }
      }
      if (sections.isEmpty()) {
          // A catalog with no stored sections gets one section covering pages 1 to its page count
          // with the catalog's own size and title, so callers always get at least one section.
          sections.add(new Section(catalog, 1, catalog.getPages(), catalog.getWidth(), catalog.getHeight(), catalog.getTitle()));
      }
      return sections;
    }
    
    public boolean hasSections(final CatalogID catalog) {
       List<Section> sections = getSections(catalog);
       // Because getSections always returns at least one entry, a single section may be the
       // fallback, so only two or more count as real sections.
       return sections != null && sections.size() > 1;
    }

    public List<Article> search(final String searchString, final CatalogID catalog) {

        List<Article> articles = new ArrayList<Article>();
        // For example "news" becomes the prefix query "news*", while "news*" and a quoted phrase
        // are passed through unchanged.
        String plussedSearchString = addWildCard(searchString);

        String query = "fts_table match ?";

        String[] columns = {
                "catalogID",
                "article_id",
        };

        String[] values = {
                plussedSearchString
        };

        Cursor cursor = null;
        
        try {
            // The distinct flag collapses repeated catalogID and article_id pairs, so each article
            // is fetched once.
            cursor = db.query(true, "fts_table", columns, query, values, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // With a catalog given, hits from other catalogs are skipped; with none, every
                    // hit is kept and its catalog is looked up by the database ID stored as text
                    // in the full-text row.
                    if ((catalog != null && catalog.getDatabaseID() == Long.parseLong(cursor.getString(0))) || catalog == null) {
                        CatalogID zinioCatalog = catalog != null ? catalog : getCatalog(Long.parseLong(cursor.getString(0)));
    
                        if (zinioCatalog != null) {
                            // Each hit runs another articles query filtered on the article ID,
                            // which reuses the normal column mapping of getArticles.
                            articles.addAll(getArticles(zinioCatalog, "article_id" + " = " + cursor.getString(1)));
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return articles;
    }
    
    public Map<Integer, String> getBookmarkedCatalogs() {
        final String sort = "catalog";
        Cursor cursor = null;
        // The map is sorted by catalog number and holds one entry per catalog; when several rows
        // share a catalog, the customer of the last row read is kept.
        Map<Integer, String> bookmarks = new TreeMap<Integer, String>();
        try {
          cursor = db.query("bookmarks", new String[] { "catalog", "customer" }, null, null, null, null, sort);
          if (cursor.moveToFirst()) {
            do {
              bookmarks.put(cursor.getInt(0), cursor.getString(1));
            }
            while (cursor.moveToNext());
          }
        }
        finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        return bookmarks;
    }
    
    public List<Bookmark> getBookmarks(Bookmark.BookmarkStatus... bookmarkStatuses)  {
      List<Bookmark> bookmarks = new ArrayList<Bookmark>();
      Cursor cursor = null;
      String sort = null;      
      // This local variable hides the class-level where clause, so the status filter built below
      // is used instead.
      String bookmarkWhereClause = null;
      String[] selectionArguments = null;            
      // Each status adds one "status = ?" term joined by OR, bound to the enum name; for NEW and
      // SYNCED this gives "status = ? OR status = ?". No statuses means no where clause, so every
      // bookmark is returned.
      if (bookmarkStatuses != null && bookmarkStatuses.length > 0) {
        StringBuilder builder = new StringBuilder();
        List<String> arguments = new ArrayList<String>();
        for (int i = 0; i < bookmarkStatuses.length; i ++) {
          if (i > 0) {
            builder.append(" OR ");
          }
          builder.append("status");
          builder.append(" = ?");
          arguments.add(bookmarkStatuses[i].name());
        }
        selectionArguments = arguments.toArray(new String[arguments.size()]);
        bookmarkWhereClause = builder.toString();
      }
      try {
        cursor = db.query("bookmarks", BOOKMARK_COLUMNS, bookmarkWhereClause, selectionArguments, null, null, sort);
        if (cursor.moveToFirst()) {
          do {
            // These bookmarks are built without the status column, unlike the other bookmark
            // queries.
            bookmarks.add(new Bookmark(cursor.getString(BOOKMARK_CUSTOMER), cursor.getInt(BOOKMARK_CATALOG), cursor.getInt(BOOKMARK_PAGE), cursor.getString(BOOKMARK_REFID)));
          }
          while (cursor.moveToNext());
        }
      }
      finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      return bookmarks;
    }

    public List<Bookmark> getBookmarks(final CatalogID catalog) {
      List<Bookmark> bookmarks = new ArrayList<Bookmark>();
      Cursor cursor = null;
      String bookmarkWhereClause = "catalog = ?";
      // Matches on the catalog number alone, so bookmarks of every customer and page in that
      // catalog are returned.
      String[] selectionArguments = { "" + catalog.getCatalog() };      
      try {
        cursor = db.query("bookmarks", BOOKMARK_COLUMNS, bookmarkWhereClause, selectionArguments, null, null, null);
        if (cursor.moveToFirst()) {
          do {
            bookmarks.add(new Bookmark(cursor.getString(BOOKMARK_CUSTOMER), cursor.getInt(BOOKMARK_CATALOG), cursor.getInt(BOOKMARK_PAGE), cursor.getString(BOOKMARK_REFID), cursor.getString(BOOKMARK_STATUS)));
          }
          while (cursor.moveToNext());
        }
      }
      finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      return bookmarks;
    }
    
    public Bookmark getBookmark(final Article article) {
        return getBookmark(article.getCustomer(), article.getCatalog(), article.getPage(), article.getRefID());
    }

    public Bookmark getBookmark(final String customer, final int catalog, final int page, final String refID) {
      Bookmark bookmark = null;
      Cursor cursor = null;
      String[] args = getBookmarkArgs(customer, catalog, page, refID);      
      try {
        cursor = db.query("bookmarks", BOOKMARK_COLUMNS, bookmarkWhereClause, args, null, null, null);
        if (cursor.moveToFirst()) {
          // Only the first row is read; the four key fields make the match specific to one
          // article.
          bookmark = new Bookmark(cursor.getString(BOOKMARK_CUSTOMER), cursor.getInt(BOOKMARK_CATALOG), cursor.getInt(BOOKMARK_PAGE), cursor.getString(BOOKMARK_REFID), cursor.getString(BOOKMARK_STATUS));
        }
      }
      finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      return bookmark;
    }
    
    public void updateBookmark(Bookmark bookmark, Bookmark.BookmarkStatus bookmarkStatus) {
    	if (bookmark != null) {
    		// The lookup arguments are taken from the bookmark before its status is changed, and
    		// only the status differs in the values written back.
    		String[] args = getBookmarkArgs(bookmark);
    		bookmark.setStatus(bookmarkStatus);
    		db.update("bookmarks", bookmark.getInsertValues(), bookmarkWhereClause, args);
    	}
    }
    
    public void deleteBookmark(final Bookmark bookmark) {
      String[] args = getBookmarkArgs(bookmark.getCustomer(), bookmark.getCatalog(), bookmark.getPage(), bookmark.getRefID());
      db.delete("bookmarks", bookmarkWhereClause, args);
    }
    
    private String[] getBookmarkArgs(final Bookmark bookmark) {
    	return getBookmarkArgs(bookmark.getCustomer(), bookmark.getCatalog(), bookmark.getPage(), bookmark.getRefID());
    }
    
    /**
     * The array order must match the placeholders in bookmarkWhereClause: customer, catalog, page,
     * refid.
     */
    private String[] getBookmarkArgs(final String customer, final int catalog, final int page, final String refID) {
    	return new String[] { customer, "" + catalog, "" + page, refID };
    }

    public Map<CatalogID, List<Article>> getBookmarkedArticles() {
        // A TreeMap orders its keys by CatalogID, so CatalogID has to be comparable or putting a
        // key throws ClassCastException.
        Map<CatalogID, List<Article>> bookmarkedArticles = new TreeMap<CatalogID, List<Article>>();
        Cursor cursor = null;

        // Only bookmarks whose status is NEW or SYNCED are shown.
        List<Bookmark> bookmarks = getBookmarks(Bookmark.BookmarkStatus.NEW, Bookmark.BookmarkStatus.SYNCED);
        List<CatalogID> allCatalogs = getCatalogs(null, null, null);
        Map<Integer, CatalogID> catalogIDResolver = new HashMap<Integer, CatalogID>();
        try {
            for (Bookmark bookmark : bookmarks) {
                
                // Catalog numbers are resolved to full catalogs once and cached; a number with no
                // catalog is never cached, so the list is searched again for each such bookmark.
                if (!catalogIDResolver.containsKey(bookmark.getCatalog())) {
                    
                    for (CatalogID catalog : allCatalogs) {
                        if (catalog.getCatalog() == bookmark.getCatalog()) {
                            catalogIDResolver.put(catalog.getCatalog(), catalog);
                            break;
                        }
                    }
                }
                CatalogID catalog = catalogIDResolver.get(bookmark.getCatalog());
                // Bookmarks whose catalog is no longer stored are skipped, so they never appear in
                // the result.
                if (catalog == null) {
                    continue;
                }
                List<Article> articles = bookmarkedArticles.get(catalog);
                if (articles == null) {
                    articles = new ArrayList<Article>();
                    bookmarkedArticles.put(catalog, articles);
                }
                // TODO this could be done in one batch..
                String query = "catalogID" + " = ? AND " + "refid" + " = ?";
                String[] selectionArguments = { "" + catalog.getDatabaseID(), bookmark.getRefID() };

                // Articles are matched by the catalog's database ID and the bookmark's reference
                // ID; only the first row by page is added for each bookmark.
                cursor = db.query("articles", ARTICLE_COLUMNS, query, selectionArguments, null, null, "page" + " ASC", null);

                if (cursor.moveToFirst()) {
                    articles.add(getArticle(cursor, catalog));
                }
                // Each cursor is closed and cleared within the loop, so the finally block closes
                // only one left open when an exception interrupts an iteration.
                cursor.close();
                cursor = null;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookmarkedArticles;
    }

    private int deleteCatalogDataManually(final CatalogID catalog, 
                                          final String catalogDatabaseID, 
                                          final String articleID, 
                                          final String[] selectionArgs) {
        int rowsDeleted = 0;

        // Articles are read before any delete so their IDs are still available to find their
        // images.
        List<Article> articles = getArticles(catalog, null);
        // Every delete adds its count to the total, which deleteCatalogIDAndData treats as success
        // when it is at least one.
        rowsDeleted += db.delete("catalogs", catalogDatabaseID, selectionArgs);
        for (Article article : articles) {
            String[] imageSelectionArgs = { "" + article.getArticleID() };
            rowsDeleted += db.delete("images", articleID, imageSelectionArgs);
        }
        rowsDeleted += db.delete("articles", catalogDatabaseID, selectionArgs);
        rowsDeleted += db.delete("categories", catalogDatabaseID, selectionArgs);
        rowsDeleted += db.delete("hitzones", catalogDatabaseID, selectionArgs);
        rowsDeleted += db.delete("enrichments", catalogDatabaseID, selectionArgs);
        rowsDeleted += db.delete("sections", catalogDatabaseID, selectionArgs);
        return rowsDeleted;
    }

    private CatalogID getCatalog(final Cursor cursor) {
        // A catalog counts as an archive only when its type column is exactly "archive"; any other
        // value, null included, gives false.
        boolean archive = "archive".equals(cursor.getString(TYPE));
        int starInt = cursor.getInt(STAR);
        boolean starred = starInt == 1;
        return new CatalogID(cursor.getInt(CATALOG_ID), cursor.getString(CUSTOMER), cursor.getString(PUBLISHED),
                cursor.getInt(CATALOG), cursor.getInt(PAGES), cursor.getInt(VERSION), cursor.getInt(BYTES),
                cursor.getInt(HEIGHT), cursor.getInt(WIDTH), cursor.getString(TITLE)
                , cursor.getString(FOLDER_ID), archive, starred, cursor.getString(BOOKMARK), cursor.getString(PARTIAL));
    }

    private CatalogID getCatalog(final long catalogID) {
        CatalogID latestCatalog = null;
        Cursor cursor = null;
        try {
            cursor = db.query("catalogs", CATALOG_COLUMNS, "catalogID" + " = ?", new String[] {"" + catalogID}, null, null, null);
            if (cursor.moveToFirst()) {
                latestCatalog = getCatalog(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return latestCatalog;
    }

    /**
     * Adds star character (*) to end of input if it doesn't already end with a star or a quote.
     * 
     * @param searchString The input to modify.
     * @return The resulting String.
     */
    private String addWildCard(final String searchString) {
        String modifiedSearchString;
        // "news" gets a star appended and becomes "news*", while input already ending in a star or
        // a double quote is left as it is.
        if (searchString.endsWith("\"") || searchString.endsWith("*")) {
            if (searchString.endsWith("%")) {
                modifiedSearchString = searchString.substring(0, searchString.length() - 1);
            }
            else {
                modifiedSearchString = searchString;
            }
        }
        else {
            modifiedSearchString = searchString + "*";
        }
        return modifiedSearchString;
    }

    public static Article getArticle(final Cursor cursor, final CatalogID catalogID) {
        // Reads by the ARTICLE_* positions and takes the catalog from the argument, so the cursor
        // must have been queried with ARTICLE_COLUMNS in their given order; the last constructor
        // argument is passed as null.
        return new Article(cursor.getInt(ARTICLE_ID), catalogID, cursor.getInt(ARTICLE_PAGE), cursor.getString(ARTICLE_REFID), cursor.getString(ARTICLE_TITLE),
                cursor.getString(ARTICLE_PATH), cursor.getString(ARTICLE_BLURB), cursor.getString(ARTICLE_BY_LINE), cursor.getString(ARTICLE_CONTENT),
                cursor.getString(ARTICLE_EXTRA_CONTENT), cursor.getString(ARTICLE_SUBTITLE), cursor.getString(ARTICLE_SUPERTITLE), cursor.getInt(ARTICLE_Z_POSITION),
                cursor.getString(ARTICLE_EXTERNAL_ID), null);
    }   

    public static String [] getArticlesColumns() {
        // Callers get the array this class uses for its own article queries, so cursors they build
        // with it line up with getArticle.
        return ARTICLE_COLUMNS;
    }
}
