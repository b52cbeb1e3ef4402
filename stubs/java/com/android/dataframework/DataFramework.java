/*
 * Stand-in for the DataFramework library, which no registry here serves: only the members that the
 * app calls, on Android's SQLite. The tables come from the SQL schema resource handed to open().
 */
package com.android.dataframework;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class DataFramework {

	private static final DataFramework instance = new DataFramework();
	SQLiteDatabase db;

	public static DataFramework getInstance() {
		return instance;
	}

	/**
	 * Opens the app's database, creating it when missing, and runs the schema's statements (";"
	 * between them) on it.
	 */
	public void open(Context context, int schema) {
		if (db != null)
			db.close();
		db = context.openOrCreateDatabase(context.getPackageName() + ".db", Context.MODE_PRIVATE, null);
		Scanner statements = new Scanner(context.getResources().openRawResource(schema), "UTF-8").useDelimiter(";");
		while (statements.hasNext()) {
			String sql = statements.next().trim();
			if (!sql.isEmpty())
				db.execSQL(sql);
		}
		statements.close();
	}

	public List<Entity> getEntityList(String table, String where) {
		return getEntityList(table, where, null);
	}

	public List<Entity> getEntityList(String table, String where, String orderBy) {
		List<Entity> list = new ArrayList<Entity>();
		Cursor c = db.query(table, null, where, null, null, null, orderBy);
		while (c.moveToNext())
			list.add(new Entity(table, c));
		c.close();
		return list;
	}
}
