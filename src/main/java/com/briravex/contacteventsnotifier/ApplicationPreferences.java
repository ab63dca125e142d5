/*
 * Wraps the default SharedPreferences in static getters and setters that commit each write
 * synchronously, and builds three jobs on top of them. backup and restore copy the whole
 * preference map to and from a file, in the XML layout SharedPreferences itself uses, with one tag
 * per value type. Contacts keeps a single string set of references to the contacts whose alerts
 * are off, and can move a device contact's entry to a new lookup key. LocalBackup resolves the
 * backup file's location from the backups-folder setting, which is either a plain path or a
 * document tree URI.
 */
package com.briravex.contacteventsnotifier;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.util.Xml;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.UriUtilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static access to the app's default SharedPreferences. The defaults equal those of
 * res/xml/preferences.xml.
 */
public class ApplicationPreferences {
	/**
	 * A null default: a caller passing it gets null back while the key is unset.
	 */
	public static final Set<String> NOT_NOTIFIED_ACCOUNTS_DEFAULT = null;
	public static final int NOTIFICATION_DAYS_LEFT_DEFAULT = 7;
	public static final String NOTIFICATION_HOUR_DEFAULT = "09:00";
	public static final String LOCAL_BACKUPS_FOLDER_DEFAULT = null;
	public static final boolean HIDE_DISABLED_USERS_DEFAULT = false;
	public static final boolean GRAY_DISABLED_USERS_DEFAULT = true;
	public static final boolean AUTOMATIC_APP_DATA_BACKUP_DEFAULT = false;
	public static final boolean GROUP_CONTACT_EVENTS_DEFAULT = true;
	public static final boolean SHOW_LARGE_PHOTO_FOR_CONTACTS_THAT_HAS_EVENTS_IN_THE_NEAR_FUTURE_DEFAULT = true;
	public static final boolean SHOW_LARGE_PHOTO_FOR_CONTACTS_THAT_DO_NOT_HAS_EVENTS_IN_THE_NEAR_FUTURE_DEFAULT = false;
	public static final boolean ADD_HEADER_FOR_TODAY_AND_TOMORROW_EVENTS_DEFAULT = true;

