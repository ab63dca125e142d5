/*
 * Drives the app's backup and restore end to end under Robolectric, with the fake shared-storage
 * provider installed so folder tree URIs resolve to real files under the external storage
 * directory. Before each test, setUp stores one app contact and a notification-days value of 5.
 * The first test walks the preferences screen through the pro gate, the system folder picker, a
 * backup, a change of data and a restore. The second starts the backup service directly and checks
 * its 12-hour alarm, and that unchanged data is not written again. The last two check that a
 * folder stored as a plain path is dropped with a single warning, and drive the app's own folder
 * browser.
 */
package com.briravex.contacteventsnotifier;

import static com.briravex.contacteventsnotifier.PreferencesTest.click;
import static com.briravex.contacteventsnotifier.PreferencesTest.summary;
import static com.briravex.contacteventsnotifier.TestSupport.accept;
import static com.briravex.contacteventsnotifier.TestSupport.behindCheck;
import static com.briravex.contacteventsnotifier.TestSupport.idle;
import static com.briravex.contacteventsnotifier.TestSupport.mainList;
import static com.briravex.contacteventsnotifier.TestSupport.phoneContacts;
import static com.briravex.contacteventsnotifier.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * The app's data (settings and app contacts) is backed up to the chosen folder and restored from it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private Main iMain;
	/**
	 * The backup file the tests expect: the Backups tree from FakeExternalStorageProvider.tree
	 * maps to this file's parent directory, and the first test checks the folder summary against
	 * that parent path.
	 */
	private final File iBackup = new File(Environment.getExternalStorageDirectory(), "Backups/contact-events-notifier-backup.zip");

	@Before
	public void setUp() throws Exception {
		iMain = behindCheck();
		phoneContacts();
		FakeExternalStorageProvider.install();
		// The saved contact and the value 5 are the state the first test expects a restore to
		// bring back after it has changed both.
		ApplicationContactsDriver.save(iMain, new ApplicationContactsDriver.ApplicationContact(EnhancedDatabase.ROW_ID_ERROR, "Ann"));
		ApplicationPreferences.putInteger(iMain, "notification_days_left", 5);
	}

	/**
	 * Collects the display names of the app's own contacts in the order
	 * ApplicationContactsDriver.get returns them, duplicates included, so a restore can be checked
	 * against an exact list.
	 */
	private static List<String> names(Context context) {
		List<String> names = new java.util.ArrayList<>();
		for (Contact contact : ApplicationContactsDriver.get(context)) names.add(contact.getName());
		return names;
	}

	@Test
	public void aBackupToTheChosenFolderIsRestored() throws Exception {
		// The controller is kept so the fragment can be looked up again after the restore, instead
		// of reusing the reference taken here.
		org.robolectric.android.controller.ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
		PreferencesActivity activity = controller.get();
		idle();
		PreferencesActivity.PreferencesFragment fragment = (PreferencesActivity.PreferencesFragment) activity.getFragmentManager().findFragmentById(android.R.id.list);
		// Before the purchase, the folder preference only opens the pro-feature dialog. Completing
		// the purchase through the billing test hook and idling the looper lets the app see the
		// pro state before the second click.
		AlertDialog premium = click(fragment, "local-backups-folder");
		assertEquals(iMain.getString(R.string.is_a_pro_feature), ((TextView) premium.findViewById(R.id.description)).getText().toString());
		BillingClient.completePurchase(iMain.getPackageName() + ".pro");
		idle();

		click(fragment, "local-backups-folder");
		// The second click must start the system tree picker for a result. Feeding back the
		// Backups tree URI stands for the picker's answer, and the summary then shows the resolved
		// directory path.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FakeExternalStorageProvider.tree("Backups")));
		assertEquals(iBackup.getParent(), summary(fragment, "local-backups-folder"));

		// accept presses the confirmation dialog. The backup finishes asynchronously, so the test
		// waits for the done toast before opening the zip, which must hold both the preferences
		// file and the application database.
		accept(click(fragment, "backup-app-data"));
		waitFor(() -> "Backup done".equals(ShadowToast.getTextOfLatestToast()));
		try (ZipFile zip = new ZipFile(iBackup)) {
			assertTrue(zip.getEntry("files/preferences.xml") != null && zip.getEntry("databases/application") != null);
		}

		// Both stored values change after the backup (20 days and an extra contact), so getting
		// back 5 and a single-name list proves the restore replaced them.
		ApplicationPreferences.putInteger(iMain, "notification_days_left", 20);
		ApplicationContactsDriver.save(iMain, new ApplicationContactsDriver.ApplicationContact(EnhancedDatabase.ROW_ID_ERROR, "Bob"));
		accept(click(fragment, "restore-app-data-from-local-backup"));
		waitFor(() -> "Restore done".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, ApplicationPreferences.getInteger(iMain, "notification_days_left", -1));
		assertEquals(Collections.singletonList("Ann"), names(iMain));
		// The fragment is fetched again from the controller. The restore preference's summary must
		// show the backup file's modification time, formatted with the app's date-time string.
		PreferencesActivity.PreferencesFragment restored = (PreferencesActivity.PreferencesFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.list);
		assertEquals(iMain.getString(R.string.backup_date_time, DateTimeUtilities.getDateTimeString(iMain, R.string.date_time, iBackup.lastModified(), false, false, false)),
				summary(restored, "restore-app-data-from-local-backup"));
	}

	/**
	 * Starts BackupAppDataService with its backup action, as the system would, and blocks until
	 * the service stops itself. That is how the tests know one backup run has finished.
	 */
	private void runBackupService() throws Exception {
		BackupAppDataService service = Robolectric.buildService(BackupAppDataService.class,
				new Intent(iMain, BackupAppDataService.class).setAction(BackupAppDataService.ACTION_BACKUP_APP_DATA)).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theAutomaticBackupRunsOnlyWhenDataChangedAndIsDueAgainIn12Hours() throws Exception {
		// The folder and the automatic flag are set directly, skipping the preferences screen; the
		// first run must then write a non-empty file.
		ApplicationPreferences.putString(iMain, "local-backups-folder", FakeExternalStorageProvider.tree("Backups").toString());
		ApplicationPreferences.putBoolean(iMain, "automatic-app-data-backup", true);
		runBackupService();
		assertTrue(iBackup.length() > 0);
		// Exactly one alarm must be pending, about 12 hours ahead of elapsed realtime. The 5000 ms
		// tolerance covers the time between scheduling and this check.
		List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) iMain.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertTrue(Math.abs(alarms.get(0).getTriggerAtMs() - SystemClock.elapsedRealtime() - 12 * AlarmManager.INTERVAL_HOUR) < 5000);

		// The second run sees the same data. The 20 ms sleep would make a rewrite show a different
		// modification time, so an unchanged lastModified shows nothing was written.
		long written = iBackup.lastModified();
		Thread.sleep(20);
		runBackupService();
		assertEquals(written, iBackup.lastModified());
	}

	@Test
	public void aFolderStoredAsAPathBeforeAndroid10IsDroppedWithAWarningAtStart() throws Exception {
		// A raw file path is the pre-Android-10 format. Calling the application's onCreate again
		// is what makes it drop the value at start.
		ApplicationPreferences.putString(iMain, "local-backups-folder", "/sdcard/Backups");
		iMain.onCreate();
		assertNull(ApplicationPreferences.getString(iMain, "local-backups-folder", null));
		// The first MainActivity shows the warning. After it is accepted and the list is visible,
		// a second start must not show it again, so the count of matching dialogs stays 1.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(iMain.getString(R.string.android_q_folder_permissions_error), ((TextView) warning.findViewById(R.id.description)).getText().toString());
		accept(warning);
		waitFor(() -> mainList(activity).getVisibility() == View.VISIBLE);
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.description) != null
				&& ((TextView) dialog.findViewById(R.id.description)).getText().toString().equals(iMain.getString(R.string.android_q_folder_permissions_error))).count());
	}

	@Test
	public void theFolderSelectionListsCreatesAndReturnsFolders() throws Exception {
		// A fresh directory under target for each run, named with System.nanoTime. It holds two
		// folders, so the browser's list starts with exactly two entries.
		File root = new File("target/volume-" + System.nanoTime()).getAbsoluteFile();
		new File(root, "Backups").mkdirs();
		new File(root, "Music").mkdirs();
		// The regexp accepts letters, digits, underscore, hyphen, dot and space, so a name with an
		// asterisk fails it. The error-message extra is the toast text then shown.
		Intent intent = new Intent(iMain, FolderSelectionActivity.class).putExtra(FolderSelectionActivity.START_PATH, root.getPath())
				.putStringArrayListExtra(FolderSelectionActivity.ROOT_FOLDERS, new java.util.ArrayList<>(Collections.singletonList(root.getPath())))
				.putExtra(FolderSelectionActivity.FOLDER_NAME_REGEXP, "^[a-zA-Z0-9_\\-\\. ]+$")
				.putExtra(FolderSelectionActivity.FOLDER_NAME_ERROR_MESSAGE, "Bad name");
		// Into Backups and up again: Back then leaves, as the start folder is the only one visited
		FolderSelectionActivity browsing = Robolectric.buildActivity(FolderSelectionActivity.class, intent).setup().get();
		android.widget.ListView entries = browsing.findViewById(R.id.list);
		TextView folder = browsing.findViewById(R.id.folder_name);
		waitFor(() -> entries.getAdapter().getCount() == 2);
		// At the start folder item 0 is Backups, and clicking it enters that folder. Inside
		// Backups, item 0 leads back up to the root, as the folder_name label then shows.
		entries.performItemClick(null, 0, 0);
		waitFor(() -> folder.getText().toString().equals(new File(root, "Backups").getPath()));
		entries.performItemClick(null, 0, 0);
		waitFor(() -> folder.getText().toString().equals(root.getPath()));
		browsing.onBackPressed();
		assertTrue(browsing.isFinishing());

		FolderSelectionActivity activity = Robolectric.buildActivity(FolderSelectionActivity.class, intent).setup().get();
		android.widget.ListView list = activity.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Each adapter item is a map whose key entry holds the folder name, and Backups comes
		// first.
		assertEquals("Backups", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("key"));

		// A name the regexp rejects must show the error toast and leave no directory behind.
		shadowOf(activity).clickMenuItem(R.id.mkdir);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(R.id.name_1)).setText("bad*name");
		accept(dialog);
		assertEquals("Bad name", ShadowToast.getTextOfLatestToast());
		assertTrue(!new File(root, "bad*name").exists());

		// A valid name creates the folder and moves the browser into it. Save then returns that
		// path as SELECTED_PATH with RESULT_OK.
		shadowOf(activity).clickMenuItem(R.id.mkdir);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(R.id.name_1)).setText("New");
		accept(dialog);
		File created = new File(root, "New");
		waitFor(() -> created.getPath().equals(((TextView) activity.findViewById(R.id.folder_name)).getText().toString()));
		shadowOf(activity).clickMenuItem(R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(created.getPath(), shadowOf(activity).getResultIntent().getStringExtra(FolderSelectionActivity.SELECTED_PATH));
	}
}
