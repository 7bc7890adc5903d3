/*
 * Wraps a SQLiteOpenHelper around the notes database. open must run before any query, since it
 * creates the helper and sets mDb; close releases it. mDb and the schema text are package-visible
 * so the backup code and the tests can read and write the table directly.
 */
package com.studio.tools.one.a.notes;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's notes database: one table of notes, each with a title and a body.
 */
public class NotesDbAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";

	static final String DATABASE_TABLE = "notes";
	/**
	 * Also run on a fresh backup file, so the backup always has the same columns as the app's
	 * table.
	 */
	static final String DATABASE_CREATE = "create table notes (_id integer primary key autoincrement, "
			+ "title text not null, body text not null);";
	private static final String DATABASE_NAME = "data";
	private static final int DATABASE_VERSION = 1;

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public NotesDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public NotesDbAdapter open() {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public Cursor fetchAllNotes() {
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_TITLE, KEY_BODY},
				null, null, null, null, null);
	}

	public int numberOfNotes() {
		// queryNumEntries returns a long, and the cast to int keeps counts up to
		// Integer.MAX_VALUE.
		return (int) DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE);
	}
}
