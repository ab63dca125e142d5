/*
 * Each start runs one check on a pool thread, via NotifyEventsTask: it returns null when today's
 * notification is not yet due, already done, or the main screen shows the list, and otherwise
 * returns the matching contact events. Back on the main thread it posts one notification per event
 * plus a group summary, then stores today's day string. It then re-arms the single alarm and stops
 * the service. The stored day string is the shared state: notifiedToday reads it both to skip a
 * second notification and to make scheduleNextRun choose tomorrow. The boot and package-replaced
 * hooks only re-arm the alarm and pass on to BackupAppDataService.
 */
package com.briravex.contacteventsnotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.briravex.dialogs.SelectTimeDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Service that, once a day at or after the notification hour, notifies the upcoming events, then
 * schedules its next run and stops itself.
 */
public class MainService extends Service {
	/**
	 * The alarm is registered and cancelled under this action, so the cancel in scheduleNextRun
	 * matches whatever alarm an earlier run set.
	 */
	public static final String ACTION_NOTIFY_EVENTS = MainService.class.getName() + ".NOTIFY_EVENTS";

	private static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 2;
	/**
	 * The group summary uses id 0. notifyEvents pre-increments from it, so the event notifications
	 * get ids 1 to n, and all of them share EVENTS_NOTIFICATION_TAG, which hideNotification looks
	 * for.
	 */
	private static final int GROUP_NOTIFICATION_ID = 0;
	private static final String EVENTS_NOTIFICATION_TAG = "events";
	private static final String EVENTS_GROUP = "events";
	/**
	 * Holds getToday's unpadded local date (month 3, day 7 end in "-3-7"), compared only for
	 * string equality.
	 */
	private static final String LAST_NOTIFICATION_DAY_KEY = "last-events-notification-day";

	/**
	 * A run missed at its hour (the phone was off) is made this long after the next schedule.
	 */
	private static final long MISSED_RUN_DELAY = DateUtils.MINUTE_IN_MILLIS;

	@Override
	public void onCreate() {
		super.onCreate();
		// From Android O startService uses startForegroundService, which obliges the service to
		// call startForeground soon. API 34 and later also need the service type. Below O the
		// service was started plainly, so nothing is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, getNotification());
		LogUtilities.show(this, "Class created");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs the check off the main thread because it loads every contact. A second start before
		// stopSelf launches a second task.
		AsyncTaskUtilities.execute(new NotifyEventsTask());
		// The system does not recreate the service after killing it; runs come only from explicit
		// starts such as the alarm.
		return START_NOT_STICKY;
	}

	private PendingIntent getMainActivityIntent(int requestCode) {
		// Every PendingIntent wraps the same intent, so only a distinct requestCode keeps one per
		// notification instead of one shared and overwritten. FLAG_IMMUTABLE is required from
		// Android 12.
		return PendingIntent.getActivity(this, requestCode, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private Notification getNotification() {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, Main.BACKGROUND_SERVICE_NOTIFICATION_CHANNEL);
		// No default sound, vibration or light for the ongoing service notification.
		notificationBuilder.setDefaults(0);
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_one);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setContentIntent(getMainActivityIntent(FOREGROUND_SERVICE_NOTIFICATION_ID));
		return notificationBuilder.build();
	}

	private static String getToday() {
		int[] parts = DateTimeUtilities.getDateParts(System.currentTimeMillis());
		return String.format("%d-%d-%d", parts[0], parts[1], parts[2]);
	}

	private static long getNotificationTimeToday(Context context) {
		return SelectTimeDialog.getTimeFromString(ApplicationPreferences.getString(context, "notification_hour", ApplicationPreferences.NOTIFICATION_HOUR_DEFAULT), false);
	}

	private static boolean notifiedToday(Context context) {
		// Before the first notification the stored value is null, and equals(null) returns false.
		return getToday().equals(ApplicationPreferences.getString(context, LAST_NOTIFICATION_DAY_KEY, null));
	}

	/**
	 * The next run is at the notification hour: tomorrow's once today's has been notified or while
	 * the main screen shows the list (leaving it starts the service), soon when today's passed
	 * unnotified, today's otherwise.
	 */
	private static void scheduleNextRun(Context context) {
		// Cancelling first leaves exactly one pending alarm for the action.
		EnhancedAlarmsReceiver.cancel(context, ACTION_NOTIFY_EVENTS);
		long now = System.currentTimeMillis();
		long time = getNotificationTimeToday(context);
		// With the hour at 9:00: notified today, tomorrow 9:00; now 10:00 and not notified, 10:01;
		// now 8:00, today 9:00.
		if (notifiedToday(context) || MainActivity.isRunning()) time += DateUtils.DAY_IN_MILLIS;
		else if (time <= now) time = now + MISSED_RUN_DELAY;
		EnhancedAlarmsReceiver.scheduleAtTime(context, ACTION_NOTIFY_EVENTS, null, time);
	}

