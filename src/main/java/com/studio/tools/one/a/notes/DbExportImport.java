/*
 * Copies every row of the notes table between the app's database and a backup SQLite file through
 * one shared loop. Export rebuilds the backup from scratch with the app's schema. Import empties
 * the app's table and refills it in one transaction. Both turn an SQLException into false and
 * close whatever they opened.
 */
package com.studio.tools.one.a.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

/**
 * Backs the notes up to one fixed SQLite file on external storage and brings them back. Rows are
 * copied through SQL, so a NotesDbAdapter that is already open sees an import at once.
 */
public class DbExportImport {
	static final String BACKUP_FILE_NAME = "notes_backup.db";

	static File backupFile() {
		return new File(Environment.getExternalStorageDirectory(), BACKUP_FILE_NAME);
	}

	/** Writes the app's notes to the backup file; false when it can't. */
	public static boolean exportDb_new(Context context) {
		NotesDbAdapter notes = new NotesDbAdapter(context).open();
		try {
			File file = backupFile();
			// A leftover notes table would make the create statement throw, so any earlier backup
			// goes first. If a directory sits at this path, opening throws instead.
			file.delete();
			SQLiteDatabase backup = SQLiteDatabase.openOrCreateDatabase(file, null);
			try {
				backup.execSQL(NotesDbAdapter.DATABASE_CREATE);
				copyNotes(notes.mDb, backup);
			} finally {
				backup.close();
			}
			return true;
		} catch (SQLException e) {
			return false;
		} finally {
			notes.close();
		}
	}

	/** Replaces the app's notes with the backup's; false when there is no backup or it can't be read. */
	public static boolean importIntoDb_new(Context context) {
		NotesDbAdapter notes = new NotesDbAdapter(context).open();
		try {
			SQLiteDatabase backup = SQLiteDatabase.openDatabase(backupFile().getPath(), null,
					SQLiteDatabase.OPEN_READONLY);
			// A failure before setTransactionSuccessful makes endTransaction roll back, so the old
			// notes survive.
			notes.mDb.beginTransaction();
			try {
				notes.mDb.delete(NotesDbAdapter.DATABASE_TABLE, null, null);
				copyNotes(backup, notes.mDb);
				notes.mDb.setTransactionSuccessful();
			} finally {
				notes.mDb.endTransaction();
				backup.close();
			}
			return true;
		} catch (SQLException e) {
			return false;
		} finally {
			notes.close();
		}
	}

	private static void copyNotes(SQLiteDatabase from, SQLiteDatabase to) {
		// All columns are copied, _id included, so restored notes keep their ids. insertOrThrow
		// turns a refused row into an SQLException for the caller to catch.
		Cursor cursor = from.query(NotesDbAdapter.DATABASE_TABLE, null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				to.insertOrThrow(NotesDbAdapter.DATABASE_TABLE, null, values);
			}
		} finally {
			cursor.close();
		}
	}
}
