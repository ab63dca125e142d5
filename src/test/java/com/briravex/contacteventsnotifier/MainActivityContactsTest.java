/*
 * Checks MainActivity's contact list against a fixed set built in setUp. There are four phone
 * contacts on two accounts: one with an event today, one with an event in 3 days without a year,
 * one with a custom-labelled event in 40 days, and one with none. There is also one app contact
 * with an event tomorrow. Tests start the activity, wait for the list to show, and read each row's
 * first field as a name or header. They cover ordering under headers, the account filter, the name
 * search, reloading on a reported change, and turning a contact's alerts off and on again.
 */
package com.briravex.contacteventsnotifier;

import static com.briravex.contacteventsnotifier.TestSupport.behindCheck;
import static com.briravex.contacteventsnotifier.TestSupport.mainList;
import static com.briravex.contacteventsnotifier.TestSupport.phoneContacts;
import static com.briravex.contacteventsnotifier.TestSupport.rows;
import static com.briravex.contacteventsnotifier.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.briravex.utilities.EnhancedDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * MainActivity lists the phone's and the app's contacts by next event, filters them by account and
 * name, and turns a contact's alerts off.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityContactsTest {
	private FakeContactsProvider iPhone;
	/**
	 * Id of the contact with the yearless anniversary, kept so its lookup key can be changed
	 * later.
	 */
	private long iCarl;

	/**
	 * Phone-format date for a day relative to today: 1990-MM-dd with a year, or --MM-dd without
	 * one, since the - prefix plus the format's own hyphen makes two.
	 */
	static String date(int daysAhead, boolean withYear) {
		Calendar date = new GregorianCalendar();
		date.add(Calendar.DAY_OF_MONTH, daysAhead);
		return String.format("%s-%02d-%02d", withYear ? "1990" : "-", date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
	}

	@Before
	public void setUp() throws Exception {
		Main main = behindCheck();
		iPhone = phoneContacts();
		iPhone.addEvent(iPhone.addContact("Ann", "a@gmail.com"), date(0, true), ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, null);
		iPhone.addEvent(iCarl = iPhone.addContact("Carl", "b@work.com"), date(3, false), ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY, null);
		iPhone.addEvent(iPhone.addContact("Dave", "a@gmail.com"), date(40, true), ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM, "Graduation");
		iPhone.addContact("Eve", "a@gmail.com");
		// An app contact with a yearless Party event tomorrow; save must report success.
		ApplicationContactsDriver.ApplicationContact zed = new ApplicationContactsDriver.ApplicationContact(EnhancedDatabase.ROW_ID_ERROR, "Zed");
		Calendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		zed.addEvent(new ApplicationContactsDriver.ApplicationEvent("Party", 0, tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH)));
		assertTrue(ApplicationContactsDriver.save(main, zed));
	}

	/**
	 * Also used by other test classes. It returns only once the main list is visible.
	 */
	static MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> mainList(activity).getVisibility() == View.VISIBLE);
		return activity;
	}

	private static List<String> names(MainActivity activity) {
		// Keeps the first ' | '-separated field of each row, which is the contact's name or the
		// header text.
		return rows(mainList(activity)).stream().map(row -> row.split(" \\| ", -1)[0]).collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void listsPhoneAndAppContactsByNextEventUnderHeaders() throws Exception {
		MainActivity activity = start();
		List<String> rows = rows(mainList(activity));
		Calendar dave = new GregorianCalendar();
		dave.add(Calendar.DAY_OF_MONTH, 40);
		String month = new java.text.SimpleDateFormat("MMMM yyyy").format(dave.getTime());
		// Headers interleave the names: Today, Tomorrow and Upcoming events, then a month-and-year
		// header for the event 40 days away, and No events last.
		assertEquals(Arrays.asList("Today", "Ann", "Tomorrow", "Zed", "Upcoming events", "Carl", month, "Dave", "No events", "Eve"), names(activity));
		// The age shown is the current year minus 1990, the year stored for today's birthday.
		assertTrue(rows.get(1), rows.get(1).contains("Birthday") && rows.get(1).contains((new GregorianCalendar().get(Calendar.YEAR) - 1990) + " years") && rows.get(1).contains("today"));
		assertTrue(rows.get(5), rows.get(5).contains("Anniversary") && rows.get(5).contains("3 days left"));
		assertTrue(rows.get(3), rows.get(3).contains("Party") && rows.get(3).contains("1 day left"));
	}

	@Test
	public void theLeftPanelFiltersByAccountAndRemembersIt() throws Exception {
		MainActivity activity = start();
		ListView accounts = activity.findViewById(R.id.left_panel).findViewById(R.id.list);
		assertEquals(Arrays.asList("All contacts", "a@gmail.com", "b@work.com", "App contacts"), rows(accounts));
		// Position 2 is the second account. Choosing it leaves a single contact, and a newly
		// started activity keeps that filter.
		accounts.getAdapter().getView(2, null, accounts).findViewById(R.id.main_layout).performClick();
		assertEquals(Arrays.asList("Upcoming events", "Carl"), names(activity));
		assertEquals(Arrays.asList("Upcoming events", "Carl"), names(start()));
	}

	@Test
	public void theSearchFieldFiltersByName() throws Exception {
		MainActivity activity = start();
		SearchView search = activity.findViewById(R.id.search);
		search.setIconified(false);
		// The upper-case query still matches a name in mixed case. Only one contact plus its
		// header remain, so the list has two rows.
		search.setQuery("DA", false);
		assertEquals(Arrays.asList("Dave"), names(activity).subList(1, 2));
		assertEquals(2, names(activity).size());
	}

	@Test
	public void aChangeReportedByThePhoneReloadsTheListWithNamelessContactsLast() throws Exception {
		MainActivity activity = start();
		// A nameless contact and a named one are added. After the reload, the nameless one sorts
		// last under No events and shows an empty name.
		iPhone.addContact(null, "a@gmail.com");
		iPhone.addContact("Fay", "a@gmail.com");
		// The contacts provider reports its changes from a thread of its own
		Thread change = new Thread(() -> activity.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null));
		// join makes sure the change has been reported before the test waits for the list to
		// update.
		change.start();
		change.join();
		waitFor(() -> names(activity).contains("Fay"));
		assertEquals(Arrays.asList("No events", "Eve", "Fay", ""), names(activity).subList(8, 12));
	}

	/**
	 * Opens the contact menu of a row of the main list, as a long press does, and picks an item.
	 */
	static void contactMenu(MainActivity activity, String name, int itemId) throws Exception {
		ListView list = mainList(activity);
		// Running the looper for 100 ms lets the list lay out its children before one is looked
		// up.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		int position = names(activity).indexOf(name);
		// getChildAt counts only visible children, so the first visible position is subtracted
		// from the row's position.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		// Every menu item with the requested id is clicked, and idling afterwards lets the chosen
		// action complete.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) items.performItemClick(null, i, 0);
		}
		TestSupport.idle();
	}

	private static View row(MainActivity activity, String name) {
		// Builds a fresh view for the named row from the adapter, so it reflects the current
		// state.
		return mainList(activity).getAdapter().getView(names(activity).indexOf(name), null, mainList(activity));
	}

	@Test
	public void turningAlertsOffMarksAndGreysTheContactAcrossReloadsAndHidesItOnRequest() throws Exception {
		MainActivity activity = start();
		contactMenu(activity, "Carl", R.id.dont_display_alerts_from_this_contact);
		// A contact with alerts off shows the marker and a super-light-grey background. Other rows
		// keep the marker INVISIBLE rather than GONE.
		assertEquals(View.VISIBLE, row(activity, "Carl").findViewById(R.id.dont_display_alerts).getVisibility());
		assertEquals(activity.getColor(R.color.super_light_gray), ((ColorDrawable) row(activity, "Carl").getBackground().getCurrent()).getColor());
		assertEquals(View.INVISIBLE, row(activity, "Dave").findViewById(R.id.dont_display_alerts).getVisibility());

		// The phone re-syncs Carl under a new lookup key: the setting follows him on the next load.
		iPhone.setLookupKey(iCarl, "lookup-new");
		MainActivity again = start();
		assertEquals(View.VISIBLE, row(again, "Carl").findViewById(R.id.dont_display_alerts).getVisibility());

		// With hide_disabled_users on, a newly started activity leaves the disabled contact out of
		// the list.
		ApplicationPreferences.putBoolean(again, "hide_disabled_users", true);
		assertFalse(names(start()).contains("Carl"));
	}

	@Test
	public void disabledContactsAreListedAndReEnabled() throws Exception {
		MainActivity activity = start();
		contactMenu(activity, "Carl", R.id.dont_display_alerts_from_this_contact);
		ManageDisabledUsersActivity disabled = Robolectric.buildActivity(ManageDisabledUsersActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) disabled.getFragmentManager().findFragmentById(android.R.id.list);
		// The disabled-contacts screen fills in asynchronously and must list exactly the one
		// contact turned off.
		waitFor(() -> fragment.getPreferenceScreen().getPreferenceCount() == 1);
		Preference carl = fragment.getPreferenceScreen().getPreference(0);
		assertEquals("Carl", carl.getTitle());
		// Tapping the row's icon re-enables the contact. That removes it from this screen and
		// clears its marker in the main list.
		carl.getView(null, new FrameLayout(disabled)).findViewById(R.id.icon).performClick();
		assertEquals(0, fragment.getPreferenceScreen().getPreferenceCount());
		assertEquals(View.INVISIBLE, row(start(), "Carl").findViewById(R.id.dont_display_alerts).getVisibility());
	}
}
