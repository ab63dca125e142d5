/*
 * Hosts the app's settings screen: a preference fragment wires each setting to a click or change
 * listener, opens dialogs or pickers to edit values, saves them through ApplicationPreferences and
 * rewrites each summary from the stored value. Features that need a pro licence show the premium
 * dialog instead of acting. Backup and restore run as asynchronous tasks over a folder the user
 * picks. On API 29 and up that folder comes from the system tree picker; below that it comes from
 * a custom folder activity. The activity receives permission and activity results and passes them
 * to the fragment it keeps in iFragment. It also runs the registration flow, which can loop
 * through an account chooser before showing the registration dialog.
 */
package com.briravex.contacteventsnotifier;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.SelectTimeDialog;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StorageUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.UriUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The activity hosts the fragment and owns every startActivityForResult round trip, because each
 * launch below goes through the activity rather than the fragment.
 */
public class PreferencesActivity extends AppCompatActivity {
    private static final String APP_VERSION_KEY = "app_version";
    private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
    private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
    private static final String USER_DATA_POLICY_KEY = "user-data-policy";
    private static final String CHANGELOG_KEY = "changelog";
    private static final String MANAGE_DISABLED_USERS_KEY = "manage_disabled_users";
    private static final String BACKUP_APP_DATA_KEY = "backup-app-data";
    private static final String RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY = "restore-app-data-from-local-backup";
    private static final String HIDE_APPLICATION_DATA_BACKUP_CONFIRMATION_MESSAGE_KEY = "hide-application-data-backup-confirmation-message";

    private static final int NOTIFICATION_DAYS_LEFT_MIN = 0;
    private static final int NOTIFICATION_DAYS_LEFT_MAX = 30;

    /**
     * Permission request code for the debug log; it only meets onRequestPermissionsResult, never
     * onActivityResult.
     */
    private static final int REQUESTING_PERMISSIONS_NEEDED_TO_DEBUG_APP = 103;
    
    /**
     * Clicks on the version entry needed to open registration; the counter is taken modulo this
     * value, so clicks 7, 14, 21 and so on each trigger it.
     */
    private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
    private static final int REQUEST_ACCOUNT_PERMISSION = 101;
    private static final int GET_ACCOUNTS = 102;
    private static final int FOLDER_SELECTION_ACTIVITY = 103;
    private static final int MANAGE_DISABLED_CONTACTS_ACTIVITY = 104;

    /**
     * Upper bound on how often onPromoCodeEnterRequired relaunches the account chooser when no
     * registration account is available; after that the dialog is shown anyway.
     */
    private static final int MAX_NUMBER_OF_FORCED_GET_ACCOUNT_ITERATIONS = 4;
    /**
     * Static, so the count lasts across activity instances for the life of the process.
     */
    private static int iGetAccountIterations = 0;

    /**
     * Remembers the flag of the latest onPromoCodeEnterRequired call, so re-entries from
     * getAccounts and onActivityResult, and the cancel button, use the same behaviour.
     */
    private static boolean iTerminateAppIfPromoCodeVerificationDialogDismissed = false;

    /**
     * Listens to the clicks and changes of every wired preference and to the backup file chosen
     * for restore. Each handler saves the new value and then calls the matching summary or
     * availability method, so the screen always reflects what is stored.
     */
    public static class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, ApplicationPreferences.LocalBackup.OnBackupSelectedListener {
        /**
         * Per-fragment click counter for the version entry; it starts again at zero whenever the
         * fragment is recreated.
         */
        private int iAppVersionKeyClicks = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            initializePreferences();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes the restore entry each time the screen returns, so a backup made elsewhere
            // shows up. This runs after initializePreferences and overrides the restore
            // availability set there.
            showLastAppBackupTime();
        }

