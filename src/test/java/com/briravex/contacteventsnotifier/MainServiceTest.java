package com.briravex.contacteventsnotifier;

import static com.briravex.contacteventsnotifier.MainActivityContactsTest.date;
import static com.briravex.contacteventsnotifier.TestSupport.idle;
import static com.briravex.contacteventsnotifier.TestSupport.phoneContacts;
import static com.briravex.contacteventsnotifier.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;

import com.briravex.dialogs.SelectTimeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Once a day, at or after the notification hour, the upcoming events are notified.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	private Main iMain;

	@Before
	public void setUp() throws Exception {
		iMain = (Main) RuntimeEnvironment.getApplication();
		// No main screen is showing (an earlier test in this process may have left its flag set)
		java.lang.reflect.Field running = MainActivity.class.getDeclaredField("iRunning");
		running.setAccessible(true);
		running.setBoolean(null, false);
		FakeContactsProvider phone = phoneContacts();
		int birthday = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
		phone.addEvent(phone.addContact("Ann", "a@gmail.com"), date(0, true), birthday, null);
		phone.addEvent(phone.addContact("Bob", "a@gmail.com"), date(3, false), birthday, null);
		phone.addEvent(phone.addContact("Cid", "a@gmail.com"), date(40, true), birthday, null);
		phone.addEvent(phone.addContact("Dan", "x@corp.com"), date(0, true), birthday, null);
		phone.addEvent(phone.addContact("Eve", "a@gmail.com"), date(0, true), birthday, null);
		ApplicationPreferences.putInteger(iMain, "notification_days_left", 7);
		ApplicationPreferences.putStrings(iMain, "not_notified_accounts", Arrays.asList("x@corp.com"));
		for (Contact contact : DeviceContactsDriver.get(iMain)) {
			if (contact.getName().equals("Eve")) ApplicationPreferences.Contacts.setDontDisplayAlertsFromThisContact(iMain, contact, true);
		}
	}

	private List<String> run() throws Exception {
		MainService service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return shadowOf((NotificationManager) iMain.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.filter(notification -> !Main.BACKGROUND_SERVICE_NOTIFICATION_CHANNEL.equals(notification.getChannelId()))
				.map(notification -> notification.extras.getString(Notification.EXTRA_TITLE)).sorted().collect(Collectors.toList());
	}

	/**
	 * The wall-clock times of the alarms scheduled.
	 */
	private List<Long> alarms() {
		long offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		return shadowOf((AlarmManager) iMain.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.map(alarm -> alarm.getTriggerAtMs() + offset).collect(Collectors.toList());
	}

	private static void assertNear(long expected, long actual) {
		assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 5000);
	}

	@Test
	public void afterTheHourTheUpcomingEventsAreNotifiedOnceADay() throws Exception {
		ApplicationPreferences.putString(iMain, "notification_hour", "00:00");
		assertEquals(Arrays.asList("Ann", "Bob", "Upcoming events"), run());
		Notification ann = shadowOf((NotificationManager) iMain.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.filter(notification -> "Ann".equals(notification.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
		assertEquals(Main.NOTIFICATION_EVENT_NOTIFICATION_CHANNEL, ann.getChannelId());
		assertTrue(ann.extras.getString(Notification.EXTRA_TEXT).contains((new java.util.GregorianCalendar().get(java.util.Calendar.YEAR) - 1990) + " years (today)"));
		assertEquals(1, alarms().size());
		assertNear(SelectTimeDialog.getTimeFromString("00:00", false) + AlarmManager.INTERVAL_DAY, alarms().get(0));

		MainService.hideNotification(iMain);
		assertEquals(Arrays.asList(), run());
	}

	@Test
	public void beforeTheHourNothingIsNotifiedAndTheHourIsScheduled() throws Exception {
		ApplicationPreferences.putString(iMain, "notification_hour", "23:59");
		assertEquals(Arrays.asList(), run());
		assertNear(SelectTimeDialog.getTimeFromString("23:59", false), alarms().get(0));
	}

	@Test
	public void afterABootTheServiceAndTheBackupAreScheduledAndTheAlarmStartsTheService() throws Exception {
		ApplicationPreferences.putString(iMain, "notification_hour", "23:59");
		ApplicationPreferences.putBoolean(iMain, "automatic-app-data-backup", true);
		iMain.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(2, alarms().size());
		assertTrue(alarms().stream().anyMatch(time -> Math.abs(time - SelectTimeDialog.getTimeFromString("23:59", false)) < 5000));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) iMain.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.filter(scheduled -> Math.abs(scheduled.getTriggerAtMs() + System.currentTimeMillis() - SystemClock.elapsedRealtime() - SelectTimeDialog.getTimeFromString("23:59", false)) < 5000)
				.findFirst().get();
		alarm.operation.send();
		idle();
		assertEquals(MainService.class.getName(), shadowOf(iMain).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void whileTheMainScreenShowsTheListNothingIsNotifiedUntilItIsLeft() throws Exception {
		TestSupport.behindCheck();
		ApplicationPreferences.putString(iMain, "notification_hour", "00:00");
		org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(Arrays.asList(), run());
		assertNear(SelectTimeDialog.getTimeFromString("00:00", false) + AlarmManager.INTERVAL_DAY, alarms().get(0));
		screen.pause();
		assertEquals(MainService.class.getName(), shadowOf(iMain).getNextStartedService().getComponent().getClassName());
		assertEquals(Arrays.asList("Ann", "Bob", "Upcoming events"), run());
	}

	@Test
	public void theAppsOwnContactsAreNotNotifiedAsTheEmptyAccount() throws Exception {
		ApplicationPreferences.putString(iMain, "notification_hour", "00:00");
		ApplicationContactsDriver.ApplicationContact zoe = new ApplicationContactsDriver.ApplicationContact(com.briravex.utilities.EnhancedDatabase.ROW_ID_ERROR, "Zoe");
		java.util.Calendar today = new java.util.GregorianCalendar();
		zoe.addEvent(new ApplicationContactsDriver.ApplicationEvent("Party", 0, today.get(java.util.Calendar.MONTH) + 1, today.get(java.util.Calendar.DAY_OF_MONTH)));
		ApplicationContactsDriver.save(iMain, zoe);
		ApplicationPreferences.putStrings(iMain, "not_notified_accounts", Arrays.asList("x@corp.com", "a@gmail.com"));
		assertEquals(Arrays.asList("Upcoming events", "Zoe"), run());
		ApplicationPreferences.putStrings(iMain, "not_notified_accounts", Arrays.asList("x@corp.com", "a@gmail.com", ""));
		ApplicationPreferences.removeKey(iMain, "last-events-notification-day");
		MainService.hideNotification(iMain);
		assertEquals(Arrays.asList(), run());
	}
}