	private static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) { return get(context).getBoolean(key, defaultValue); }

	/**
	 * commit writes before returning, so a read right after sees the value; its boolean result is
	 * dropped.
	 */
	public static void putBoolean(Context context, String key, boolean value) { get(context).edit().putBoolean(key, value).commit(); }

	public static String getString(Context context, String key, String defaultValue) { return get(context).getString(key, defaultValue); }

	public static void putString(Context context, String key, String value) { get(context).edit().putString(key, value).commit(); }

	public static int getInteger(Context context, String key, int defaultValue) { return get(context).getInt(key, defaultValue); }

	public static void putInteger(Context context, String key, int value) { get(context).edit().putInt(key, value).commit(); }

	public static long getLong(Context context, String key, long defaultValue) { return get(context).getLong(key, defaultValue); }

	public static void putLong(Context context, String key, long value) { get(context).edit().putLong(key, value).commit(); }

	public static Set<String> getStrings(Context context, String key, Set<String> defaultValue) { return get(context).getStringSet(key, defaultValue); }

	/**
	 * Copies the collection into a new HashSet, so duplicates collapse and later changes to the
	 * caller's collection do not reach the stored value.
	 */
	public static void putStrings(Context context, String key, Collection<String> values) {
		get(context).edit().putStringSet(key, new HashSet<String>(values)).commit();
	}

	public static void removeKey(Context context, String key) { get(context).edit().remove(key).commit(); }

	/**
	 * From Android 10 on, a backups folder stored as a plain path (the form before 10) can't be
	 * written any more: it is dropped, and the start-up warning is asked for.
	 */
	public static void initialize(Context context) {
		String folder = getString(context, "local-backups-folder", LOCAL_BACKUPS_FOLDER_DEFAULT);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (folder != null) && !folder.startsWith("content://")) {
			removeKey(context, "local-backups-folder");
			putString(context, "local-backups-folder-error", "android-q-format");
		}
	}

	/**
	 * Writes every preference to the file, in the XML form of SharedPreferences.
	 */
	public static boolean backup(Context context, String pathname) {
		try {
			// FileOutputStream truncates any existing file at pathname.
			OutputStream stream = new FileOutputStream(pathname);
			try {
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(stream, "UTF-8");
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null, "map");
				for (Map.Entry<String, ?> entry : get(context).getAll().entrySet()) {
					Object value = entry.getValue();
					// A set is written as a named set element holding one unnamed string element
					// per item, which restore gathers while that set is open.
					if (value instanceof Set) {
						serializer.startTag(null, "set").attribute(null, "name", entry.getKey());
						for (Object item : (Set<?>) value) serializer.startTag(null, "string").text(item.toString()).endTag(null, "string");
						serializer.endTag(null, "set");
					} else if (value instanceof String) {
						serializer.startTag(null, "string").attribute(null, "name", entry.getKey()).text((String) value).endTag(null, "string");
					} else if (value != null) {
						// Tag names come from the value's class: Integer is written as "int",
						// while Boolean, Long and Float lower-case to "boolean", "long" and
						// "float", the names restore matches. Example: a Long 1500 becomes a long
						// element with value "1500".
						String type = (value instanceof Integer) ? "int" : value.getClass().getSimpleName().toLowerCase();
						serializer.startTag(null, type).attribute(null, "name", entry.getKey()).attribute(null, "value", value.toString()).endTag(null, type);
					}
				}
				serializer.endTag(null, "map");
				serializer.endDocument();
			} finally {
				stream.close();
			}
			// Reached only after endDocument and close; any exception, such as an unwritable path,
			// is logged and gives false.
			return true;
		} catch (Exception e) {
			LogUtilities.show(ApplicationPreferences.class, e);
			return false;
		}
	}

	/**
	 * Replaces every preference with those of a file written by backup.
	 */
	public static boolean restore(Context context, String pathname) {
		try {
			// clear is only staged in the editor; it and the values read take effect together at
			// commit, so a file that fails to parse leaves the current preferences unchanged.
			SharedPreferences.Editor editor = get(context).edit().clear();
			InputStream stream = new FileInputStream(pathname);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(stream, "UTF-8");
				Set<String> set = null;
				String setName = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// Checked before the START_TAG filter because it is an end tag; it stores the
					// gathered set under the name saved from its start tag.
					if (event == XmlPullParser.END_TAG && parser.getName().equals("set")) {
						editor.putStringSet(setName, set);
						set = null;
					}
					if (event != XmlPullParser.START_TAG) continue;
					// value is null for string and set tags, whose content is text or children;
					// unknown tags, the map root included, match no branch and are ignored.
					String tag = parser.getName(), name = parser.getAttributeValue(null, "name"), value = parser.getAttributeValue(null, "value");
					if (tag.equals("set")) {
						set = new HashSet<String>();
						setName = name;
					} else if (tag.equals("string")) {
						// nextText reads the element's text and moves to its end tag; a string
						// inside an open set becomes a member, otherwise a named value.
						if (set != null) set.add(parser.nextText());
						else editor.putString(name, parser.nextText());
					} else if (tag.equals("boolean")) editor.putBoolean(name, Boolean.parseBoolean(value));
					else if (tag.equals("int")) editor.putInt(name, Integer.parseInt(value));
					else if (tag.equals("long")) editor.putLong(name, Long.parseLong(value));
					else if (tag.equals("float")) editor.putFloat(name, Float.parseFloat(value));
				}
			} finally {
				stream.close();
			}
			// Returns false when commit fails to write.
			return editor.commit();
		} catch (Exception e) {
			LogUtilities.show(ApplicationPreferences.class, e);
			return false;
		}
	}

	/**
	 * Whether the alerts of a contact are off, kept under a reference that outlives a reload: a device
	 * contact by its account, name and lookup key, an app contact by its row id.
	 */
	public static class Contacts {
		/**
		 * One string set holds every reference, and references are compared as whole strings.
		 */
		private static final String KEY = "dont-display-alerts-from-contacts";
		/**
		 * The unit-separator character sits between the fields of a reference.
		 */
		private static final String SEPARATOR = "\u001f";

		private static String getReference(Contact contact) {
			// Example: the app contact with row id 42 becomes "application", the separator and
			// "42"; a device contact becomes "device", its account, its name and its lookup key,
			// separated the same way, and a null account is written as the text "null".
			if (contact instanceof ApplicationContactsDriver.ApplicationContact) return "application" + SEPARATOR + ((ApplicationContactsDriver.ApplicationContact) contact).getIdentifier();
			return getDeviceContactPrefix(contact) + ((DeviceContactsDriver.DeviceContact) contact).getLookupKey();
		}

		private static String getDeviceContactPrefix(Contact contact) {
			return "device" + SEPARATOR + contact.getAccountName() + SEPARATOR + contact.getName() + SEPARATOR;
		}

		private static Set<String> getReferences(Context context) {
			// Copied because the set SharedPreferences returns must not be modified, and callers
			// add to or remove from this one; an empty set stands in while the key is unset.
			return new HashSet<String>(getStrings(context, KEY, new HashSet<String>()));
		}

		public static boolean isDontDisplayAlertsFromThisContactEnabled(Context context, Contact contact) {
			return getReferences(context).contains(getReference(contact));
		}

		public static void setDontDisplayAlertsFromThisContact(Context context, Contact contact, boolean enabled) {
			Set<String> references = getReferences(context);
			// Adding an entry already present, or removing one that is absent, leaves the set
			// unchanged, but it is still written back.
			if (enabled) references.add(getReference(contact));
			else references.remove(getReference(contact));
			putStrings(context, KEY, references);
		}

		/**
		 * When the phone re-syncs a device contact it may get a new lookup key: an entry with the
		 * contact's account and name whose lookup key no longer exists is moved to the current one.
		 */
		public static void referToImmutableContact(Context context, Contact contact) {
			// App contacts keep their row id, so only device contacts can need this.
			if (!(contact instanceof DeviceContactsDriver.DeviceContact)) return;
			Set<String> references = getReferences(context);
			String reference = getReference(contact), prefix = getDeviceContactPrefix(contact);
			// Nothing to do when the contact is already referenced under its current lookup key.
			if (references.contains(reference)) return;
			for (String old : references) {
				// A prefix match means the same account and name, and the rest of the entry is its
				// lookup key; only an entry whose key is gone is taken, so a same-named contact
				// whose key still exists keeps its entry.
				if (old.startsWith(prefix) && !lookupKeyExists(context, old.substring(prefix.length()))) {
					references.remove(old);
					references.add(reference);
					putStrings(context, KEY, references);
					// Returning right after the change ends the loop before the iterator could
					// advance over the modified set, so at most one entry moves per call.
					return;
				}
			}
		}

		private static boolean lookupKeyExists(Context context, String lookupKey) {
			Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID },
					ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[] { lookupKey }, null);
			// A failed query counts as the key existing, so no entry is moved when in doubt.
			if (cursor == null) return true;
			try {
				return cursor.getCount() > 0;
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * The backup file: one fixed name inside the "local-backups-folder" setting, a plain path before
	 * Android 10 and, from 10 on, the tree URI that the system folder picker returned.
	 */
	public static class LocalBackup {
		/**
		 * Each backup uses this same name, so find returns the existing file instead of adding
		 * another.
		 */
		private static final String FILE_NAME = "contact-events-notifier-backup.zip";

		public interface OnBackupSelectedListener {
			void onBackupSelected(String pathname);
		}

		private static String getFolder(Context context) {
			return getString(context, "local-backups-folder", LOCAL_BACKUPS_FOLDER_DEFAULT);
		}

		/**
		 * The backup file's path, or its document URI inside the tree (made when create is set and it
		 * does not exist yet); null when there is none.
		 */
		private static String find(Context context, boolean create) {
			String folder = getFolder(context);
			if (folder == null) return null;
			// A plain path is returned whether or not the file exists; select checks existence
			// itself.
			if (!folder.startsWith("content://")) return new File(folder, FILE_NAME).getPath();
			try {
				ContentResolver resolver = context.getContentResolver();
				Uri tree = Uri.parse(folder);
				// The children of the tree's root document are listed and searched by display
				// name.
				String folderIdentifier = DocumentsContract.getTreeDocumentId(tree);
				Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, folderIdentifier),
						new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, (Bundle) null, null);
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							// Returns the first child named FILE_NAME, as a document URI within
							// the tree.
							if (FILE_NAME.equals(cursor.getString(1))) return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)).toString();
						}
					} finally {
						cursor.close();
					}
				}
				if (create) {
					// Creates the file in the tree's root with the zip MIME type; a null result
					// falls through to return null.
					Uri document = DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(tree, folderIdentifier), "application/zip", FILE_NAME);
					if (document != null) return document.toString();
				}
			} catch (Exception e) {
				// Any failure while querying or creating is logged and yields null.
				LogUtilities.show(LocalBackup.class, e);
			}
			return null;
		}

		/**
		 * Where a backup is written now.
		 */
		public static String getEligible(Context context) {
			return find(context, true);
		}

		/**
		 * The backup file, whether or not it exists; null when no folder is set or a tree URI has no
		 * path.
		 */
		public static File getLastBackupFile(Context context) {
			String folder = getFolder(context);
			if (folder == null) return null;
			if (!folder.startsWith("content://")) return new File(folder, FILE_NAME);
			Uri tree = Uri.parse(folder);
			// Resolves the tree root to a file-system path through UriUtilities; when that gives
			// null, no File can be built.
			String path = UriUtilities.getPath(context, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)));
			return (path == null) ? null : new File(path, FILE_NAME);
		}

		/**
		 * Hands the last backup to the listener, when there is one.
		 */
		public static void select(Activity activity, OnBackupSelectedListener listener) {
			String pathname = find(activity, false);
			// A URI from find(false) came from an actual listing, so only a plain path needs the
			// existence check.
			if ((pathname != null) && (pathname.startsWith("content://") || new File(pathname).exists())) listener.onBackupSelected(pathname);
		}
	}
}
