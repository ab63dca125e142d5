/*
 * Runs the automatic app-data backup as a short-lived service and keeps its alarm scheduled. run
 * starts the service (as a foreground service from Android O on), and onStartCommand passes
 * ACTION_BACKUP_APP_DATA requests to doProcess. doProcess checks the "automatic-app-data-backup"
 * preference and whether any live file is newer than the last backup, then either starts
 * BackupAppDataTask or reschedules and stops. After the task, onPostExecute reschedules from the
 * updated backup time and stops the service.
 */
package com.briravex.contacteventsnotifier;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.List;

public class BackupAppDataService extends Service {
    public static final String ACTION_BACKUP_APP_DATA = BackupAppDataService.class.getName() + ".BACKUP_APP_DATA";

    public static final String EXTRA_FORCE_BACKUP_NOW = "force-backup-now";

    /**
     * Target gap between backups is 12 hours; when a run is already overdue, the next alarm fires
     * after the 15-minute minimum instead.
     */
    private static final long AUTOMATIC_APP_DATA_BACKUP_INTERVAL = 12 * AlarmManager.INTERVAL_HOUR;
    private static final long AUTOMATIC_APP_DATA_BACKUP_MIN_DELAY = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	private static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 1;

	@Override
	public void onCreate() {
		super.onCreate();
		// startForegroundService requires a startForeground call soon after starting; API 34 and
		// up also need a foreground service type, here the short-service type. Below O the service
		// runs in the background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, getNotification());
		LogUtilities.show(this, "Class created");
		// Any pending backup alarm is cancelled while the service runs; every path that stops the
		// service through doProcess or the task reschedules it first.
		EnhancedAlarmsReceiver.cancel(this, ACTION_BACKUP_APP_DATA);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String request = (intent == null) ? null : intent.getAction();
        LogUtilities.show(this, String.format("Received request '%s'", request));
        if (ACTION_BACKUP_APP_DATA.equals(request)) {
			doProcess(intent.getBooleanExtra(EXTRA_FORCE_BACKUP_NOW, false));
        }
        // The service is not restarted after being killed; a null intent is still handled by the
        // null check above.
        return START_NOT_STICKY;
    }

	private Notification getNotification() {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, Main.BACKUP_APP_DATA_NOTIFICATION_CHANNEL);
		notificationBuilder.setDefaults(0);
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_one);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, FOREGROUND_SERVICE_NOTIFICATION_ID, new Intent(this, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return notificationBuilder.build();
	}

    /**
     * True when there is no previous backup file, or when any file from
     * BackupAppDataAsyncTask.getFiles was modified after it. For example, a backup made at 10:00
     * and a database changed at 11:00 gives true.
     */
    private boolean needsToBeExecuted() {
		File backupFile = ApplicationPreferences.LocalBackup.getLastBackupFile(getBaseContext());
		if (backupFile != null) {
			List<File> files = BackupAppDataAsyncTask.getFiles(this);
			long backupFileDate = backupFile.lastModified();
			for (File file : files) {
				if (file.lastModified() > backupFileDate) return true;
			}
		} else {
			return true;
		}
		return false;
    }

    private void doProcess(boolean forceExecution) {
        // With automatic backup off, the service just stops and no alarm is set.
        if (ApplicationPreferences.getBoolean(getBaseContext(), "automatic-app-data-backup", ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_DEFAULT)) {
            LogUtilities.show(this, "Automatic app data backup is enabled");
			if (forceExecution || needsToBeExecuted()) {
				LogUtilities.show(this, "Automatic app data backup needs to be executed");
				AsyncTaskUtilities.execute(new BackupAppDataTask());
			} else {
				LogUtilities.show(this, "Automatic app data backup don't needs to be executed");
				setNextExecutionTime(this);
				stopSelf();
			}
        } else {
            LogUtilities.show(this,"Automatic app data backup is disabled");
            stopSelf();
        }
    }

    private static void setNextExecutionTime(Context context) {
        EnhancedAlarmsReceiver.cancel(context, ACTION_BACKUP_APP_DATA);
        if (ApplicationPreferences.getBoolean(context, "automatic-app-data-backup", ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_DEFAULT)) {
            // delay is the time since the last backup. For example, if the last backup was 10
            // hours ago, the alarm is set for 12 - 10 = 2 hours; at 13 hours ago, or if no backup
            // time is stored (0), the delay exceeds 12 hours and the 15-minute minimum is used.
            long delay = System.currentTimeMillis() - ApplicationPreferences.getLong(context, "last-app-data-backup-time", 0L);
            if (AUTOMATIC_APP_DATA_BACKUP_INTERVAL < delay) {
                EnhancedAlarmsReceiver.schedule(context, ACTION_BACKUP_APP_DATA, null, AUTOMATIC_APP_DATA_BACKUP_MIN_DELAY);
            } else {
                EnhancedAlarmsReceiver.schedule(context, ACTION_BACKUP_APP_DATA, null, AUTOMATIC_APP_DATA_BACKUP_INTERVAL - delay);
            }
        }
    }

    public static void onBootCompleted(Context context) {
        setNextExecutionTime(context);
    }

    public static void onPackageUpdated(Context context) {
        setNextExecutionTime(context);
    }

    public static void onSettingsChanged(Context context) {
        setNextExecutionTime(context);
    }

	public static void run(Context context, boolean forceExecution) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			context.startService(new Intent(context, BackupAppDataService.class).setAction(ACTION_BACKUP_APP_DATA).putExtra(EXTRA_FORCE_BACKUP_NOW, forceExecution));
		else
			context.startForegroundService(new Intent(context, BackupAppDataService.class).setAction(ACTION_BACKUP_APP_DATA).putExtra(EXTRA_FORCE_BACKUP_NOW, forceExecution));
	}

    private class BackupAppDataTask extends BackupAppDataAsyncTask {

        /**
         * The archive path comes from ApplicationPreferences.LocalBackup.getEligible.
         */
        BackupAppDataTask() {
            super(BackupAppDataService.this.getBaseContext(), ApplicationPreferences.LocalBackup.getEligible(BackupAppDataService.this.getBaseContext()), BackupAppDataAsyncTask.BACKUP_DATA);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            LogUtilities.show(this, String.format("Automatic data log result: %s", Boolean.toString(result)));
            // Rescheduling here uses the last-backup time that a successful backup has just
            // stored.
            setNextExecutionTime(BackupAppDataService.this.getBaseContext());
            stopSelf();
        }
    }
}
