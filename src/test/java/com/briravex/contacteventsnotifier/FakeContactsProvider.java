/*
 * Stands in for the phone's contacts provider with two in-memory tables: contacts, each carrying
 * its raw contact's account, and event rows. query picks the table from the URI path, filters only
 * by lookup key, and copies each row into a cursor holding just the requested columns. insert,
 * delete and update change nothing and return null or 0. Tests fill the tables through addContact
 * and addEvent, and change a lookup key with setLookupKey to stand for a re-sync.
 */
package com.briravex.contacteventsnotifier;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts for the tests: contacts, their raw contacts' accounts and their event rows,
 * served under ContactsContract's authority.
 */
public class FakeContactsProvider extends ContentProvider {
	private final List<Map<String, Object>> iContacts = new ArrayList<>();
	private final List<Map<String, Object>> iEvents = new ArrayList<>();

	public long addContact(String name, String account) {
		Map<String, Object> contact = new HashMap<>();
		// Ids are 1-based list positions, so setLookupKey finds a contact at id minus 1. The
		// default lookup key is lookup- plus the id, for example lookup-3 for the third contact.
		long id = iContacts.size() + 1;
		contact.put(ContactsContract.Contacts._ID, id);
		contact.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup-" + id);
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// Raw-contact columns sit in the same row, so one table answers both contact and account
		// queries.
		contact.put(ContactsContract.RawContacts.CONTACT_ID, id);
		contact.put(ContactsContract.RawContacts.ACCOUNT_NAME, account);
		iContacts.add(contact);
		return id;
	}

	public void setLookupKey(long contact, String lookupKey) {
		// An id outside 1 to the number of contacts throws IndexOutOfBoundsException.
		iContacts.get((int) contact - 1).put(ContactsContract.Contacts.LOOKUP_KEY, lookupKey);
	}

	/** date as the phone stores it: yyyy-MM-dd, or --MM-dd without a year. */
	public void addEvent(long contact, String date, int type, String label) {
		Map<String, Object> event = new HashMap<>();
		event.put(ContactsContract.Data.CONTACT_ID, contact);
		event.put(ContactsContract.CommonDataKinds.Event.START_DATE, date);
		event.put(ContactsContract.CommonDataKinds.Event.TYPE, type);
		event.put(ContactsContract.CommonDataKinds.Event.LABEL, label);
		iEvents.add(event);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		List<String> path = uri.getPathSegments();
		// A path starting with data serves events, and a one-segment path serves contacts. Any
		// other path, such as a path under a single contact, gets no rows.
		List<Map<String, Object>> rows = path.get(0).equals("data") ? iEvents : (path.size() == 1) ? iContacts : new ArrayList<>();
		for (Map<String, Object> row : rows) {
			// Only a selection starting with the lookup-key column filters, and only its first
			// argument is compared; any other selection returns every row.
			if ((selection != null) && selection.startsWith(ContactsContract.Contacts.LOOKUP_KEY) && !arguments[0].equals(row.get(ContactsContract.Contacts.LOOKUP_KEY))) continue;
			Object[] values = new Object[projection.length];
			// A column missing from a row comes back as null.
			for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() { return true; }

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] arguments) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
