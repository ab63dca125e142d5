/*
 * Builds Contact objects from the phone's ContactsContract provider in three passes: the contacts
 * themselves ordered by display name, the account of each from its raw contacts, and the event
 * rows from the Data table, parsed into year, month and day. The passes are joined through a map
 * keyed by contact id, and each contact's events are sorted before the list is returned. Any
 * exception in get discards the whole read and yields null.
 */
package com.briravex.contacteventsnotifier;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;

import com.briravex.utilities.LogUtilities;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the phone's contacts, with or without events, from ContactsContract.
 */
public class DeviceContactsDriver {
	// 1990-03-15, 19900315 or --03-15 (no year), maybe followed by a time
	private static final Pattern DATE_PATTERN = Pattern.compile("^(\\d{4}|-)-?(\\d{2})-?(\\d{2})");

	public static class DeviceContact extends Contact {
		private final long iIdentifier;
		private final String iLookupKey, iName;
		/**
		 * Stays null when none of the contact's raw contacts has an account name.
		 */
		private String iAccountName = null;

		DeviceContact(long identifier, String lookupKey, String name) {
			iIdentifier = identifier;
			iLookupKey = lookupKey;
			iName = name;
		}

		public long getDatabaseContactIdentifier() { return iIdentifier; }

		public String getLookupKey() { return iLookupKey; }

		@Override
		public String getName() { return iName; }

		@Override
		public String getAccountName() { return iAccountName; }

		@Override
		public Drawable getPhoto(Context context) {
			try {
				// A contact without a photo gives a null stream, and so no drawable.
				InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, iIdentifier));
				if (stream != null) {
					try {
						BitmapDrawable drawable = new BitmapDrawable(context.getResources(), stream);
						// A stream that can't be decoded leaves the bitmap null, which is also
						// reported as no photo.
						if (drawable.getBitmap() != null) return drawable;
					} finally {
						stream.close();
					}
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return null;
		}
	}

	public static class DeviceEvent extends Contact.Event {
		private final String iDescription;

		DeviceEvent(String description, int year, int month, int day) {
			super(year, month, day);
			iDescription = description;
		}

		@Override
		public String getDescription() { return iDescription; }
	}

	/**
	 * The contacts ordered by name, or null when they can't be read.
	 */
	public static List<Contact> get(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// LinkedHashMap keeps the display-name order of the query while letting later passes find
		// contacts by id.
		Map<Long, DeviceContact> contacts = new LinkedHashMap<Long, DeviceContact>();
		try {
			Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME },
					null, null, ContactsContract.Contacts.DISPLAY_NAME);
			// A null cursor here means the contacts can't be read, so get returns null; the events
			// query below may return null without failing the read.
			if (cursor == null) return null;
			try {
				while (cursor.moveToNext()) contacts.put(cursor.getLong(0), new DeviceContact(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
			} finally {
				cursor.close();
			}
			for (Map.Entry<Long, String> account : getContactAccounts(context).entrySet()) {
				DeviceContact contact = contacts.get(account.getKey());
				// Accounts of contact ids that were not loaded are ignored.
				if (contact != null) contact.iAccountName = account.getValue();
			}
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Event.START_DATE,
							ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.LABEL },
					ContactsContract.Data.MIMETYPE + "=?", new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE }, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						DeviceContact contact = contacts.get(cursor.getLong(0));
						// A null START_DATE is matched as an empty string, which fails find, so
						// the row is skipped.
						Matcher matcher = DATE_PATTERN.matcher((cursor.getString(1) == null) ? "" : cursor.getString(1));
						// Rows of unknown contacts and dates that don't match the pattern are
						// skipped.
						if ((contact == null) || !matcher.find()) continue;
						// The label comes from the event type, or from the row's own label for a
						// custom type.
						String description = ContactsContract.CommonDataKinds.Event.getTypeLabel(context.getResources(), cursor.getInt(2), cursor.getString(3)).toString();
						// Example: "1990-03-15" and "19900315" both give 1990, 3, 15; "--03-15"
						// matches "-" as the year and gives 0, 3, 15, an event without a year.
						// Anything after the day, such as a time, is ignored.
						contact.iEvents.add(new DeviceEvent(description, matcher.group(1).equals("-") ? 0 : Integer.parseInt(matcher.group(1)),
								Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))));
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(DeviceContactsDriver.class, e);
			return null;
		}
		List<Contact> result = new ArrayList<Contact>();
		for (DeviceContact contact : contacts.values()) {
			// Sorted by next occurrence, so event 0 is the next one.
			contact.sortEvents();
			result.add(contact);
		}
		return result;
	}

	/**
	 * The account of each contact: the first of its raw contacts that has one.
	 */
	private static Map<Long, String> getContactAccounts(Context context) {
		Map<Long, String> result = new HashMap<Long, String>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.ACCOUNT_NAME }, null, null, null);
		// A null cursor yields an empty map.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// The first raw contact with a non-null account wins; later ones for the same
					// contact are ignored, and a contact whose raw contacts all lack an account
					// gets no entry.
					if ((cursor.getString(1) != null) && !result.containsKey(cursor.getLong(0))) result.put(cursor.getLong(0), cursor.getString(1));
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The names of the accounts the contacts belong to, sorted; null when they can't be read.
	 */
	public static List<String> getAccounts(Context context) {
		try {
			List<String> result = new ArrayList<String>();
			// Several contacts can share an account, so repeats are skipped before the
			// case-insensitive sort puts, for example, "alpha" before "Beta".
			for (String account : getContactAccounts(context).values()) if (!result.contains(account)) result.add(account);
			Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
			return result;
		} catch (Exception e) {
			LogUtilities.show(DeviceContactsDriver.class, e);
			return null;
		}
	}
}
