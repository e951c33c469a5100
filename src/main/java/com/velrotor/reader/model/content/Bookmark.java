/*
 * Models a per-page bookmark for a customer's catalog and converts it to and from an SQLite row
 * and a JSON object. A bookmark starts as NEW. The row stores the full status name, but the JSON
 * form carries only a void flag, so reading JSON yields DELETE or SYNCED and never NEW.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for describing bookmarks
 */
public class Bookmark implements Container, Serializable{

	/**
	 * The status column stores these names, and the String constructor reads them back with
	 * valueOf, so renaming a constant makes rows stored earlier unreadable.
	 */
	public enum BookmarkStatus {NEW,DELETE,SYNCED};

	// Database stuff
	public static final String BOOKMARK_TABLE_NAME = "bookmarks";
	public static final String CUSTOMER = "customer";
	public static final String CATALOG = "catalog";
	public static final String PAGE = "page";
	public static final String REFID = "refid";
	public static final String STATUS = "status";
	/**
	 * REFID is declared UNIQUE, so the table holds at most one row per reference id.
	 */
	public static final String CREATE_BOOKMARKS_TABLE = "CREATE TABLE IF NOT EXISTS " 
		+ BOOKMARK_TABLE_NAME 
		+ "("
		+ CUSTOMER + " text, " 
		+ CATALOG + " int, " 
		+ PAGE + " int, "
		+ REFID + " text UNIQUE, " 
		+ STATUS + " text"
		+ ");";

	// Fields
	private static final String TAG = Bookmark.class.toString();
	private final String customer;
	private final int catalog;
	private final int page;
	private final String refID;
	private BookmarkStatus status;

	public Bookmark(String customer, int catalog, int page, String refID) {
		this(customer, catalog, page, refID, BookmarkStatus.NEW);
	}

	/**
	 * The status text must match a constant name exactly, e.g. "SYNCED"; any other string,
	 * including a lower-case one, makes valueOf throw IllegalArgumentException.
	 */
	public Bookmark(String customer, int catalog, int page, String refID, String status) {
		this(customer, catalog, page, refID, BookmarkStatus.valueOf(status));
	}

	public Bookmark(String customer, int catalog, int page, String refID, BookmarkStatus status) {
		this.customer = customer;
		this.catalog = catalog;
		this.page = page;
		this.refID = refID;
		this.status = status;
	}

	/* Container implementations */
	public String getTableName() {
		return BOOKMARK_TABLE_NAME;
	}

	/**
	 * Status is stored by its enum name, which is the form the String constructor needs to rebuild
	 * the bookmark from a row.
	 */
	public ContentValues getInsertValues() {
		ContentValues cv = new ContentValues();
		cv.put(CUSTOMER, customer);
		cv.put(CATALOG, catalog);
		cv.put(PAGE, page);
		cv.put(REFID, refID);
		cv.put(STATUS, status.name());
		return cv;
	}

	//Getters

	public String getCustomer() {
		return customer;
	}

	public int getCatalog() {
		return catalog;
	}

	public int getPage() {
		return page;
	}

	public String getRefID() {
		return refID;
	}

	public void setStatus(BookmarkStatus status) {
		this.status = status;
	}

	public BookmarkStatus getStatus() {
		return status;
	}

	public String toString(){
		return "Bookmark (" + Integer.toHexString(hashCode()) + "): customer " + customer + ", catalog: " + catalog + ", page: " + page + ", refid: " + refID;
	}

	private static final String KEY_CAT ="catalog";
	private static final String KEY_CUST="customer";
	private static final String KEY_PAG="page";
	private static final String KEY_REF="refid";
	private static final String KEY_VOID = "void";

	/**
	 * Only DELETE maps to void 1; NEW and SYNCED both serialize as 0, so the JSON carries no state
	 * beyond deletion.
	 */
	public JSONObject toJson() throws JSONException{
		JSONObject j=new JSONObject();
		j.put(KEY_CUST,customer);
		j.put(KEY_CAT,catalog);
		j.put(KEY_PAG,page);
		j.put(KEY_REF,refID);
		if(status == BookmarkStatus.DELETE){
			j.put(KEY_VOID, 1);
		} else {
			j.put(KEY_VOID, 0);
		}
		return j;
	}


	public static Bookmark json2bookmark(JSONObject j) throws JSONException{
		Object voidFlag = j.get(KEY_VOID);
		// The void flag may be a number or a boolean. Any non-zero number counts as void, e.g. 2
		// gives DELETE. Anything else is read with getBoolean, which throws JSONException when the
		// value is not a boolean.
		boolean isVoid = voidFlag instanceof Number ? ((Number) voidFlag).intValue() != 0 : j.getBoolean(KEY_VOID);
		BookmarkStatus status = isVoid ? BookmarkStatus.DELETE : BookmarkStatus.SYNCED;
		return new Bookmark(j.getString(KEY_CUST), j.getInt(KEY_CAT),j.getInt(KEY_PAG),j.getString(KEY_REF), status);
	}
}