	/**
	 * Events whose next occurrence is at most "notification_days_left" days ahead, leaving out the
	 * not notified accounts ("" for the app's own contacts) and the contacts whose alerts are off.
	 */
	private static List<Object[]> getUpcomingEvents(Context context) {
		List<Object[]> result = new ArrayList<Object[]>();
		int daysLeft = ApplicationPreferences.getInteger(context, "notification_days_left", ApplicationPreferences.NOTIFICATION_DAYS_LEFT_DEFAULT);
		Set<String> notNotifiedAccounts = ApplicationPreferences.getStrings(context, "not_notified_accounts", ApplicationPreferences.NOT_NOTIFIED_ACCOUNTS_DEFAULT);
		List<Contact> contacts = new ArrayList<Contact>();
		List<Contact> loaded = DeviceContactsDriver.get(context);
		// Either driver may return null; that source is then skipped while the other is still
		// used.
		if (loaded != null) contacts.addAll(loaded);
		loaded = ApplicationContactsDriver.get(context);
		if (loaded != null) contacts.addAll(loaded);
		for (Contact contact : contacts) {
			// Contacts without an account match the "" entry of the exclusion set.
			String account = (contact.getAccountName() == null) ? "" : contact.getAccountName();
			if ((notNotifiedAccounts != null) && notNotifiedAccounts.contains(account)) continue;
			if (ApplicationPreferences.Contacts.isDontDisplayAlertsFromThisContactEnabled(context, contact)) continue;
			for (int i = 0; i < contact.eventsCount(); i++) {
				// One entry {contact, event} per qualifying event, so a contact with two near
				// events yields two notifications. With daysLeft 7, an event in 7 days is kept and
				// one in 8 is not.
				if (contact.getEvent(i).getDaysUntilNextIteration() <= daysLeft) result.add(new Object[] { contact, contact.getEvent(i) });
			}
		}
		return result;
	}

	private void notifyEvents(List<Object[]> events) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int id = GROUP_NOTIFICATION_ID;
		for (Object[] item : events) {
			Contact.Event event = (Contact.Event) item[1];
			int days = event.getDaysUntilNextIteration();
			// Zero days gives the "today" text; otherwise days both picks the plural form and
			// fills it.
			String daysText = (days == 0) ? getString(R.string.today) : getResources().getQuantityString(R.plurals.number_of_days_to_event, days, days);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Main.NOTIFICATION_EVENT_NOTIFICATION_CHANNEL);
			builder.setSmallIcon(R.drawable.ic_stat_notification_one);
			builder.setContentTitle(((Contact) item[0]).getName());
			builder.setContentText(getString(R.string.event_description_with_days_left, MainActivity.getEventDescription(this, event), daysText));
			// The pre-incremented id serves as request code and notification id, keeping both
			// apart from the summary's 0.
			builder.setContentIntent(getMainActivityIntent(++id));
			builder.setGroup(EVENTS_GROUP);
			builder.setAutoCancel(true);
			manager.notify(EVENTS_NOTIFICATION_TAG, id, builder.build());
		}
		// Posted after the children with setGroupSummary so the system bundles them under it;
		// notifyEvents is only called with a non-empty list.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Main.NOTIFICATION_GROUP_NOTIFICATION_CHANNEL);
		builder.setSmallIcon(R.drawable.ic_stat_notification_one);
		builder.setContentTitle(getString(R.string.upcoming_events));
		builder.setContentIntent(getMainActivityIntent(GROUP_NOTIFICATION_ID));
		builder.setGroup(EVENTS_GROUP);
		builder.setGroupSummary(true);
		builder.setAutoCancel(true);
		manager.notify(EVENTS_NOTIFICATION_TAG, GROUP_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Loads the contacts off the main thread, notifies once the hour has come (not while the main
	 * screen shows the list, nor twice a day), then schedules the next run and stops the service.
	 */
	private class NotifyEventsTask extends AsyncTask<Void, Void, List<Object[]>> {
		@Override
		protected List<Object[]> doInBackground(Void... none) {
			// Null means "not due", distinct from an empty list, which means due with nothing to
			// show.
			if (notifiedToday(MainService.this) || (System.currentTimeMillis() < getNotificationTimeToday(MainService.this)) || MainActivity.isRunning()) return null;
			return getUpcomingEvents(MainService.this);
		}

		@Override
		protected void onPostExecute(List<Object[]> events) {
			if (events != null) {
				LogUtilities.show(this, String.format("Notifying %d events", events.size()));
				if (!events.isEmpty()) notifyEvents(events);
				// Stored even for an empty list, and before scheduleNextRun. Without it a passed
				// hour would reschedule one minute later over and over, instead of tomorrow.
				ApplicationPreferences.putString(MainService.this, LAST_NOTIFICATION_DAY_KEY, getToday());
			}
			scheduleNextRun(MainService.this);
			// Called on every path, after the alarm is set.
			stopSelf();
		}
	}

	public static void startService(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(new Intent(context, MainService.class));
		else context.startForegroundService(new Intent(context, MainService.class));
	}

	/**
	 * Removes the events notifications.
	 */
	public static void hideNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		for (StatusBarNotification notification : manager.getActiveNotifications()) {
			// Removes both the per-event notifications and their summary, leaving the untagged
			// foreground notification.
			if (EVENTS_NOTIFICATION_TAG.equals(notification.getTag())) manager.cancel(notification.getTag(), notification.getId());
		}
	}

	/**
	 * Only re-arms the alarm from stored preferences; the service itself is not started here.
	 */
	public static void onBootCompleted(Context context) {
		scheduleNextRun(context);
		BackupAppDataService.onBootCompleted(context);
	}

	public static void onPackageReplaced(Context context) {
		scheduleNextRun(context);
		BackupAppDataService.onPackageUpdated(context);
	}
}
