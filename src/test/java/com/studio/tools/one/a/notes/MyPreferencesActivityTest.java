/*
 * Robolectric tests of the settings screen: its five preferences, the storage permission requests
 * made on start, the store links, note export and import, the app password and leaving with Back.
 * Each test starts the activity through open, which drops the intents fired at start-up, so later
 * checks see only what a click caused. Results are read from toasts, dialogs, shared preferences
 * and the notes database.
 */
package com.studio.tools.one.a.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyPreferencesActivityTest {
	private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** A device with external storage, where the app has no all-files access yet. */
	@Before
	public void setUpTheDevice() {
		// Gives Environment an external storage directory, which the backup file path is built on.
		ShadowEnvironment.addExternalDir("sdcard");
		Application app = RuntimeEnvironment.getApplication();
		// MODE_ERRORED makes the app look as if it lacks all-files access, so start-up also asks
		// for it through the settings intent.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
	}

	private static MyPreferencesActivity open() {
		MyPreferencesActivity activity = Robolectric.setupActivity(MyPreferencesActivity.class);
		// Start-up fires permission requests; clearing them leaves getNextStartedActivity to
		// return only what the test caused.
		shadowOf(activity).clearNextStartedActivities();
		return activity;
	}

	private static void click(MyPreferencesActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		// Calls the click listener directly, with no list view involved.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void assertToast(MyPreferencesActivity activity, int text) {
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/** With no store app the page opens in the browser, and with one in the store app. */
	private static void assertOpensStore(String key, String market, String https) {
		MyPreferencesActivity activity = open();
		// With this, starting an intent that nothing resolves fails instead of being recorded.
		shadowOf(activity.getApplication()).checkActivities(true);
		// At first only the https page resolves, so the click must fall back to it. Once the
		// market URI resolves too, the click must prefer it.
		for (String uri : new String[] {https, market}) {
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), new ResolveInfo());
			click(activity, key);
			assertEquals(uri, shadowOf(activity).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void showsFivePreferencesAndAsksForStorageAccess() {
		MyPreferencesActivity activity = Robolectric.setupActivity(MyPreferencesActivity.class);
		PreferenceScreen screen = activity.getPreferenceScreen();
		String[] keys = {"rate", "more_app", "exportdb", "importdb", "setup_pw"};
		assertEquals(keys.length, screen.getPreferenceCount());
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], screen.getPreference(i).getKey());
		}
		assertEquals(WRITE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity).getNextStartedActivity(); // the newest: the permission request
		// The all-files settings page must target this app's own package.
		Intent allFiles = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, allFiles.getAction());
		assertEquals("package:com.studio.tools.one.a.notes", allFiles.getDataString());
	}

	@Test
	public void grantedPermissionRestartsTheScreenAndDeniedKeepsIt() {
		MyPreferencesActivity activity = open();
		// With request code 112, a grant must finish the screen and start a new
		// MyPreferencesActivity in its place.
		activity.onRequestPermissionsResult(112, WRITE, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(activity.isFinishing());
		assertEquals(MyPreferencesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity = open();
		activity.onRequestPermissionsResult(112, WRITE, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(activity.isFinishing()); // the password and rating settings stay usable
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void rateOpensTheAppsStorePage() {
		assertOpensStore("rate", "market://details?id=com.studio.tools.one.a.notes",
				"https://play.google.com/store/apps/details?id=com.studio.tools.one.a.notes");
	}

	@Test
	public void moreAppsOpensTheMakersStorePage() {
		assertOpensStore("more_app", "market://developer?id=Example+App+Maker",
				"https://play.google.com/store/apps/developer?id=Example+App+Maker");
	}

	@Test
	public void exportWritesTheNotesOnlyWhenThereAreSome() {
		MyPreferencesActivity activity = open();
		// An empty notes table makes export refuse and leave no file.
		click(activity, "exportdb");
		assertToast(activity, R.string.toast_db_export_no_notes);
		assertFalse(DbExportImport.backupFile().exists());

		NoteListTest.addNotes("Shopping", "Ideas");
		click(activity, "exportdb");
		assertToast(activity, R.string.toast_db_exported);
		assertTrue(DbExportImport.backupFile().exists()); // the import test reads the notes back

		DbExportImport.backupFile().delete();
		// A non-empty directory at the backup path can be neither deleted nor opened as a
		// database, so export must fail with the error toast.
		assertTrue(new File(DbExportImport.backupFile(), "in the way").mkdirs());
		click(activity, "exportdb");
		assertToast(activity, R.string.toast_db_export_error);
	}

	@Test
	public void importReplacesTheNotesAtOnceOrAfterConfirming() {
		MyPreferencesActivity activity = open();
		// No backup exists yet, so import must report an error.
		click(activity, "importdb");
		assertToast(activity, R.string.toast_db_import_error);

		NotesDbAdapter notes = NoteListTest.addNotes("Shopping", "Ideas");
		DbExportImport.exportDb_new(activity);
		// The backup now holds two notes while the table is empty.
		notes.mDb.delete(NotesDbAdapter.DATABASE_TABLE, null, null);
		// An empty table lets import run at once, with no dialog, and the adapter from addNotes
		// sees both restored rows.
		click(activity, "importdb");
		assertToast(activity, R.string.toast_db_imported);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, notes.numberOfNotes());

		NoteListTest.addNotes("Draft");
		// With notes present, import must ask first, showing the current count, 3 here, between
		// the two dialog strings.
		click(activity, "importdb");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.diag_import_db_text_1) + " 3 "
				+ activity.getString(R.string.diag_import_db_text_2), text(dialog, R.id.tvImportDBText));
		dialog.findViewById(R.id.dialog_button_cancel_import_db).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(3, notes.numberOfNotes());

		click(activity, "importdb");
		dialog = ShadowDialog.getLatestDialog();
		// OK replaces the three notes with the backup's two.
		dialog.findViewById(R.id.dialog_button_ok_import_db).performClick();
		assertToast(activity, R.string.toast_db_imported);
		assertFalse(dialog.isShowing());
		assertEquals(2, notes.numberOfNotes());
	}

	/**
	 * Opens the password dialog, fills both fields and presses OK. The dialog is returned so
	 * callers can read its error or check that it closed.
	 */
	private static Dialog enterPassword(MyPreferencesActivity activity, String password, String again) {
		click(activity, "setup_pw");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_text_password)).setText(password);
		((EditText) dialog.findViewById(R.id.edit_text_reenter_password)).setText(again);
		dialog.findViewById(R.id.dialog_button_ok_setup_pw).performClick();
		return dialog;
	}

	private static String storedPassword(MyPreferencesActivity activity) {
		// Mode 0 is MODE_PRIVATE; null means no password was stored.
		return activity.getSharedPreferences("PREF_DEMO", 0).getString("PASSWORD", null);
	}

	@Test
	public void goodPasswordIsStoredAsDigestAndShown() {
		MyPreferencesActivity activity = open();
		Dialog dialog = enterPassword(activity, "secret", "secret");
		assertFalse(dialog.isShowing());
		assertEquals("App password is set", ShadowToast.getTextOfLatestToast());
		// The stored value must be the digest and must not contain the typed password.
		assertEquals(PasswordToken.makeDigest("secret"), storedPassword(activity));
		assertFalse(storedPassword(activity).contains("secret"));
		// After saving, the newest dialog is the one that shows the password already set.
		assertEquals("secret", text(ShadowDialog.getLatestDialog(),
				R.id.text_view_already_setup_password_password));
	}

	@Test
	public void badPasswordsShowTheirErrorAndStoreNothing() {
		MyPreferencesActivity activity = open();
		// Three and sixteen characters both get error_1, while six pass in the test above. The
		// last pair differs only in case, so matching must be case-sensitive and give error_2.
		String[][] tries = {{"abc", "abc"}, {"abcdefghijklmnop", "abcdefghijklmnop"}, {"secret", "secreT"}};
		int[] errors = {R.string.set_pw_error_1, R.string.set_pw_error_1, R.string.set_pw_error_2};
		for (int i = 0; i < tries.length; i++) {
			Dialog dialog = enterPassword(activity, tries[i][0], tries[i][1]);
			assertEquals(activity.getString(errors[i]), text(dialog, R.id.text_view_error_setup_pw));
			dialog.findViewById(R.id.dialog_button_cancel_setup_pw).performClick();
			assertFalse(dialog.isShowing());
		}
		assertNull(storedPassword(activity));
	}

	@Test
	public void backStoresPasswordCorrectAndOpensNoteList() {
		MyPreferencesActivity activity = open();
		// Back must mark the password as correct in PREF_DEMO, open NoteList and close the
		// settings.
		activity.onBackPressed();
		assertTrue(activity.getSharedPreferences("PREF_DEMO", 0).getBoolean("IS_PASSWORD_CORRECT", false));
		assertEquals(NoteList.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