        /**
         * Listeners must be attached before the summary methods run, but the order among the
         * summary calls does not matter because each reads only stored values.
         */
        private void initializePreferences() {
            findPreference("not_notified_accounts").setOnPreferenceClickListener(this);
            findPreference("notification_days_left").setOnPreferenceClickListener(this);
            findPreference("notification_hour").setOnPreferenceClickListener(this);
            findPreference("hide_disabled_users").setOnPreferenceChangeListener(this);
            findPreference(MANAGE_DISABLED_USERS_KEY).setOnPreferenceClickListener(this);
            findPreference("local-backups-folder").setOnPreferenceClickListener(this);
            findPreference(BACKUP_APP_DATA_KEY).setOnPreferenceClickListener(this);
            findPreference("automatic-app-data-backup").setOnPreferenceChangeListener(this);
            findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setOnPreferenceClickListener(this);
            findPreference("debug-mode").setOnPreferenceChangeListener(this);
            ((CheckBoxPreference) findPreference("debug-mode")).setChecked(LogUtilities.isLoggingToFile());
            // On a debug release where log writing is already possible, the toggle is locked in
            // its current state.
            if ((Main.isDebugRelease(getActivity())) && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) || (PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)))) findPreference("debug-mode").setEnabled(false);
            findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
            findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
            findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
            findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
            // Appends the pro marker to the version summary; after a successful registration the
            // activity is recreated, so this runs again and shows it.
            if (Main.getInstance().canUseProFeatures()) findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
            findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
            setNotNotifiedAccountsSummary();
            setNotificationHourSummary();
            setNotificationDaysLeftSummary();
            setHideDisabledUsersDependencesAvailability();
            showLocalBackupsFolderSummary();
            setBackupPreferencesAvailability();
            setDebugModeSummary();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Each branch compares the key with a literal, so a preference whose key is not listed
            // falls through and does nothing.
            if (preference.getKey().equals("not_notified_accounts")) {
                if (!Main.getInstance().canUseProFeatures()) Main.showPremiumFeatureDialog(getActivity());
                else {
                    // Stored values are account names; the empty string stands for the app's own
                    // contacts, which is why that entry is appended with value "" below.
                    Set<String> selectedAccounts = ApplicationPreferences.getStrings(getActivity(), "not_notified_accounts", ApplicationPreferences.NOT_NOTIFIED_ACCOUNTS_DEFAULT);
                    List<String> accounts = DeviceContactsDriver.getAccounts(getActivity());
                    List<String> accountNames = new ArrayList<String>();
                    List<String> accountValues = new ArrayList<String>();
                    List<String> selectedAccountNames = new ArrayList<String>();
                    if (accounts!= null) {
                        for (String account : accounts) {
                            accountNames.add(account);
                            accountValues.add(account);
                        }
                    }
                    accountNames.add(getString(R.string.app_contacts));
                    accountValues.add("");
                    // Preselects the stored accounts; a null set simply leaves nothing checked.
                    if (selectedAccounts!= null) selectedAccountNames.addAll(selectedAccounts);
                    ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), getString(R.string.not_notified_accounts_title), accountNames, accountValues, selectedAccountNames);
                    dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ApplicationPreferences.putStrings(getActivity(), "not_notified_accounts", ((ListSelectionDialog) dialog).getSelection());
                            setNotNotifiedAccountsSummary();
                        }
                    });
                    // Cancel passes no listener, so nothing is saved and the summary keeps its
                    // value.
                    dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);  
                    dialog.show();
                }
            } else if (preference.getKey().equals("notification_days_left")) {
                // The dialog starts at the stored value and is limited to 0 through 30 days.
                SelectTimeIntervalDialog dialog = new SelectTimeIntervalDialog(getActivity(), null, ApplicationPreferences.getInteger(getActivity(), "notification_days_left", ApplicationPreferences.NOTIFICATION_DAYS_LEFT_DEFAULT), NOTIFICATION_DAYS_LEFT_MIN, NOTIFICATION_DAYS_LEFT_MAX, new String[] { getString(R.string.days) }, 0);
                dialog.setTitle(preference.getTitle());
                dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationPreferences.putInteger(getActivity(), "notification_days_left", ((SelectTimeIntervalDialog) dialog).getValue());
                        setNotificationDaysLeftSummary();
                    }
                });
                dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);                  
                dialog.show();
            } else if (preference.getKey().equals("notification_hour")) {
                SelectTimeDialog dialog = new SelectTimeDialog(getActivity(), ApplicationPreferences.getString(getActivity(), "notification_hour", ApplicationPreferences.NOTIFICATION_HOUR_DEFAULT));
                dialog.setTitle(preference.getTitle());
                dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationPreferences.putString(getActivity(), "notification_hour", ((SelectTimeDialog) dialog).getTime());
                        setNotificationHourSummary();
                    }
                });
                dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);                      
                dialog.show();
            } else if (MANAGE_DISABLED_USERS_KEY.equals(preference.getKey())) {
                // Launched from the activity so the result reaches the activity's
                // onActivityResult, which ignores this request code.
                getActivity().startActivityForResult(new Intent(getActivity(), ManageDisabledUsersActivity.class), MANAGE_DISABLED_CONTACTS_ACTIVITY);
            } else if ("local-backups-folder".equals(preference.getKey())) {
                onSetLocalBackupsFolderSelected();
            } else if (BACKUP_APP_DATA_KEY.equals(preference.getKey())) {
                onBackupAppDataSelected();
            } else if (RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY.equals(preference.getKey())) {
                onRestoreAppDataFromLocalBackupSelected();
            } else if (preference.getKey().equals(FREE_SOFTWARE_LICENSES_KEY)) {
                HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
                dialog.setTitle(R.string.free_software_licenses);
                dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
                dialog.show();
            } else if (preference.getKey().equals(MORE_BY_RYO_SOFTWARE_KEY)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            } else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
                HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "https://developer.example/android-apps-privacy.html#user-data-policy");
                dialog.setTitle(preference.getTitle());
                dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
                dialog.show();
            } else if (preference.getKey().equals(CHANGELOG_KEY)) {
                HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/changelog.html");
                dialog.setTitle(R.string.changelog);
                dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
                dialog.show();
            } else if (preference.getKey().equals(APP_VERSION_KEY)) {
                // Pre-increment counts this click first: the 7th click gives 7 % 7 == 0 and opens
                // registration unless the app is already paid for.
                if ((++iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS) == 0) {
                    if (!Main.getInstance().hasPayedFor()) PreferencesActivity.onPromoCodeEnterRequired(getActivity(), false);
                }
            }
            // Returning false lets the framework still apply its default click handling.
            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ("hide_disabled_users".equals(preference.getKey())) {
                ApplicationPreferences.putBoolean(getActivity(), "hide_disabled_users", (Boolean) newValue);
                setHideDisabledUsersDependencesAvailability();
                return true;
            } else if ("automatic-app-data-backup".equals(preference.getKey())) {
                Boolean value = (Boolean) newValue;
                // Only turning automatic backup on needs the pro check; turning it off is always
                // allowed.
                if ((value) && (!Main.getInstance().canUseProFeatures())) {
                    Main.showPremiumFeatureDialog(getActivity());
                        return false;
                } else {
                    ApplicationPreferences.putBoolean(getActivity(), "automatic-app-data-backup", value);
                    // Tells the backup service to reschedule from the value saved just above.
                    BackupAppDataService.onSettingsChanged(getActivity());
                    return true;
                }
            } else if ("debug-mode".equals(preference.getKey())) {
                Boolean value = (Boolean) newValue;
                // Below API 29 the log file needs write permission; the change is rejected and a
                // request is made instead. The grant arrives in onRequestPermissionsResult, which
                // replays this change.
                if ((value) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    PermissionUtilities.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUESTING_PERMISSIONS_NEEDED_TO_DEBUG_APP);
                    return false;
                } else {
                    ApplicationPreferences.putBoolean(getActivity(), "debug-mode", value);
                    // The log is re-initialized from the saved flag, so the summary reads the new
                    // logging state afterwards.
                    Main.getInstance().initializeLog();
                    setDebugModeSummary();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // A denied request does nothing, so the checkbox stays unchecked.
            if (PermissionUtilities.permissionsGranted(permissions, grantResults)) {
                switch (requestCode) {
                    case REQUESTING_PERMISSIONS_NEEDED_TO_DEBUG_APP:
                        ((CheckBoxPreference) findPreference("debug-mode")).setChecked(true);
                        // Replays the change by hand, because setChecked does not call the change
                        // listener. With permission now granted it takes the saving branch.
                        onPreferenceChange(findPreference("debug-mode"), true);
                        break;
                }
            }
        }

        private void setNotNotifiedAccountsSummary() {
            // Example: a stored set of {"Work", ""} gives the names [Work, app contacts label].
            // The empty entry is always added last, whatever its place in the set. An empty or
            // null set keeps the "none" text.
            String summary = getString(R.string.not_notified_accounts_none);
            Set<String> selectedAccounts = ApplicationPreferences.getStrings(getActivity(), "not_notified_accounts", ApplicationPreferences.NOT_NOTIFIED_ACCOUNTS_DEFAULT);
            if (selectedAccounts != null) {
                List<String> selectedAccountNames = new ArrayList<>();
                boolean mustAdd = false;
                for (String account : selectedAccounts) {
                    if ("".equals(account)) mustAdd = true;
                    else selectedAccountNames.add(account);
                }
                if (mustAdd) selectedAccountNames.add(getString(R.string.app_contacts));
                if (!selectedAccountNames.isEmpty()) summary = getString(R.string.not_notified_accounts_selected, StringUtilities.join(selectedAccountNames, getString(R.string.strings_middle_separator), getString(R.string.strings_last_separator)));
            }
            findPreference("not_notified_accounts").setSummary(summary);
        }

        private void setNotificationHourSummary() {
            findPreference("notification_hour").setSummary(SelectTimeDialog.toPrintableTime(getActivity(), ApplicationPreferences.getString(getActivity(), "notification_hour", ApplicationPreferences.NOTIFICATION_HOUR_DEFAULT)));
        }

        private void setNotificationDaysLeftSummary() {
            int notificationDaysLeft = ApplicationPreferences.getInteger(getActivity(), "notification_days_left", ApplicationPreferences.NOTIFICATION_DAYS_LEFT_DEFAULT);
            // Zero days uses its own "same day" text; any other value is formatted into the
            // days-left text.
            findPreference("notification_days_left").setSummary(getString((notificationDaysLeft == 0) ? R.string.notify_the_same_day : R.string.notification_days_left_summary, notificationDaysLeft));
        }

        private void setHideDisabledUsersDependencesAvailability() {
            boolean hideDisabledUsers = ApplicationPreferences.getBoolean(getActivity(), "hide_disabled_users", ApplicationPreferences.HIDE_DISABLED_USERS_DEFAULT);
            // The two settings are exclusive: graying applies only while disabled users are shown,
            // and managing them only while they are hidden.
            findPreference("gray_disabled_users").setEnabled(!hideDisabledUsers);
            findPreference(MANAGE_DISABLED_USERS_KEY).setEnabled(hideDisabledUsers);
        }

        private void showLocalBackupsFolderSummary() {
            String value = ApplicationPreferences.getString(getActivity(), "local-backups-folder", ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT);
            // From API 29 on, the stored value is a tree URI from the system picker. It is turned
            // into the document URI of the tree's root so it can be shown as a path. If that path
            // cannot be resolved, the raw URI is shown.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (value != null) && (value.startsWith("content://"))) {
                Uri treeUri = Uri.parse(value);
                String path = UriUtilities.getPath(getActivity(), DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
                if (path != null) value = path;
            }
            // A null folder means none has been chosen yet.
            findPreference("local-backups-folder").setSummary((value == null ) ? getString(R.string.folder_not_set) : value);
        }

        private void setBackupPreferencesAvailability() {
            boolean canAccessLocalBackups = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ||
                                            (PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
            // From Q on, the folder is chosen with the system folder picker, which needs no permission.
            findPreference("local-backups-folder").setEnabled(
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ?
                    (PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) :
                    true
            );
            // Backup needs both storage access and a chosen folder; a null folder disables backup
            // and automatic backup.
            canAccessLocalBackups &= (ApplicationPreferences.getString(getActivity(), "local-backups-folder", ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT) != null);
            findPreference(BACKUP_APP_DATA_KEY).setEnabled(canAccessLocalBackups);
            findPreference("automatic-app-data-backup").setEnabled(canAccessLocalBackups);
            File file = ApplicationPreferences.LocalBackup.getLastBackupFile(getActivity());
            // Restore additionally needs a last backup file that is still on disk.
            findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setEnabled((canAccessLocalBackups) && (file != null) && (file.exists()));
        }

        private void showLastAppBackupTime() {
            Context context = getActivity();
            File file = ApplicationPreferences.LocalBackup.getLastBackupFile(context);
            // File.lastModified returns 0 for a missing file, so 0 stands both for no recorded
            // backup and for a deleted one. In either case restore is disabled and the summary is
            // cleared.
            long timestamp = (file == null) ? 0 : file.lastModified();
            findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setEnabled(timestamp != 0);
            findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setSummary((timestamp == 0) ? null : getString(R.string.backup_date_time, DateTimeUtilities.getDateTimeString(context, R.string.date_time, timestamp, false, false, false)));
        }

        private void onSetLocalBackupsFolderSelected() {
            // The folder choice is a pro feature, like backup and restore.
            if (Main.getInstance().canUseProFeatures()) {
                Intent intent;
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        intent = new Intent(getActivity(), FolderSelectionActivity.class);
                        // The custom picker opens at the current folder, lists the available mount
                        // points as roots and accepts only new folder names that match the pattern
                        // below.
                        intent.putExtra(FolderSelectionActivity.START_PATH, ApplicationPreferences.getString(getActivity(), "local-backups-folder", ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT));
                        intent.putStringArrayListExtra(FolderSelectionActivity.ROOT_FOLDERS, StorageUtilities.getAvailableMountPoints(getActivity(), true, false));
                        intent.putExtra(FolderSelectionActivity.FOLDER_NAME_REGEXP, "^[a-zA-Z0-9_\\-\\. ]+$");
                        intent.putExtra(FolderSelectionActivity.FOLDER_NAME_ERROR_MESSAGE, getString(R.string.only_letters_and_numbers_are_supported_for_the_folder_name));
                    } else {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    }
                    // Launched through the activity, so the activity's onActivityResult saves the
                    // chosen folder.
                    getActivity().startActivityForResult(intent, PreferencesActivity.FOLDER_SELECTION_ACTIVITY);
                } catch (Exception e) {
                    // A failure to start the picker, for example when no app handles the intent,
                    // is logged instead of crashing the screen.
                    LogUtilities.show(this, e);
                }
            } else {
                Main.showPremiumFeatureDialog(getActivity());
            }
        }

        private void setDebugModeSummary() {
            String text;
            // Reads the live logging state, so the summary includes the log file name only while
            // logging to a file is really on.
            if (LogUtilities.isLoggingToFile()) {
                text = getString(R.string.debug_mode_summary_on, LogUtilities.getLogFilename(getActivity()));
            } else {
                text = getString(R.string.debug_mode_summary_off);
            }
            findPreference("debug-mode").setSummary(text);
        }

        private void onBackupAppDataSelected() {
            if (Main.getInstance().canUseProFeatures()) {
                // The warning is shown until the user ticks "do not show again" and accepts it
                // once; after that the backup starts at once.
                if (!ApplicationPreferences.getBoolean(getActivity(), HIDE_APPLICATION_DATA_BACKUP_CONFIRMATION_MESSAGE_KEY, false)) {
                    ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.backup_app_data_confirmation), false);
                    dialog.setTitle(R.string.warning);
                    dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(getActivity(), HIDE_APPLICATION_DATA_BACKUP_CONFIRMATION_MESSAGE_KEY, true);
                            // The eligible path comes from LocalBackup.
                            AsyncTaskUtilities.execute(new BackupAppDataTask(ApplicationPreferences.LocalBackup.getEligible(getActivity()), BackupAppDataAsyncTask.BACKUP_DATA));
                        }
                    });
                    dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                    dialog.show();
                } else AsyncTaskUtilities.execute(new BackupAppDataTask(ApplicationPreferences.LocalBackup.getEligible(getActivity()), BackupAppDataAsyncTask.BACKUP_DATA));
            } else Main.showPremiumFeatureDialog(getActivity());
        }

        @Override
        public void onBackupSelected(final String pathname) {
            ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.restore_app_data_from_local_backup_confirmation));
            dialog.setTitle(R.string.warning);
            dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The restore reads the chosen file, which is not deleted afterwards.
                    AsyncTaskUtilities.execute(new BackupAppDataTask(pathname, BackupAppDataAsyncTask.RESTORE_DATA));
                }
            });
            dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
            dialog.show();
        }

        private void onRestoreAppDataFromLocalBackupSelected() {
            if (Main.getInstance().canUseProFeatures()) {
                // Hands this fragment over as the listener, so the chosen backup comes back
                // through onBackupSelected.
                ApplicationPreferences.LocalBackup.select(getActivity(), this);
            } else {
                Main.showPremiumFeatureDialog(getActivity());
            }
        }

        /**
         * Adds the user-facing result to the shared backup task; iOperation and iPathname come
         * from the superclass.
         */
        private class BackupAppDataTask extends BackupAppDataAsyncTask {
            /**
             * When true, the backup file is removed once the task finishes, whether it succeeded
             * or failed.
             */
            private final boolean iDeleteFileWhenEnds;

            BackupAppDataTask(String pathname, int operation, boolean deleteFileWhenEnds) {
                super(PreferencesFragment.this.getActivity(), pathname, operation);
                iDeleteFileWhenEnds = deleteFileWhenEnds;
            }

            BackupAppDataTask(String pathname, int operation) {
                // Both calls in this fragment use this form, so their files are kept.
                this(pathname, operation, false);
            }

            @Override
            protected void onPostExecute(Boolean completed) {
                super.onPostExecute(completed);
                if (completed) {
                    Toast.makeText(getActivity(), (iOperation == BACKUP_DATA) ? R.string.backup_done : R.string.restore_done, Toast.LENGTH_SHORT).show();
                    // A successful restore recreates the activity so that every preference and
                    // summary is read again from the restored data.
                    if (iOperation == RESTORE_DATA) getActivity().recreate();
                } else {
                    Toast.makeText(getActivity(), (iOperation == BACKUP_DATA) ? R.string.cant_complete_backup : R.string.cant_complete_restore, Toast.LENGTH_LONG).show();
                }
                if (iDeleteFileWhenEnds) {
                    // Content URIs are deleted through the resolver; anything else is treated as a
                    // file path.
                    if (iPathname.startsWith("content://")) UriUtilities.delete(getActivity(), Uri.parse(iPathname));
                    else (new File(iPathname)).delete();
                }
                // Runs on success and on failure, so the restore entry matches what is on disk
                // afterwards.
                showLastAppBackupTime();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.preferences);
        // The fragment is kept in iFragment so permission and activity results can be passed on to
        // it.
        getFragmentManager().beginTransaction().replace(android.R.id.list, iFragment = new PreferencesFragment()).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The result is set to OK up front, so the caller gets RESULT_OK however this screen is
        // closed.
        setResult(RESULT_OK);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
    }
    
    @Override
    protected void onDestroy() {
        AdsUtilities.destroyAds(this);
        // This opportunity is used to backup current state
        BackupAppDataService.run(this, true);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
    }

    @Override
    protected void onPause() {
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

    @Override
    public void onBackPressed () {
        // Pops a nested fragment if there is one; otherwise the screen closes.
        if (getFragmentManager().getBackStackEntryCount() == 0) finish();
        else getFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) onBackPressed();
        // Every menu item is reported as handled; only Home has any effect.
        return true;
    }

    @TargetApi(26)
    private void getAccounts() {
        // From API 26 on, the account chooser can be launched directly. On older versions,
        // registration continues straight on, with the stored termination flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{ "com.google" }, null, null, null, null);
            startActivityForResult(intent, GET_ACCOUNTS);
        } else onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
    }

    private PreferencesFragment iFragment;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granting account access carries on the registration flow. Any other result goes to the
        // fragment, but only while it is attached.
        if ((requestCode == REQUEST_ACCOUNT_PERMISSION) && (PermissionUtilities.permissionGranted(this, Manifest.permission.GET_ACCOUNTS))) getAccounts();
        else if (iFragment.isAdded()) iFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and choosers return other codes and are ignored.
        if (resultCode == RESULT_OK) {
            // Back from the account chooser, registration is tried again. The iteration cap in
            // onPromoCodeEnterRequired prevents an endless loop.
            if (requestCode == GET_ACCOUNTS) onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
            else if ((requestCode == FOLDER_SELECTION_ACTIVITY) && (data != null)){
                // Below API 29 the custom picker returns a path extra; from API 29 on, the system
                // picker returns a tree URI string.
                String path = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? data.getStringExtra(FolderSelectionActivity.SELECTED_PATH) : data.getDataString();
                // Choosing the folder already stored is a no-op.
                if ((path != null) && (!path.equals(ApplicationPreferences.getString(this, "local-backups-folder", ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT)))) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Keeps read and write access to the tree after a restart, so later
                        // backups can still use the stored URI.
                        getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    ApplicationPreferences.putString(this, "local-backups-folder", path);
                    // The fragment may be detached when the result arrives, so it is only updated
                    // if it is attached.
                    if (iFragment.isAdded()) {
                        iFragment.showLocalBackupsFolderSummary();
                        iFragment.showLastAppBackupTime();
                    }
                }
            }
        }
    }

    /**
     * Without account permission, it requests the permission and stops; the grant comes back
     * through onRequestPermissionsResult. From API 26 on, inside this activity, it clears the
     * registration data and, if no account is available, launches the chooser instead of the
     * dialog. Example: with no accounts, calls one to four launch the chooser, and the fifth shows
     * the dialog.
     */
    public static void onPromoCodeEnterRequired(final Activity activity, boolean terminateAppIfDialogIsNotAccepted) {
        // Saved before any early exit, so the later re-entry keeps the caller's choice.
        iTerminateAppIfPromoCodeVerificationDialogDismissed = terminateAppIfDialogIsNotAccepted;
        boolean showDialog = true;
        if (!PermissionUtilities.permissionGranted(activity, Manifest.permission.GET_ACCOUNTS)) {
            PermissionUtilities.requestPermission(activity, Manifest.permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
            showDialog = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (activity instanceof PreferencesActivity) {
                Main.getInstance().clearRegistrationData();
                String[] accounts = Main.getInstance().getRegistrationAvailableAccounts();
                if ((iGetAccountIterations < MAX_NUMBER_OF_FORCED_GET_ACCOUNT_ITERATIONS) && ((accounts == null) || (accounts.length == 0))) {
                    ((PreferencesActivity) activity).getAccounts();
                    iGetAccountIterations++;
                    showDialog = false;
                }
            }
        }
        if (showDialog) {
            RegistrationDialog dialog = new RegistrationDialog(activity);
            dialog.setTitle(R.string.registration);
            // When dismissing should end the screen, back and outside touches are blocked so that
            // only the buttons close the dialog.
            if (terminateAppIfDialogIsNotAccepted) dialog.setCancelable(false);
            dialog.setButton(Dialog.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface aDialog, int which) {
                    // The account and key are saved before validation, so an invalid pair is still
                    // stored.
                    ApplicationPreferences.putString(activity, "pro-account", ((RegistrationDialog) aDialog).getAccount());
                    ApplicationPreferences.putString(activity, "pro-key", ((RegistrationDialog) aDialog).getKey());
                    boolean registrationKeyValid = Main.getInstance().isRegistrationKeyValid();
                    Toast.makeText(activity, (registrationKeyValid) ? R.string.registration_key_is_valid : R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
                    if (registrationKeyValid) {
                        aDialog.dismiss();
                        // Recreating the activity reloads the preferences so pro features and the
                        // version label update.
                        if (activity instanceof PreferencesActivity) activity.recreate();
                    }
                }
            });
            dialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface aDialog, int which) {
                    // Cancelling finishes the host activity only when the caller asked for that.
                    if (iTerminateAppIfPromoCodeVerificationDialogDismissed) activity.finish();
                }
            });
            dialog.show();
        }
    }
}
