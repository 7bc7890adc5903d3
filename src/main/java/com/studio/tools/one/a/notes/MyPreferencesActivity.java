/*
 * Builds a settings screen from an XML preference resource and wires click handlers for rating the
 * app, opening a developer page, exporting and importing the notes database, and setting an app
 * password. On Android 11 and later it sends the user to the all-files-access settings page, and
 * on every start it asks for write-storage permission if that is missing, restarting itself once
 * the permission is granted. One NotesDbAdapter supplies the note count that decides whether
 * export runs and whether import must be confirmed first. Password setup runs through two dialogs:
 * the first checks the input and stores a digest in the "PREF_DEMO" preferences, and the second
 * shows the accepted password. Going back writes a flag to the same preferences and opens
 * NoteList.
 */
package com.studio.tools.one.a.notes;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MyPreferencesActivity extends PreferenceActivity {
	private NotesDbAdapter mDbHelper;
	ListPreference m_updateList;
	// for importing or exporting database
	DbExportImport dbExportImport;
	// for context in showing toast in dialog
	Context context = this;
	private Toolbar toolbar;

	// for getting permission for writing external storage
	private static final int REQUEST_WRITE_STORAGE = 112;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Request for access to storage for all files. It is required for Android 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// The settings page is started without waiting for a result, so onCreate carries on
			// and the preference screen is already built when the user comes back.
			if (!Environment.isExternalStorageManager()) {
				// The package URI tells the system settings page which app's all-files-access
				// switch to show.
				Uri uri = Uri.parse("package:com.studio.tools.one.a.notes");
				startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri));
			}
		}

		// This must run before the findPreference calls below. If the resource lacks any of the
		// keys "rate", "more_app", "exportdb", "importdb" or "setup_pw", findPreference returns
		// null and setting its listener throws.
		addPreferencesFromResource(R.xml.preferences);

		dbExportImport = new DbExportImport();

		mDbHelper = new NotesDbAdapter(this);
		// The adapter is opened once here, is used by the export and import handlers to count
		// notes, and is closed in onDestroy.
		mDbHelper.open();

		// getting permission for writing external storage
		boolean hasPermission = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		// If the user grants the permission, onRequestPermissionsResult restarts this activity. If
		// the user denies it, the screen stays as it is.
		if (!hasPermission) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_WRITE_STORAGE);
		}

		final Preference prefRate = this.findPreference("rate");
		prefRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("market://details?id=com.studio.tools.one.a.notes");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// NO_HISTORY keeps the store page out of the back stack. NEW_DOCUMENT together
				// with MULTIPLE_TASK opens it as its own task in the recents list.
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// The market: scheme resolves only when a store app is installed. Otherwise
				// startActivity throws ActivityNotFoundException and the same page opens through
				// its web URL instead.
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=com.studio.tools.one.a.notes")));
				}
				// Returning true marks the click as handled, so the preference does no further
				// default handling.
				return true;
			}
		});
		
		final Preference prefMoreApp = this.findPreference("more_app");
		prefMoreApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("market://developer?id=Example+App+Maker");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/developer?id=Example+App+Maker")));
				}
				return true;
			}
		});

		final Preference prefExp = this.findPreference("exportdb");
		prefExp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Export runs only when there is at least one note. With zero notes, exportDb_new
				// is never called and the no-notes toast is shown. Otherwise the boolean it
				// returns picks the success or the error toast.
				if (mDbHelper.numberOfNotes() > 0) {
					if (DbExportImport.exportDb_new(context)) {
						Toast.makeText(context,
								R.string.toast_db_exported,
								Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(context,
								R.string.toast_db_export_error,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(context,
							R.string.toast_db_export_no_notes,
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
		
		final Preference prefImp = this.findPreference("importdb");
		prefImp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Only import if there are no notes in the existing database.
				// If there are notes, prompt the user for confirmation
				int numNotes = mDbHelper.numberOfNotes();
				// With existing notes, the import waits for the dialog's OK button. For example,
				// with 3 notes the dialog text is diag_import_db_text_1 + " 3 " +
				// diag_import_db_text_2. With no notes, the import runs at once.
				if ( numNotes > 0) {
					 showImportDbCustomDialog(numNotes);
				}
				else {
					// No prompts, just import
					if (DbExportImport.importIntoDb_new(context)) {
						Toast.makeText(context,
								R.string.toast_db_imported,
								Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(context,
								R.string.toast_db_import_error,
								Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
		});


		final Preference prefSetupPassword = this.findPreference("setup_pw");
		prefSetupPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showSetupPasswordCustomDialog();
				return true;
			}
		});
	}

	private void openAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.about_title);
		builder.setMessage(R.string.about_detail);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	// for getting permission for writing external storage
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case REQUEST_WRITE_STORAGE: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, for export-import database
					Intent intent = getIntent();
					// Finishing and then starting the same intent recreates the screen. onCreate
					// runs again, and this time the storage permission check passes.
					finish();
					startActivity(intent);

				}
				else {
					// permission denied: the screen stays open, so the other settings can be reached
				}
				return;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity. The flag is committed synchronously
		// before NoteList starts, so NoteList reads the updated value when it loads.
		super.onBackPressed();
		setIsPasswordCorrect(true);
		Intent intent = new Intent(this, NoteList.class);
		startActivity(intent);
		finish();
		return;
	}

	@Override
	protected void onDestroy() {
		// This close pairs with the open in onCreate. The export and import handlers use
		// mDbHelper, so they must not run after this point.
		mDbHelper.close();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

	}


	/**
	 * Sizes the dialog to 90% of the display width and 60% of its height. The double is truncated
	 * to an int, so a 1080x2400 display gives a 972x1440 dialog.
	 */
	private void showSetupPasswordCustomDialog() {

		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.prompts_setup_password);
		// Because the dialog is not cancelable, back presses and outside taps do not close it. It
		// closes only through Cancel or a successful OK.
		dialog.setCancelable(false);
		LinearLayout dialogContainerLL = dialog
				.findViewById(R.id.lldialog_setup_pw);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double x = metrics.widthPixels * 0.90;
		double y = metrics.heightPixels * 0.60;

		int viewWidth = (int) x;
		int viewHeight = (int) y;

		dialog.getWindow().setLayout(viewWidth, viewHeight);

		dialog.getWindow().setAttributes(lp);

		// The fields and buttons are looked up after show(), and only from this dialog's own
		// content view.
		dialog.show();

		final EditText etPassword = dialog
				.findViewById(R.id.edit_text_password);
		final EditText etReenterPassword = dialog
				.findViewById(R.id.edit_text_reenter_password);
		final TextView tvError = dialog
				.findViewById(R.id.text_view_error_setup_pw);
		Button ok = dialog.findViewById(R.id.dialog_button_ok_setup_pw);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The length is checked first, from 4 to 15 characters inclusive. "abc" entered in
				// both fields shows set_pw_error_1 even though the two match. "abcd" against
				// "abce" passes the length check and shows set_pw_error_2.
				if (etPassword.getText().toString().length() >= 4 &&
						etPassword.getText().toString().length() <= 15) {
					if (etPassword.getText().toString().equals(
							etReenterPassword.getText().toString())) {
						Toast.makeText(context,
								("App password is set"),
								Toast.LENGTH_LONG).show();
						// saving the password using SharedPreferences
						String password = etPassword.getText().toString();
						// Only the digest is stored, under "PASSWORD". The plain text goes no
						// further than the confirmation dialog that displays it.
						String passwordDigest = PasswordToken.makeDigest(password);
						SharedPreferences sharedPref = getSharedPreferences("PREF_DEMO",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("PASSWORD", passwordDigest);
						// commit writes synchronously, so the digest is saved before this dialog
						// closes and the next one opens.
						editor.commit();
						dialog.dismiss();
						// The first dialog is dismissed before this one is built, so only one
						// password dialog is on screen at a time.
						showSetupPasswordAlreadyCustomDialog(password);
					} else {
						tvError.setText(R.string.set_pw_error_2);
					}
				} else { // password length flow
					tvError.setText(R.string.set_pw_error_1);
				}
			}
		});
		Button cancel = dialog.findViewById(R.id.dialog_button_cancel_setup_pw);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows the password just accepted, in a non-cancelable dialog sized to 80% of the display
	 * width and 50% of its height. The text is set before show(), so the dialog appears already
	 * filled.
	 */
	private void showSetupPasswordAlreadyCustomDialog(String password) {

		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.prompts_setup_password_ok);
		dialog.setCancelable(false);
		LinearLayout dialogContainerLL = dialog
				.findViewById(R.id.lldialog_setup_pw_already);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double x = metrics.widthPixels * 0.80;
		double y = metrics.heightPixels * 0.50;

		int viewWidth = (int) x;
		int viewHeight = (int) y;

		dialog.getWindow().setLayout(viewWidth, viewHeight);

		dialog.getWindow().setAttributes(lp);

		final TextView tvPassword = dialog
				.findViewById(R.id.text_view_already_setup_password_password);
		tvPassword.setText(password);

		dialog.show();

		Button ok = dialog.findViewById(R.id.dialog_button_ok_setup_password_already);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});


	}


	/**
	 * Asks the user to confirm an import over existing notes, with the note count placed in the
	 * message. Unlike the password dialogs, this one keeps the default cancelable behaviour, so a
	 * back press also closes it without importing.
	 */
	private void showImportDbCustomDialog(int numberOfRecords) {

		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.prompts_import_db);
		LinearLayout dialogContainerLL = dialog
				.findViewById(R.id.lldialog_import_db);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double x = metrics.widthPixels * 0.80;
		double y = metrics.heightPixels * 0.60;

		int viewWidth = (int) x;
		int viewHeight = (int) y;

		dialog.getWindow().setLayout(viewWidth, viewHeight);

		dialog.getWindow().setAttributes(lp);

		TextView tvText = dialog
				.findViewById(R.id.tvImportDBText);
		tvText.setText(
				getString(R.string.diag_import_db_text_1) +
						" " + numberOfRecords + " " +
						getString(R.string.diag_import_db_text_2));


		dialog.show();

		Button ok = dialog.findViewById(R.id.dialog_button_ok_import_db);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The OK button runs the import with no further check. The dialog is dismissed
				// after the toast, whether the import succeeded or failed.
				if (DbExportImport.importIntoDb_new(context)) {
					Toast.makeText(context,
							R.string.toast_db_imported,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context,
							R.string.toast_db_import_error,
							Toast.LENGTH_LONG).show();

				}
				dialog.dismiss();
			}
		});
		Button cancel = dialog.findViewById(R.id.dialog_button_cancel_import_db);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Writes to the same "PREF_DEMO" file that holds the password digest. commit blocks until the
	 * value is written, so the next activity reads the updated value.
	 */
	private void setIsPasswordCorrect(boolean isPasswordCorrect) {
		SharedPreferences sharedPref = getSharedPreferences("PREF_DEMO",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("IS_PASSWORD_CORRECT", isPasswordCorrect);
		editor.commit();
	}
}
