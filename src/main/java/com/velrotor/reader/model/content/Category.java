/*
 * Describes a named page range, first to last, within a stored catalog, with optional colors, and
 * writes it as a categories row linked to that catalog's database id.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.graphics.Color;

public class Category implements Container, PaperPart {

	public static final String NAME = "name";
	public static final String FIRST = "first";
	public static final String LAST = "last";
	public static final String COLORS = "colors";
	public static final String CATEGORY_TABLE_NAME = "categories";
	/**
	 * Rows reference catalogs with ON DELETE CASCADE, so they are removed along with their catalog
	 * when SQLite foreign key enforcement is on.
	 */
	public static final String CREATE_TABLE_STATEMENT = ""
			+ "CREATE TABLE IF NOT EXISTS " + Category.CATEGORY_TABLE_NAME + "("
			+ "catalogID int, " 
			+ FIRST + " int, " 
			+ LAST + " int, " 
			+ NAME + " text, " 
			+ COLORS + " text, "
			+ "FOREIGN KEY(catalogID) REFERENCES " + "catalogs" + "( catalogID) ON DELETE CASCADE"
			+ ")";

	private static final String TAG = Category.class.toString();

	private final String name;
	private final int first;
	private final int last;
	private final String colors;
	private final CatalogID catalogID;
	private Integer color;
	
	public Category(CatalogID catalogID, int first, int last, String name, String colors) {
		this.catalogID = catalogID;
		this.first = first;
		this.last = last;
		this.name = name;
		this.colors = colors;
	}

	@Override
	public int getFirst() {
		return first;
	}

	@Override
	public int getLast() {
		return last;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return A comma separated list
	 */
	public String getColors() {
		return colors;
	}

	/**
	 * Parses only the first comma-separated entry, prefixed with '#': "FF0000,00FF00" gives the
	 * color for "#FF0000". Null or empty colors return null. An entry Color.parseColor cannot read
	 * makes it throw IllegalArgumentException.
	 */
	public Integer getColor() {
		if(colors != null && colors.length() > 0) {
			String[] colorString = colors.split(",");
			color = Color.parseColor("#"+colorString[0]);						
		}
		return color;
	}
	
	@Override
	public String getTableName() {
		return CATEGORY_TABLE_NAME;
	}

	@Override
	public ContentValues getInsertValues() {
		ContentValues cv = new ContentValues();
		// The row links to whatever database id the catalog currently holds, so that id must
		// already be assigned.
		cv.put(CatalogID.CATALOG_ID, catalogID.getDatabaseID());
		cv.put(FIRST, first);
		cv.put(LAST, last);
		cv.put(NAME, name);
		cv.put(COLORS, colors);		
		return cv;
	}

	public String toString() {
		return name + " from " + first + " to " + last;
	}

	public CatalogID getCatalogID() {
		return catalogID;
	}
}
