/*
 * Robolectric drives MainActivity through adding, renaming and deleting an app contact. The
 * edition activity MainActivity starts for result is built by hand from that intent, and a lambda
 * plays the user. Its result code is then fed back, and the test waits until the list shows the
 * contact's row. Rows read "name | event …", which is how the helpers and assertions recognize a
 * contact.
 */
package com.briravex.contacteventsnotifier;

import static com.briravex.contacteventsnotifier.MainActivityContactsTest.contactMenu;
import static com.briravex.contacteventsnotifier.MainActivityContactsTest.start;
import static com.briravex.contacteventsnotifier.TestSupport.accept;
import static com.briravex.contacteventsnotifier.TestSupport.behindCheck;
import static com.briravex.contacteventsnotifier.TestSupport.idle;
import static com.briravex.contacteventsnotifier.TestSupport.mainList;
import static com.briravex.contacteventsnotifier.TestSupport.phoneContacts;
import static com.briravex.contacteventsnotifier.TestSupport.rows;
import static com.briravex.contacteventsnotifier.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The app's own contacts are added, edited and deleted from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationContactEditionTest {
	@Before
	public void setUp() throws Exception {
		behindCheck();
		// Each test starts with a phone contact, Bob, besides the app contacts it creates.
		phoneContacts().addContact("Bob", "bob@gmail.com");
	}

	/**
	 * Runs the edition screen MainActivity has just started, lets the user act on it and hands its
	 * result back.
	 */
	private static void edit(MainActivity main, String name, java.util.function.Consumer<ApplicationContactEditionActivity> user) throws Exception {
		// Lets queued main-thread work run so MainActivity's start-for-result is recorded before
		// it is read.
		idle();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Built from the very intent MainActivity sent, so the edition screen sees its extras.
		ApplicationContactEditionActivity edition = Robolectric.buildActivity(ApplicationContactEditionActivity.class, started.intent).setup().get();
		user.accept(edition);
		assertTrue(edition.isFinishing());
		// The result goes back with null data, so MainActivity must reload the list by itself.
		shadowOf(main).receiveResult(started.intent, shadowOf(edition).getResultCode(), null);
		waitFor(() -> rows(mainList(main)).stream().anyMatch(row -> row.startsWith(name + " | ")));
	}

	private static void addEvent(ApplicationContactEditionActivity edition, String text, Calendar date) {
		edition.findViewById(R.id.add_event).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.description)).setText(text);
		((DatePicker) dialog.findViewById(R.id.date)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		accept(dialog);
	}

	private static List<String> appContacts(MainActivity main) {
		ListView accounts = main.findViewById(R.id.left_panel).findViewById(R.id.list);
		// Shows the app contacts by clicking the left panel's last entry, which these tests take
		// to be the app's own account.
		accounts.getAdapter().getView(accounts.getAdapter().getCount() - 1, null, accounts).findViewById(R.id.main_layout).performClick();
		return rows(mainList(main));
	}

	private static MainActivity withAnn() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.add_contact).performClick();
		edit(main, "Ann", edition -> {
			((EditText) edition.findViewById(R.id.name)).setText("Ann");
			// A date twenty years back to the day, so the row must show "20 years (today)". The
			// name day five days ahead must show "5 days left".
			Calendar birthday = new GregorianCalendar();
			birthday.add(Calendar.YEAR, -20);
			addEvent(edition, "Birthday", birthday);
			Calendar nameDay = new GregorianCalendar();
			nameDay.add(Calendar.DAY_OF_MONTH, 5);
			addEvent(edition, "Name day", nameDay);
			edition.findViewById(R.id.save).performClick();
		});
		return main;
	}

	@Test
	public void anAddedContactIsListedWithBothEvents() throws Exception {
		List<String> rows = appContacts(withAnn());
		assertEquals(2, rows.size());
		// Two rows are expected, with Ann in the second.
		assertTrue(rows.get(1), rows.get(1).startsWith("Ann | Birthday") && rows.get(1).contains("20 years (today)") && rows.get(1).contains("Name day") && rows.get(1).contains("5 days left"));
	}

	@Test
	public void anOpenedContactIsRenamed() throws Exception {
		MainActivity main = withAnn();
		appContacts(main);
		// Position 1 is Ann's row; the click starts the edition screen that edit then handles.
		mainList(main).performItemClick(null, 1, 0);
		edit(main, "Anna", edition -> {
			((EditText) edition.findViewById(R.id.name)).setText("Anna");
			edition.findViewById(R.id.save).performClick();
		});
		assertTrue(appContacts(main).get(1).startsWith("Anna | "));
	}

	@Test
	public void aContactIsDeletedFromTheContactMenu() throws Exception {
		MainActivity main = withAnn();
		appContacts(main);
		contactMenu(main, "Ann", R.id.delete_contact);
		// Confirms the delete dialog that contactMenu opened.
		accept((AlertDialog) ShadowDialog.getLatestDialog());
		waitFor(() -> rows(mainList(main)).stream().noneMatch(row -> row.startsWith("Ann")));
		// Checks the stored app contacts as well as the visible list.
		assertTrue(ApplicationContactsDriver.get(main).isEmpty());
	}

	@Test
	public void anEmptyNameCannotBeSaved() throws Exception {
		// A bare intent, with no contact to load, means a new contact.
		ApplicationContactEditionActivity edition = Robolectric.buildActivity(ApplicationContactEditionActivity.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ApplicationContactEditionActivity.class)).setup().get();
		assertFalse(edition.findViewById(R.id.save).isEnabled());
		((EditText) edition.findViewById(R.id.name)).setText("  ");
		// A name of only spaces still keeps Save disabled.
		assertFalse(edition.findViewById(R.id.save).isEnabled());
		((EditText) edition.findViewById(R.id.name)).setText("Ann");
		assertTrue(edition.findViewById(R.id.save).isEnabled());
		// Nothing was saved, so the screen keeps the default canceled result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edition).getResultCode());
	}
}
