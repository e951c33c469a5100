package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * Interface for database content
 */
public interface Container {
	/**
	 * @return Name/destination of this container in the database
	 */
	public String getTableName();
	
	/**
	 * @return A ContentValue object for easy commiting objects to SQLite
	 */
	public ContentValues getInsertValues();
}
