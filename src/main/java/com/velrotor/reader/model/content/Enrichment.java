/*
 * A positioned zone on a catalog page, identified by reference id, path and page, that carries a
 * URL and is stored as an enrichments row tied to its catalog.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

public class Enrichment extends Zone implements Container {

	public static final String ENRICHMENT_TABLE_NAME = "enrichments";
	public static final String REFID = "refid";
	public static final String PATH = "path";
	public static final String PAGE = "page";
	public static final String URL = "url";

	/**
	 * The UNIQUE clause allows one row per catalog, reference id, path and page, and the cascading
	 * foreign key removes these rows with their catalog.
	 */
	public static final String CREATE_ENRICHMENT_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + ENRICHMENT_TABLE_NAME + 
			"(" 
			+ 
			CatalogID.CATALOG_ID + " int, "
			+
			REFID + " text, " 
			+ 
			PATH + " text, " 
			+
			PAGE + " int, " 
			+
			URL + " text, "
			+
			"z_position int, "
			+			
			"FOREIGN KEY(" + CatalogID.CATALOG_ID + ") REFERENCES " + "catalogs" + "(" +  CatalogID.CATALOG_ID + ") ON DELETE CASCADE, "
			+ 
			"UNIQUE (" + CatalogID.CATALOG_ID +", " + REFID + ", "+ PATH + ", " + PAGE + ")" + 
			")";

	private final CatalogID catalogID;
	private final String url;
	
	public Enrichment(CatalogID catalogID, String refID, String path, int page, String url, int z_position) {
		super(refID, path, page, z_position);

		this.catalogID = catalogID;
		this.url = url;
	}

	@Override
	public String getTableName() {
		return ENRICHMENT_TABLE_NAME;
	}

	@Override
	public ContentValues getInsertValues() {
		ContentValues contentValues = new ContentValues();

		// refID, path, page and zPosition are inherited fields set through the Zone constructor;
		// the catalog's database id must be assigned before this is called.
		contentValues.put(CatalogID.CATALOG_ID, catalogID.getDatabaseID());
		contentValues.put(REFID, refID);
		contentValues.put(PATH, path);
		contentValues.put(PAGE, page);
		contentValues.put(URL, url);
		contentValues.put("z_position", zPosition);

		return contentValues;
	}

	public String getUrl() {
		return url;
	}
}
