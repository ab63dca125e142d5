/*
 * Stores the app's own contacts in two SQLite tables, contacts and events, linked by the events'
 * contact column. Each public method wraps one private step in run, which opens a fresh driver,
 * executes the step inside a transaction and closes the database, turning any exception into a
 * rollback and a null result. load builds contacts from the contacts table and attaches events to
 * them by row id. saveContact writes a contact and rewrites all of its events, and deleteContact
 * removes the events before their contact.
 */
package com.briravex.contacteventsnotifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own contacts, in the "application" database. Each operation opens the database and
 * closes it after, so that a backup can take the lock in between.
 */
public class ApplicationContactsDriver extends EnhancedDatabase {
	private static final String DATABASE = "application";
	private static final int VERSION = 1;

	private static final String CONTACTS = "contacts";
	private static final String EVENTS = "events";
	private static final String NAME = "name";
	private static final String CONTACT = "contact";
	private static final String DESCRIPTION = "description";
	private static final String YEAR = "year";
	private static final String MONTH = "month";
	private static final String DAY = "day";

	/**
	 * Uses the event list inherited from Contact; load and saveContact, being in the enclosing
	 * class, read and set its private identifier directly.
	 */
	public static class ApplicationContact extends Contact {
		private long iIdentifier;
		private String iName;

		public ApplicationContact(long identifier, String name) {
			iIdentifier = identifier;
			iName = name;
		}

		/**
		 * The row id; ROW_ID_ERROR until the contact is first saved.
		 */
		public long getIdentifier() { return iIdentifier; }

		@Override
		public String getName() { return iName; }

		public void setName(String name) { iName = name; }

		@Override
		public String getAccountName() { return null; }

		/**
		 * Re-sorts after each insert, so event 0 stays the next occurrence.
		 */
		public void addEvent(ApplicationEvent event) {
			iEvents.add(event);
			sortEvents();
		}

		/**
		 * Removes that same object, since Event does not override equals; removal keeps the order,
		 * so no re-sort is needed.
		 */
		public void removeEvent(Contact.Event event) { iEvents.remove(event); }
	}

	public static class ApplicationEvent extends Contact.Event {
		private final String iText;

		public ApplicationEvent(String text, int year, int month, int day) {
			super(year, month, day);
			iText = text;
		}

		@Override
		public String getDescription() { return iText; }

		public int getYear() { return iYear; }

		public int getMonth() { return iMonth; }

		public int getDay() { return iDay; }
	}

	private ApplicationContactsDriver(Context context) {
		super(context, DATABASE, VERSION, true);
	}

