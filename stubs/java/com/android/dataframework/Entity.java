/*
 * Stand-in for the DataFramework library's Entity (see DataFramework): one row of a table, keyed by
 * its integer _id.
 */
package com.android.dataframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class Entity {

	private final String table;
	private long id;
	private final ContentValues values = new ContentValues();

	/** A new row, inserted by save(). */
	public Entity(String table) {
		this.table = table;
	}

	/** The stored row with this id. */
	public Entity(String table, long id) {
		this.table = table;
		this.id = id;
		Cursor c = DataFramework.getInstance().db.query(table, null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		if (c.moveToFirst())
			DatabaseUtils.cursorRowToContentValues(c, values);
		c.close();
	}

	Entity(String table, Cursor c) {
		this.table = table;
		DatabaseUtils.cursorRowToContentValues(c, values);
		this.id = values.getAsLong("_id");
	}

	public long getId() {
		return id;
	}

	/** Values go in as text; the columns' types turn numbers back into numbers. */
	public void setValue(String name, Object value) {
		values.put(name, value == null ? null : value.toString());
	}

	/** "" for an empty column. */
	public String getString(String name) {
		String value = values.getAsString(name);
		return value == null ? "" : value;
	}

	public Long getLong(String name) {
		return values.getAsLong(name);
	}

	public Integer getInt(String name) {
		return values.getAsInteger(name);
	}

	/** Inserts a new row, or updates the stored one. */
	public void save() {
		if (id == 0)
			id = DataFramework.getInstance().db.insert(table, null, values);
		else
			DataFramework.getInstance().db.update(table, values, "_id = ?", new String[] { String.valueOf(id) });
	}
}
