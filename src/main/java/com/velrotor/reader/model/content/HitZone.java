/*
 * Represents a row of the hitzones table tying a reference id, path and page to a catalog, with
 * the shared fields held by Zone. getInsertValues maps those fields to columns for insertion under
 * getTableName. The table's UNIQUE clause rejects a second row with the same catalog, refid, path
 * and page, and rows are removed when their catalog is deleted.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * Java object representing the hitzones table.
 *
 */
public class HitZone extends Zone implements Container {
    
    private static final String TAG = HitZone.class.toString();
    private static final long serialVersionUID = -6267503588737662562L;
    
    public static final String CREATE_HITZONE_TABLE = "CREATE TABLE IF NOT EXISTS hitzones(catalogID int, refid text, path text, page int, z_position int, FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, UNIQUE (catalogID, refid, path, page))";
    public static final String HITZONE_TABLE_NAME = "hitzones";

    public static final String REFID = "refid";
    public static final String PATH = "path";
    public static final String PAGE = "page";

    private final CatalogID catalogID;
    
    public HitZone(CatalogID catalogID, String refID, String path, int page, int z_position){
        super(refID, path, page, z_position);
        this.catalogID = catalogID;
    }
    
    public CatalogID getCatalogID(){
        return this.catalogID;
    }
    
    
    @Override
    public String getTableName() {
        return HITZONE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues vls = new ContentValues();
        // The column stores the catalog's database id, not the CatalogID object.
        vls.put("catalogID", catalogID.getDatabaseID());
        vls.put(REFID, refID);
        vls.put(PATH, path);
        vls.put(PAGE, page);
        vls.put("z_position", zPosition);
        return vls;
    }

}
