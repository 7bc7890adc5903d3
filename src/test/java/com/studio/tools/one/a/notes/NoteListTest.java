/*
 * Robolectric test of the notes list: it puts notes straight into the database, starts NoteList
 * and checks the shown titles and the Settings menu. addNotes is shared with the settings tests,
 * which use the adapter it returns to count or delete notes.
 */
package com.studio.tools.one.a.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

	/** Adds notes straight to the app's database, as the notes that a user wrote. */
	static NotesDbAdapter addNotes(String... titles) {
		// The adapter is returned still open so callers can use mDb afterwards. It works on the
		// application's database, the same one the activities open.
		NotesDbAdapter notes = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
		for (String title : titles) {
			ContentValues values = new ContentValues();
			values.put(NotesDbAdapter.KEY_TITLE, title);
			// A body is needed because the table declares both columns not null.
			values.put(NotesDbAdapter.KEY_BODY, "body of " + title);
			notes.mDb.insert(NotesDbAdapter.DATABASE_TABLE, null, values);
		}
		return notes;
	}

	@Test
	public void listsTheNoteTitlesAndOpensSettingsFromTheMenu() {
		addNotes("Shopping", "Ideas");
		NoteList activity = Robolectric.setupActivity(NoteList.class);

		ListView list = activity.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// The rows are expected in insertion order.
		assertEquals("Shopping", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("Ideas", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(0));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyPreferencesActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
