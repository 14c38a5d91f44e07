/*
 * Stores search history as rows of text in an SQLite database. init hands out one shared helper
 * per Application. Every query method first passes its table name through table(), so only the two
 * constant names ever reach SQL and any other name throws IllegalArgumentException.
 * selectSearchRecord returns records newest first. Duplicates are not rejected on insert, so
 * callers avoid them by checking recordisExist before insertSearchRecord.
 */
package com.zenrolia.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search history of the doctor and hospital search screens, one table each.
 */
public class DBHelper extends SQLiteOpenHelper {
	public static final String DOCTOR_SEARCH = "doctor_search";
	public static final String HOSPITAL_SEARCH = "hospital_search";

	private static DBHelper instance;
	private final Context appContext;

	private DBHelper(Context appContext) {
		super(appContext, "search_record.db", null, 1);
		this.appContext = appContext;
	}

	/** One helper per application (a new Application, as in each Robolectric test, gets its own). */
	public static synchronized DBHelper init(Context context) {
		Context appContext = context.getApplicationContext();
		// Comparing application contexts rebuilds the helper when a different Application asks,
		// instead of returning one bound to an old context.
		if (instance == null || instance.appContext != appContext) {
			instance = new DBHelper(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : new String[] { DOCTOR_SEARCH, HOSPITAL_SEARCH }) {
			// AUTOINCREMENT ids keep growing, so ordering by _id DESC in selectSearchRecord puts
			// the latest insert first.
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, record TEXT NOT NULL)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the matching constant, never the caller's own string, so table names in SQL come
	 * only from this class.
	 */
	private static String table(String name) {
		if (DOCTOR_SEARCH.equals(name)) {
			return DOCTOR_SEARCH;
		}
		if (HOSPITAL_SEARCH.equals(name)) {
			return HOSPITAL_SEARCH;
		}
		throw new IllegalArgumentException("unknown table " + name);
	}

	public List<Map<String, Object>> selectSearchRecord(String table) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Each row becomes a map with the single key "record"; an empty table yields an empty
		// list, never null.
		Cursor cursor = getReadableDatabase().query(table(table), new String[] { "record" }, null, null, null, null, "_id DESC");
		try {
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("record", cursor.getString(0));
				list.add(map);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public boolean recordisExist(String table, String record) {
		// The record is bound as an argument and compared exactly, case included; the cursor is
		// closed in finally even though only its count is read.
		Cursor cursor = getReadableDatabase().query(table(table), new String[] { "_id" }, "record = ?", new String[] { record }, null, null, null);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	public void insertSearchRecord(String table, String record) {
		ContentValues values = new ContentValues();
		values.put("record", record);
		getWritableDatabase().insert(table(table), null, values);
	}

	public void clearSearchRecord(String table) {
		getWritableDatabase().delete(table(table), null, null);
	}
}
