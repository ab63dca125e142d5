package com.briravex.contacteventsnotifier;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ZipFileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupAppDataAsyncTask extends AsyncTask<Void, Void, Boolean>
        implements EnhancedDatabase.OnDatabaseLockAcquiredCallback, ZipFileUtilities.OnWorkingWithEntryFile {
    /**
     * Both action names are prefixed with this class name, so receivers filter on the full string.
     */
    public static final String ACTION_OPERATION_ENDED = BackupAppDataAsyncTask.class.getName() + ".BACKUP_ENDED";
    public static final String ACTION_BACKUP_RESTORED = BackupAppDataAsyncTask.class.getName() + ".BACKUP_RESTORED";
    public static final String EXTRA_OPERATION = "operation";
    public static final String EXTRA_RESULT = "result";

    /**
     * Operation codes for iOperation; any other value makes onDatabaseLockAcquired return false
     * without doing anything.
     */
    public static final int BACKUP_DATA = 1;
    public static final int RESTORE_DATA = 2;

    private final Context iContext;

    protected final String iPathname;
    protected final int iOperation;

    public BackupAppDataAsyncTask(Context context, String pathname, int operation) {
        iContext = context;
        iPathname = pathname;
        iOperation = operation;
    }

    protected Context getContext() {
        return iContext;
    }

    /**
     * Copies the finished local zip at pathname into the content URI held in iPathname. It returns
     * false when the resolver gives no output stream, when the copy fails, or on any exception.
     * The finally blocks close the output stream before the input stream.
     */
    private boolean setBackupData(String pathname) {
        boolean result = true;
        try {
            InputStream inputStream = new FileInputStream(new File(pathname));
            try {
                OutputStream outputStream = getContext().getContentResolver().openOutputStream(Uri.parse(iPathname));
                if (outputStream == null) {
                    result = false;
                } else {
                    try {
                        result = FileUtilities.copy(inputStream, outputStream);
                    } finally {
                        outputStream.close();
                    }
                }
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            LogUtilities.show(this, e);
            result = false;
        }
        return result;
    }

    /**
     * Builds a map from zip entry name to local file path, zips it, checks the archive and records
     * the backup time. For a content URI the zip is first written to a temporary file and then
     * copied out with setBackupData.
     */
    private boolean onBackupRequired() throws Exception {
        boolean result = false;
        File preferencesFile = null;
        File backupFile = null;
        try {
            preferencesFile = File.createTempFile("preferences", null);
            Map<String, String> files = new HashMap<String, String>();
            // The preferences are exported to a temporary file first; the throw lands in this
            // method's own catch, so the result becomes false and the finally block removes the
            // temporary file.
            if (!ApplicationPreferences.backup(getContext(), preferencesFile.getPath())) throw new Exception("Can't backup preferences");
            files.put("files/preferences.xml", preferencesFile.getPath());
            File databasesFolder = getContext().getDatabasePath("application").getParentFile();
            File[] databaseFiles = databasesFolder.listFiles();
            if (databaseFiles != null) {
                for (File file : databaseFiles) {
                    // The prefix match takes every file whose name starts with "application", so
                    // sidecar files sharing that prefix are archived with the database.
                    if (file.getName().startsWith("application")) {
                        files.put(String.format("databases/%s", file.getName()), file.getPath());
                    }
                }
            }
            // Content URIs are written through a local temporary file
            String pathname = iPathname;
            if (iPathname.startsWith("content://")) pathname = File.createTempFile("backup-", null).getPath();
            backupFile = new File(pathname);
            // Removing any existing file makes createZip start from an empty target.
            backupFile.delete();
            backupFile.getParentFile().mkdirs();
            result = ZipFileUtilities.createZip(backupFile.getPath(), files);
            if (result) result &= ZipFileUtilities.isValid(backupFile);
            // The time is stored before the copy to a content URI, so it is set even when that
            // copy then fails; BackupAppDataService schedules the next run from this value.
            if (result) ApplicationPreferences.putLong(getContext(), "last-app-data-backup-time", System.currentTimeMillis());
            if (result && (!iPathname.equals(pathname))) result &= setBackupData(pathname);
        } catch (Exception e) {
            LogUtilities.show(this, e);
            result = false;
        } finally {
            if (preferencesFile != null) preferencesFile.delete();
            // Only the temporary zip is deleted; when iPathname is a plain path, the backup
            // written there is kept.
            if ((backupFile != null) && (!backupFile.getPath().equals(iPathname))) backupFile.delete();
        }
        return result;
    }

    /**
     * Accepts exactly three entry shapes: "files/preferences.xml", "databases/application", and
     * "databases/application-" followed by a name with no further '/' and no '\'. For example
     * "databases/application-journal" is accepted, while "databases/application-x/y" and
     * "databases/other" are rejected.
     */
    @Override
    public boolean onEntryFileLocated(String pathname, String entry) {
        if (entry.equals("files/preferences.xml")) {
            iRestoredFilesCount++;
            return true;
        } else if (entry.equals(String.format("databases/%s", "application"))) {
            iRestoredFilesCount++;
            return true;
        } else if (entry.startsWith(String.format("databases/%s-", "application")) && (entry.indexOf('/', "databases/".length()) < 0) && (entry.indexOf('\\') < 0)) {
            iRestoredFilesCount++;
            return true;
        }
        return false;
    }

    @Override
    public boolean onEntryFileRestored(String pathname, String entry) {
        // The preferences entry is extracted as a plain file, loaded through
        // ApplicationPreferences.restore and then deleted, and the restore result decides success.
        // Every other entry succeeds once written.
        if (entry.equals("files/preferences.xml")) {
            boolean result = ApplicationPreferences.restore(getContext(), pathname);
            new File(pathname).delete();
            return result;
        }
        return true;
    }

    /**
     * Returns a local path to read the archive from: iPathname itself, or a temporary copy of the
     * content URI. It returns null when the resolver gives no stream, the copy fails, or an
     * exception occurs.
     */
    private String getBackupSource() {
        String result = null;
        if (!iPathname.startsWith("content://")) {
            result = iPathname;
        } else {
            try {
                File tmp = File.createTempFile("backup-", null);
                InputStream inputStream = getContext().getContentResolver().openInputStream(Uri.parse(iPathname));
                if (inputStream != null) {
                    try {
                        OutputStream outputStream = new FileOutputStream(tmp);
                        try {
                            if (FileUtilities.copy(inputStream, outputStream)) result = tmp.getPath();
                        } finally {
                            outputStream.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                }
            } catch (Exception e) {
                LogUtilities.show(this, e);
            }
        }
        return result;
    }

    /**
     * Counts entries accepted by onEntryFileLocated; it starts at zero for each task instance
     * because an AsyncTask runs only once.
     */
    private int iRestoredFilesCount = 0;

    private boolean onRestoreRequired() {
        boolean result;
        String source = getBackupSource();
        if ((result = (source != null))) {
            result = ZipFileUtilities.isValid(new File(source));
            // Entries are unpacked into the parent of the files directory, the app's data folder,
            // so "databases/..." and "files/..." land in their live locations.
            if (result) result &= ZipFileUtilities.unpackZip(source, getContext().getFilesDir().getParentFile().getPath(), this);
            // At least the preferences and one database file must have been restored
            if (result) result &= (iRestoredFilesCount >= 2);
            // A temporary copy made for a content URI is removed whether or not the restore
            // succeeded.
            if (!iPathname.equals(source)) new File(source).delete();
            // Sent whenever a source file was obtained, even if validation or unpacking failed.
            getContext().sendBroadcast(new Intent(ACTION_BACKUP_RESTORED));
        }
        return result;
    }

    @Override
    public boolean onDatabaseLockAcquired() {
        // Runs while EnhancedDatabase holds its lock; any exception is logged and turned into
        // false.
        boolean result = false;
        try {
            if (iOperation == BACKUP_DATA) {
                result = onBackupRequired();
            } else if (iOperation == RESTORE_DATA) {
                result = onRestoreRequired();
            }
        } catch (Exception e) {
            LogUtilities.show(this, e);
            result = false;
        }
        return result;
    }

    @Override
    protected Boolean doInBackground(Void... none) {
        long startTime = System.currentTimeMillis();
        // The broadcast is sent from the background thread, before any onPostExecute override
        // runs.
        boolean result = EnhancedDatabase.acquireLock(this);
        getContext().sendBroadcast(new Intent(ACTION_OPERATION_ENDED).putExtra(EXTRA_OPERATION, iOperation).putExtra(EXTRA_RESULT, result));
        LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * Lists the live files a backup would capture, for comparing modification times: the default
     * shared preferences file plus every database-folder file starting with "application". The
     * preferences file is listed even if it does not exist, in which case File.lastModified
     * returns 0.
     */
    public static List<File> getFiles(Context context) {
        ArrayList<File> files = new ArrayList<File>();
        File folder = context.getFilesDir().getParentFile();
        files.add(new File(new File(folder, "shared_prefs"), String.format("%s_preferences.xml", context.getPackageName())));
        folder = context.getDatabasePath("application").getParentFile();
        File[] databaseFiles = folder.listFiles();
        if (databaseFiles != null) {
            for (File file : databaseFiles) {
                if (file.getName().startsWith("application")) {
                    files.add(file);
                }
            }
        }
        return files;
    }
}
