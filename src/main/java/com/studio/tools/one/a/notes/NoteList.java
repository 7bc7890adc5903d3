/*
 * Shows one row per note with its title, fed by a cursor from a NotesDbAdapter. That adapter stays
 * open for the activity's whole life and is closed in onDestroy. The only menu entry switches to
 * the settings screen.
 */
package com.studio.tools.one.a.notes;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleCursorAdapter;

/**
 * The app's start: lists the titles of the notes, and opens the settings from its menu.
 */
public class NoteList extends ListActivity {
	private NotesDbAdapter mDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		Cursor notesCursor = mDbHelper.fetchAllNotes();
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
				notesCursor, new String[] {NotesDbAdapter.KEY_TITLE},
				new int[] {android.R.id.text1}, 0));
	}

	@Override
	protected void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item gets no id, so onOptionsItemSelected treats any selection as Settings.
		menu.add("Settings");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings' Back starts a new NoteList, so this one closes.
		startActivity(new Intent(this, MyPreferencesActivity.class));
		finish();
		return true;
	}
}