	@Override
	protected void onCreatingDatabase(SQLiteDatabase database) {
		database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL)", CONTACTS, ROW_ID, NAME));
		// The events table has no foreign key; saveContact and deleteContact remove a contact's
		// event rows themselves.
		database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s TEXT NOT NULL, %s INTEGER, %s INTEGER, %s INTEGER)",
				EVENTS, ROW_ID, CONTACT, DESCRIPTION, YEAR, MONTH, DAY));
	}

	@Override
	protected void onDowngradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {}

	@Override
	protected void onUpgradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {}

	private List<Contact> load(String where, String[] arguments) throws Exception {
		Map<Long, ApplicationContact> contacts = new HashMap<Long, ApplicationContact>();
		List<Contact> result = new ArrayList<Contact>();
		// Contacts come back ordered by name; result keeps that order, while the map gives lookup
		// by row id.
		Cursor cursor = get(CONTACTS, new String[] { ROW_ID, NAME }, where, arguments, NAME);
		try {
			while (cursor.moveToNext()) {
				ApplicationContact contact = new ApplicationContact(cursor.getLong(0), cursor.getString(1));
				contacts.put(contact.getIdentifier(), contact);
				result.add(contact);
			}
		} finally {
			cursor.close();
		}
		// Reads every event row, not only those of the selected contacts; rows whose contact was
		// not loaded are skipped by the null check, so with a row-id filter only that contact's
		// events are attached.
		cursor = get(EVENTS, new String[] { ROW_ID, CONTACT, DESCRIPTION, YEAR, MONTH, DAY }, null, null, ROW_ID);
		try {
			while (cursor.moveToNext()) {
				ApplicationContact contact = contacts.get(cursor.getLong(1));
				if (contact != null) contact.iEvents.add(new ApplicationEvent(cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5)));
			}
		} finally {
			cursor.close();
		}
		// Events arrive in row-id order, so each list is sorted by next occurrence before it is
		// returned.
		for (ApplicationContact contact : contacts.values()) contact.sortEvents();
		return result;
	}

	private void saveContact(ApplicationContact contact) throws Exception {
		ContentValues values = new ContentValues();
		values.put(NAME, contact.getName());
		// A contact that was never saved is inserted and receives its new row id; a stored one is
		// updated by id.
		if (contact.iIdentifier == ROW_ID_ERROR) {
			contact.iIdentifier = add(CONTACTS, values);
			if (contact.iIdentifier == ROW_ID_ERROR) throw new Exception("Can't add contact");
		} else {
			update(CONTACTS, contact.iIdentifier, values);
			// Dropping all stored events first lets the loop below write the in-memory list as the
			// complete new set, so removed and edited events disappear.
			delete(EVENTS, CONTACT + "=?", new String[] { Long.toString(contact.iIdentifier) });
		}
		for (int i = 0; i < contact.eventsCount(); i++) {
			ApplicationEvent event = (ApplicationEvent) contact.getEvent(i);
			values = new ContentValues();
			values.put(CONTACT, contact.iIdentifier);
			values.put(DESCRIPTION, event.getDescription());
			values.put(YEAR, event.getYear());
			values.put(MONTH, event.getMonth());
			values.put(DAY, event.getDay());
			// Throwing here makes run roll back the whole save, including the name change and the
			// deleted events.
			if (add(EVENTS, values) == ROW_ID_ERROR) throw new Exception("Can't add event");
		}
	}

	private void deleteContact(long identifier) throws Exception {
		String[] arguments = new String[] { Long.toString(identifier) };
		// Both deletes share the one row-id argument and run in the same transaction.
		delete(EVENTS, CONTACT + "=?", arguments);
		delete(CONTACTS, ROW_ID + "=?", arguments);
	}

	private interface Operation<T> {
		T run(ApplicationContactsDriver driver) throws Exception;
	}

	/**
	 * Runs the operation in a transaction on a freshly opened database; null when it fails.
	 */
	private static <T> T run(Context context, Operation<T> operation) {
		ApplicationContactsDriver driver = new ApplicationContactsDriver(context);
		try {
			// A failed open returns null without starting a transaction, so save and delete report
			// false and get returns null.
			if (!driver.open()) return null;
			driver.beginTransaction();
			T result = operation.run(driver);
			driver.commitTransaction();
			return result;
		} catch (Exception e) {
			LogUtilities.show(ApplicationContactsDriver.class, e);
			// Undoes every write made by the operation, so a failed save leaves the stored contact
			// as it was.
			driver.rollbackTransaction();
			return null;
		} finally {
			// Runs on every path, including the early return after a failed open.
			driver.close();
		}
	}

	/**
	 * Every app contact with its events, ordered by name; null when the database can't be read.
	 */
	public static List<Contact> get(Context context) {
		return run(context, new Operation<List<Contact>>() {
			@Override
			public List<Contact> run(ApplicationContactsDriver driver) throws Exception { return driver.load(null, null); }
		});
	}

	/**
	 * The contact with that row id, or null.
	 */
	public static ApplicationContact get(Context context, final long identifier) {
		List<Contact> contacts = run(context, new Operation<List<Contact>>() {
			@Override
			public List<Contact> run(ApplicationContactsDriver driver) throws Exception {
				return driver.load(ROW_ID + "=?", new String[] { Long.toString(identifier) });
			}
		});
		// A missing row and a failed read both give null.
		return ((contacts == null) || contacts.isEmpty()) ? null : (ApplicationContact) contacts.get(0);
	}

	/**
	 * Adds the contact when it has no row id yet, otherwise updates it; its events replace the stored
	 * ones.
	 */
	public static boolean save(Context context, final ApplicationContact contact) {
		// The operation returns true, so a non-null result from run means the transaction
		// committed.
		return run(context, new Operation<Boolean>() {
			@Override
			public Boolean run(ApplicationContactsDriver driver) throws Exception {
				driver.saveContact(contact);
				return true;
			}
		}) != null;
	}

	/**
	 * Deletes the contact with its events.
	 */
	public static boolean delete(Context context, final long identifier) {
		return run(context, new Operation<Boolean>() {
			@Override
			public Boolean run(ApplicationContactsDriver driver) throws Exception {
				driver.deleteContact(identifier);
				return true;
			}
		}) != null;
	}
}
