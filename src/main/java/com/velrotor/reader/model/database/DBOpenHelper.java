/*
 * Creates and migrates the app's SQLite schema through Android's SQLiteOpenHelper. A fresh install
 * gets every table in its latest shape from onCreate. An existing database is brought forward by
 * onUpgrade, which runs, in ascending order, each numbered step whose version is above the stored
 * one. Steps that change article columns only set a flag, so the full-text table is rebuilt from
 * the articles table once, at the end. A static flag tells other code while an upgrade is running,
 * and onOpen turns on foreign key enforcement so the cascading deletes declared on the child
 * tables take effect.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.utilities.AdUtility;

public class DBOpenHelper extends SQLiteOpenHelper {

    private final static String TAG = DBOpenHelper.class.toString();

    //Database version is changed every time the database is altered in a way that requires it to be updated
    /*
    Version 2: Added column byline to articles table, re-created FTS table
    Version 3: Added column star to catalog table
    Version 5: Added column bookmark to catalog table
    Version 6: Added column timesShown to ads table
    Version 7: Added column tracking to ads table
    Version 8: Added column colors to categories table
    Version 9: Added column extra to articles table
    Version 10: Added columns 'supertitle' and 'subtitle' to articles
                Updating FTS table to match
    Version 11: Added column type to catalogs
    Version 12: Updating FTS table
    Version 13: Re-created ads table and created adsource table
    Version 14: Re-created hitzones table to reflect UNIQUE (catalogID,refid,path,page)
    Version 15: Added enrichments table
    Version 16: Added z_position (int) to articles, hitzones and enrichments
    Version 17: Updating FTS table
    Version 18: Added bookmarks table and column partialcontent to catalogs
    Version 19: added Unique index on bookmark refId
    Version 20: Added external_id (varchar(64)) to articles table
    Version 21: Added date_from and date_to (varchar(20)) to ads table
     */
    public static final int DATABASE_VERSION_CURRENT = 21;
    /**
     * Each constant is the schema version a step brings the database to. There is no version four,
     * so a database stored at version three goes straight from the star column step to the
     * bookmark column step.
     */
    private static final int VERSION_TWO = 2;
    private static final int VERSION_THREE = 3;
    private static final int VERSION_FIVE = 5;
    private static final int VERSION_SIX = 6;
    private static final int VERSION_SEVEN = 7;
    private static final int VERSION_EIGHT = 8;
    private static final int VERSION_NINE = 9;
    private static final int VERSION_TEN = 10;
    private static final int VERSION_ELEVEN = 11;
    private static final int VERSION_TWELVE = 12;
    private static final int VERSION_THIRTEEN = 13;
    private static final int VERSION_FOURTEEN = 14;
    private static final int VERSION_FIFTEEN = 15;
    private static final int VERSION_SIXTEEN = 16;
    private static final int VERSION_SEVENTEEN = 17;
    private static final int VERSION_EIGHTEEN = 18;
    private static final int VERSION_NINETEEN = 19;
    private static final int VERSION_TWENTY = 20;
    private static final int VERSION_TWENTY_ONE = 21;
    /**
     * Static so isUpgrading can be queried without an instance; it is set as onUpgrade starts and
     * cleared after its last step.
     */
    private static boolean upgrading = false;

    /**
     * Used to look up log message resources and to delete downloaded ad files in the version
     * thirteen step.
     */
    private final Context context;

    /**
     * The version passed to super is compared with the version stored in the database file to
     * decide whether onCreate or onUpgrade runs on first access.
     */
    public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context= context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a database with no stored version, so the statements here must already
        // describe the current schema; onUpgrade is not run afterwards. The catalogs table is
        // created first because the tables below declare foreign keys to it.
        db.execSQL(CatalogID.CATALOG_CREATE_TABLE_SQL);
        // The UNIQUE pair (catalogID, refid) means a catalog cannot hold two articles with the
        // same refid; the foreign key removes a catalog's articles when the catalog row is
        // deleted, once foreign keys are on.
        db.execSQL("CREATE TABLE IF NOT EXISTS articles (article_id INTEGER PRIMARY KEY AUTOINCREMENT, catalogID int, page int, refid text, title blurb, path text, blurb blurb, content blurb, byline text, extra text,subtitle blurb, supertitle text, z_position int, external_id varchar(64), FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid))");
        // Image rows hang off articles rather than catalogs, so deleting a catalog cascades
        // through articles to their images.
        db.execSQL("CREATE TABLE IF NOT EXISTS images (article_id int, small text, medium text, large text, caption text, width int, height int, FOREIGN KEY (article_id) REFERENCES articles(article_id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS categories(catalogID int, first int, last int, name text, colors text, FOREIGN KEY(catalogID) REFERENCES catalogs( catalogID) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS hitzones(catalogID int, refid text, path text, page int, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");
        db.execSQL("CREATE TABLE IF NOT EXISTS enrichments(catalogID int, refid text, path text, page int, url text, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");
        db.execSQL("CREATE TABLE IF NOT EXISTS sections (catalogID int, first int, last int, width int, height int, name text, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE)");
        // The ads and adsource tables are also recreated, with these exact definitions, by the
        // version thirteen upgrade step.
        db.execSQL("CREATE TABLE IF NOT EXISTS ads(ad_id INTEGER PRIMARY KEY AUTOINCREMENT, type int, folder text, pages text, catalogs text, date_from varchar(20), date_to varchar(20), name text, url text, timesShown int, tracking text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS adsource(id int, source text, type text, resolution text, orientation text, width int, height int);");
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks(customer text, catalog int, page int, refid text UNIQUE, status text);");

        // The FTS3 virtual table keeps a searchable copy of article text plus image captions. The
        // same column list is repeated in upgradeToVersionTwo and updateFTSDatabase and must stay
        // identical in all three places.
        db.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS3 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are independent ifs rather than else-ifs so every step above oldVersion runs. For
        // example, oldVersion 15 runs the steps for 16 through 21 and then rebuilds the full-text
        // table.
        upgrading=true;
        // Collects requests from several steps so the full-text table is dropped and refilled at
        // most once, after every article column exists.
        boolean doUpdateFTSDatabase=false;
        if (oldVersion < VERSION_TWO) {
            upgradeToVersionTwo(db);
        }
        if (oldVersion < VERSION_THREE) {
            upgradeToVersionThree(db);
        }
        if (oldVersion < VERSION_FIVE) {
            upgradeToVersionFive(db);
        }
        if (oldVersion < VERSION_SIX) {
            upgradeToVersionSix(db);
        }
        if (oldVersion < VERSION_SEVEN) {
            upgradeToVersionSeven(db);
        }
        if (oldVersion < VERSION_EIGHT) {
            upgradeToVersionEight(db);
        }
        if (oldVersion < VERSION_NINE) {
            // Steps that add article columns need the full-text table refilled so its rows carry
            // the new fields.
            doUpdateFTSDatabase=true;
            upgradeToVersionNine(db);
        }
        if (oldVersion < VERSION_TEN) {
            doUpdateFTSDatabase=true;
            upgradeToVersionTen(db);
        }
        if (oldVersion < VERSION_ELEVEN) {
            upgradeToVersionEleven(db);
        }
        if (oldVersion < VERSION_TWELVE) {
            // Versions twelve and seventeen changed only the full-text table, so their whole step
            // is the rebuild request.
            doUpdateFTSDatabase=true;
        }
        // Local ad files are deleted before the ads table is dropped, so no files remain for rows
        // that no longer exist. The new table already includes date_from and date_to, which is why
        // the version twenty-one step must check for those columns first.
        if (oldVersion < VERSION_THIRTEEN) {
            AdUtility.deleteLocalAdFiles(context);
            db.execSQL("DROP TABLE ads");
            db.execSQL("CREATE TABLE IF NOT EXISTS ads(ad_id INTEGER PRIMARY KEY AUTOINCREMENT, type int, folder text, pages text, catalogs text, date_from varchar(20), date_to varchar(20), name text, url text, timesShown int, tracking text);");
            db.execSQL("CREATE TABLE IF NOT EXISTS adsource(id int, source text, type text, resolution text, orientation text, width int, height int);");
        }
        if (oldVersion < VERSION_FOURTEEN) {
            upgradeToVersionFourteen(db);
        }
        if (oldVersion < VERSION_FIFTEEN) {
            upgradeToVersionFifteen(db);
        }
        if (oldVersion < VERSION_SIXTEEN) {
            // oldVersion is passed on because whether enrichments and hitzones still lack
            // z_position depends on the version the database started at.
            upgradeToVersionSixteen(db, oldVersion);
        }
        if (oldVersion < VERSION_SEVENTEEN) {
            doUpdateFTSDatabase=true;
        }
        if (oldVersion < VERSION_EIGHTEEN) {
            upgradeToVersionEighteen(db);
        }
        if (oldVersion < VERSION_NINETEEN) {
            upgradeToVersionNineteen(db);
        }
        if (oldVersion < VERSION_TWENTY) {
            upgradeToVersionTwenty(db);
        }
        if (oldVersion < VERSION_TWENTY_ONE) {
            upgradeToVersionTwentyOne(db);
        }
        // The rebuild runs after all column additions, so the article query inside it sees the
        // final articles schema.
        if (doUpdateFTSDatabase) {
            updateFTSDatabase(db);
            Log.d(TAG,"FTS database updated to newest version ("+VERSION_TWENTY_ONE+").");
        }
        upgrading=false;
    }

    /**
     * Adds the two date columns only where they are missing. A database that passed through the
     * version thirteen step already has them, and a second ADD COLUMN with the same name would
     * fail.
     */
    private void upgradeToVersionTwentyOne(SQLiteDatabase sqLiteDatabase) {
        String sqlStatement;
        if (checkColumnCreate(sqLiteDatabase, "ads", "date_from")) {
            sqlStatement = "ALTER TABLE ads ADD COLUMN date_from varchar(20)";
            sqLiteDatabase.execSQL(sqlStatement);
            Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_TWENTY_ONE,sqlStatement));
        }
        if (checkColumnCreate(sqLiteDatabase, "ads", "date_to")) {
            sqlStatement = "ALTER TABLE ads ADD COLUMN date_to varchar(20)";
            sqLiteDatabase.execSQL(sqlStatement);
            Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_TWENTY_ONE,sqlStatement));
        }
    }

    private void upgradeToVersionTwenty(SQLiteDatabase sqLiteDatabase) {
        String sqlStatement;
        // Same guard as the date columns: the ALTER runs only when table_info lists no external_id
        // column.
        boolean create = checkColumnCreate(sqLiteDatabase, "articles", "external_id");
        if (create) {
            sqlStatement = "ALTER TABLE articles ADD COLUMN external_id varchar(64)";
            sqLiteDatabase.execSQL(sqlStatement);
            Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_TWENTY,sqlStatement));
        }
    }

    private void upgradeToVersionNineteen(SQLiteDatabase sqLiteDatabase) {
        // A unique index cannot be built over duplicate values, so creation depends on bookmarks
        // holding distinct refid values. The version eighteen table already declares refid UNIQUE,
        // which keeps that true for rows inserted since.
        String sqlStatement = "CREATE UNIQUE INDEX bookmarks_refid ON bookmarks(refid)";
        sqLiteDatabase.execSQL(sqlStatement);
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_NINETEEN,sqlStatement));
    }

    private void upgradeToVersionEighteen(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS bookmarks(customer text, catalog int, page int, refid text UNIQUE, status text);");
        // The DEFAULT fills every existing catalog row with the Full constant's name, so catalogs
        // stored before this version read as having full content.
        String sqlStatement = "ALTER TABLE catalogs ADD COLUMN partialcontent varchar(16) DEFAULT '"+ AbstractCatalogData.PartialContent.Full.name()+"'";
        sqLiteDatabase.execSQL(sqlStatement);
        Log.d(TAG, context.getString(R.string.log_debug_upgrade_to_version,VERSION_EIGHTEEN,sqlStatement));
    }

    /**
     * The articles column is always added. Enrichments and hitzones get it only if they existed
     * before this run, because the version fourteen and fifteen steps create those tables with
     * z_position already in place.
     */
    private void upgradeToVersionSixteen(SQLiteDatabase sqLiteDatabase, int oldVersion) {
        String sqlStatement= "ALTER TABLE articles ADD COLUMN z_position int";
        sqLiteDatabase.execSQL(sqlStatement);
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_SIXTEEN, sqlStatement));
        // For example, oldVersion 14 skips this, since enrichments was just created with
        // z_position in the same upgrade, but still alters hitzones.
        if (oldVersion >= VERSION_FIFTEEN) {
            sqlStatement= "ALTER TABLE enrichments ADD COLUMN z_position int";
            sqLiteDatabase.execSQL(sqlStatement);
            Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_SIXTEEN, sqlStatement));
        }
        if (oldVersion >= VERSION_FOURTEEN) {
            sqlStatement= "ALTER TABLE hitzones ADD COLUMN z_position int";
            sqLiteDatabase.execSQL(sqlStatement);
            Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_SIXTEEN, sqlStatement));
        }
    }

    private void upgradeToVersionFifteen(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS enrichments(catalogID int, refid text, path text, page int, url text, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");
    }

    private void upgradeToVersionFourteen(SQLiteDatabase sqLiteDatabase) {
        // Rebuilds hitzones to add the four-column UNIQUE constraint. SQLite cannot add a
        // constraint to an existing table, so rows are copied into memory, the table is dropped
        // and recreated, and the rows are inserted again.
        String[] HITZONES_COLUMNS = {"catalogID", "refid", "path", "page"};
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query("hitzones", HITZONES_COLUMNS, null, null, null, null, null);
            List<ContentValues> rows = new ArrayList<>();
            // Only the four original columns are read; the recreated rows get a null z_position.
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("catalogID", cursor.getInt(0));
                    contentValues.put("refid", cursor.getString(1));
                    contentValues.put("path", cursor.getString(2));
                    contentValues.put("page", cursor.getInt(3));
                    rows.add(contentValues);
                } while (cursor.moveToNext());
            }
            sqLiteDatabase.execSQL("DROP TABLE hitzones");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS hitzones(catalogID int, refid text, path text, page int, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))");
            // SQLiteDatabase.insert returns -1 on a constraint conflict instead of throwing, so of
            // two rows with the same catalogID, refid, path and page only the first is kept.
            for (ContentValues contentValues : rows) {
                sqLiteDatabase.insert("hitzones", null, contentValues);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void upgradeToVersionEleven(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE catalogs ADD COLUMN type VARCHAR(15)");
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_ELEVEN, "ALTER TABLE catalogs ADD COLUMN type VARCHAR(15)"));
    }
    private void upgradeToVersionTen(SQLiteDatabase sqLiteDatabase) {
        // The shared prefix is saved so the second statement can be built from it after the first
        // has been appended to.
        String sqlStatement="ALTER TABLE articles ADD COLUMN ";
        String sqlStatementSave=sqlStatement;
        sqlStatement+="subtitle BLURB";
        sqLiteDatabase.execSQL(sqlStatement);
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_TEN, sqlStatement));

        sqlStatement=sqlStatementSave+"supertitle TEXT";
        sqLiteDatabase.execSQL(sqlStatement);
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_TEN, sqlStatement));
    }

    private void upgradeToVersionNine(SQLiteDatabase sqLiteDatabase) {
        String sqlStatement="ALTER TABLE articles ADD COLUMN ";
        sqlStatement+="extra TEXT";
        sqLiteDatabase.execSQL(sqlStatement);
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_NINE, sqlStatement));
    }

    private void upgradeToVersionEight(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE categories ADD COLUMN colors text");
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_EIGHT, "ALTER TABLE categories ADD COLUMN colors text"));
    }

    private void upgradeToVersionSeven(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE ads ADD COLUMN tracking text");
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_SEVEN, "ALTER TABLE ads ADD COLUMN tracking text"));
    }

    private void upgradeToVersionSix(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE ads ADD COLUMN timesShown INT DEFAULT 0");
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_SIX,"ALTER TABLE ads ADD COLUMN timesShown INT DEFAULT 0"));
    }

    private void upgradeToVersionFive(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE catalogs ADD COLUMN bookmark VARCHAR(60)");
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_FIVE, "ALTER TABLE catalogs ADD COLUMN bookmark VARCHAR(60)"));
    }

    private void upgradeToVersionThree(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE catalogs ADD COLUMN star INT DEFAULT 0");
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_THREE, "ALTER TABLE catalogs ADD COLUMN star INT DEFAULT 0"));
    }

    private void upgradeToVersionTwo(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE articles ADD COLUMN byline TEXT");
        // Drops and recreates the full-text table so it has the byline column. Existing search
        // rows are not copied here; they come back only when a later step requests the rebuild.
        sqLiteDatabase.execSQL("DROP TABLE fts_table");
        sqLiteDatabase.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS3 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");
        Log.d(TAG,context.getString(R.string.log_debug_upgrade_to_version,VERSION_TWO, "ALTER TABLE articles ADD COLUMN byline TEXT"));
    }

    private void updateFTSDatabase(SQLiteDatabase sqLiteDatabase) {
        // Drop and recreate empties the search index; the loop below refills it from every row of
        // articles.
        sqLiteDatabase.execSQL("DROP TABLE fts_table");
        sqLiteDatabase.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS3 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");
        // The column list comes from DatabaseHelper so getArticle can read this cursor in the
        // layout it expects.
        Cursor cursor = sqLiteDatabase.query("articles",
                DatabaseHelper.getArticlesColumns(), null, null, null,null,null,null);
        while (cursor.moveToNext()) {
            Article article = DatabaseHelper.getArticle(cursor, null);
            // The second argument is read from position 1 of that column list, so reordering the
            // list would change what is indexed here.
            ContentValues cv = article.getFTSValues(article.getArticleID(), cursor.getInt(1));
            sqLiteDatabase.insert("fts_table",null,cv);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Lets other code check whether onUpgrade is still running.
     */
    public static boolean isUpgrading() {
        return upgrading;
    }

    private boolean checkColumnCreate(SQLiteDatabase db, String table, String column) {
        boolean create = true;
        Cursor ti = db.rawQuery("PRAGMA table_info('"+table+"')",null);
        if (ti.moveToFirst()) {
            do {
                // For example, with ads holding date_from, the matching row sets create to false
                // and the loop stops early.
                if (column.equals(ti.getString(1))) {
                    create = false;
                    break;
                }
            } while (ti.moveToNext());
        }
        return create;
    }
}
