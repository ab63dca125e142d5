/*
 * Gives subclasses an SQLite database whose schema they build through the create, upgrade and
 * downgrade callbacks, plus guarded insert, update, delete, query, count and sum helpers. Callers
 * must run the static initialize before any constructor, and open before any helper, or the
 * helpers throw. Each successful write marks the instance changed; outside a transaction this
 * posts a notifier to the shared Handler at once, inside one it waits for commit. The static list
 * of open instances backs acquireLock, and a static observer list, shared by all instances, is
 * notified on the Handler's thread.
 */
package com.briravex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public abstract class EnhancedDatabase {
	/**
	 * The standard _id column name, which the identifier overload of update matches against.
	 */
	public final static String ROW_ID = BaseColumns._ID;
	public final static int ROW_ID_ORDER = 0;
	/**
	 * Equals the value insert returns on failure, so add passes it through unchanged.
	 */
	public final static long ROW_ID_ERROR = -1;
	
	/**
	 * Set by every successful write and cleared on open and each time a notice is posted; commit
	 * reads it to decide whether to notify.
	 */
	private boolean iDatabaseUpdated;
	private DatabaseHelper iDatabaseHelper;
	
	/**
	 * Passes a null cursor factory and forwards each schema lifecycle callback to the subclass,
	 * wrapped in log lines.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper (Context context, String file, int version) {
			super(context, file, null, version);
		}
		
		@Override
		public void onCreate (SQLiteDatabase database) {
			LogUtilities.show(this, "Creating tables");
			onCreatingDatabase(database);
			LogUtilities.show(this, "Tables created");
		}
		
		@Override
		public void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion) {
			LogUtilities.show(this, "Updating tables");
			onUpgradingDatabase(database, oldVersion, newVersion);
			LogUtilities.show(this, "Tables updated");
		}

		@Override
		public void onDowngrade (SQLiteDatabase database, int oldVersion, int newVersion) {
			LogUtilities.show(this, "Updating tables");
			onDowngradingDatabase(database, oldVersion, newVersion);
			LogUtilities.show(this, "Tables updated");
		}
	}

	/**
	 * Null means closed; isOpened and every helper's guard depend on it.
	 */
	protected SQLiteDatabase iSQLiteDatabase;
	/**
	 * Chooses between a writable and a readable database at open time.
	 */
	private boolean iCanWrite;
	
	protected void setWriteAheadLoggingEnabled (boolean enabled) {
		iDatabaseHelper.setWriteAheadLoggingEnabled(enabled);
	}
	
	protected long add (String table, ContentValues values) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		// insert returns the new row id or ROW_ID_ERROR, and only a real row id triggers a change
		// notice.
		long result = iSQLiteDatabase.insert(table, null, values);
		if (result != ROW_ID_ERROR) databaseUpdated();
		return result;
	}
	protected int update (String table, String where, String[] arguments, ContentValues values) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		int result = iSQLiteDatabase.update(table, values, where, arguments);
		// A zero row count posts no notice.
		if (result > 0) databaseUpdated();
		return result;
	}
	protected boolean update (String table, long identifier, ContentValues values) throws Exception {
		// Binds the id as an argument rather than into the SQL text; for id 42 the where is
		// "_id=?" with arguments {"42"}, and the result is true when at least one row changed.
		return (update(table, String.format("%s=?", ROW_ID), new String[] { Long.toString(identifier) }, values) != 0);
	}
	protected int delete (String table, String where, String[] arguments) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		int result = iSQLiteDatabase.delete(table, where, arguments);
		if (result > 0) databaseUpdated();
		return result;
	}
	protected Cursor get (String table, String[] fields, String where, String[] arguments, String order) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		// A DISTINCT query with no limit; the caller owns the returned cursor and must close it.
		return iSQLiteDatabase.query(true, table, fields, where, arguments, null, null, order, null);
	}
	protected int count (String table, String where, String[] arguments) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		int result = 0;
		// Counts rows of a DISTINCT query over every column; an error while reading is logged and
		// the count stays 0.
		Cursor cursor = iSQLiteDatabase.query(true, table, null, where, arguments, null, null, null, null);
		if (cursor != null) {
			try {
				result = cursor.getCount();
			} catch (Exception e) {
				LogUtilities.show(this, e);
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	protected boolean exists (String table, String where, String[] arguments) throws Exception {
		return (count(table, where, arguments) != 0);
	}
	/**
	 * When where is null the arguments are ignored; the field and table go straight into the SQL
	 * text, and any read failure is logged and yields 0.
	 */
	protected int sum (String table, String field, String where, String[] arguments) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		int result = 0;
		Cursor cursor;
		if (where == null) {
			cursor = iSQLiteDatabase.rawQuery(String.format("SELECT SUM(%s) FROM %s", field, table), null);
		} else {
			cursor = iSQLiteDatabase.rawQuery(String.format("SELECT SUM(%s) FROM %s WHERE %s", field, table, where), arguments);
		}
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				result = cursor.getInt(0);
			} catch (Exception e) {
				LogUtilities.show(this, e);
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	/**
	 * Builds "SELECT fields FROM table" plus optional WHERE, GROUP BY and ORDER BY clauses; a null
	 * clause becomes an empty string, so with only where "x=?" the text ends "WHERE x=?" followed
	 * by two spaces.
	 */
	protected Cursor rawQuery (String table, String[] fields, String where, String groupBy, String orderBy, String[] arguments) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		String clausule0, clausule1, clausule2;
		if (where == null) {
			clausule0 = "";
		} else {
			clausule0 = String.format("WHERE %s", where);
		}
		if (groupBy == null) {
			clausule1 = "";
		} else {
			clausule1 = String.format("GROUP BY %s", groupBy);
		}
		if (orderBy == null) {
			clausule2 = "";
		} else {
			clausule2 = String.format("ORDER BY %s", orderBy);
		}
		return iSQLiteDatabase.rawQuery(String.format("SELECT %s FROM %s %s %s %s", StringUtilities.join(fields, ","), table, clausule0, clausule1, clausule2), arguments);
	}
	
	protected abstract void onCreatingDatabase (SQLiteDatabase database);
	protected abstract void onDowngradingDatabase (SQLiteDatabase database, int oldVersion, int newVersion);
	protected abstract void onUpgradingDatabase (SQLiteDatabase database, int oldVersion, int newVersion);
	
	/**
	 * Holds the open-list lock so open, close and acquireLock never overlap; an already open
	 * instance returns true without reopening, and opening can run the helper's create or upgrade
	 * callbacks.
	 */
	public boolean open () throws Exception {
		synchronized (iOpenedDatabases) {
			LogUtilities.show(this, "Opening database");
			if (iSQLiteDatabase != null) return true;
			
			if (iCanWrite) {
				iSQLiteDatabase = iDatabaseHelper.getWritableDatabase();
			} else {
				iSQLiteDatabase = iDatabaseHelper.getReadableDatabase();
			}
			iDatabaseUpdated = false;
			if (isOpened()) {
				iOpenedDatabases.add(this);
				return true;
			}
			return false;
		}
	}
	
	public void close () {
		synchronized (iOpenedDatabases) {
			if (isOpened()) {
				LogUtilities.show(this, "Closing database");
				try {
					// The finally block clears the reference and unregisters the instance even
					// when a close throws, so acquireLock is not blocked afterwards.
					iDatabaseHelper.close();
					iSQLiteDatabase.close();
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					iSQLiteDatabase = null;
					iOpenedDatabases.remove(this);
				}
			}
		}
	}
	
	public boolean isOpened () {
		return (iSQLiteDatabase != null);
	}
	
	public boolean canWrite () {
		// A writable instance still reports false while closed.
		return (isOpened() && iCanWrite);
	}
	
	public void beginTransaction () throws Exception {
		synchronized (this) {
			// Transactions do not nest: a second begin is a no-op, so one commit ends the whole
			// block.
			if (isOpened() && (! inTransaction())) {
				LogUtilities.show(this, "Starting transaction");
				iSQLiteDatabase.beginTransaction();
			}
		}
	}
	
	public boolean inTransaction () {
		synchronized (this) {
			if (isOpened()) {
				return iSQLiteDatabase.inTransaction();
			} else {
				return false;
			}
		}
	}
	
	public void commitTransaction () throws Exception {
		synchronized (this) {
			if (isOpened() && inTransaction()) {
				LogUtilities.show(this, "Commiting transaction");
				iSQLiteDatabase.setTransactionSuccessful();
				iSQLiteDatabase.endTransaction();
				// Only writes made since the last notice trigger one, so a commit with no changes
				// stays silent.
				if (iDatabaseUpdated) callObservers();
			}
		}
	}
	
	public void rollbackTransaction () {
		synchronized (this) {
			synchronized (this) {
				if (isOpened() && inTransaction()) {
					LogUtilities.show(this, "Rolling back transaction");
					// Ends without marking success, so SQLite discards the changes, and no notice
					// is posted.
					iSQLiteDatabase.endTransaction();
				}
			}
		}
	}
	
	/**
	 * Shares the instance monitor with the transaction methods, so the inTransaction check and the
	 * flag cannot interleave with a commit.
	 */
	private synchronized void databaseUpdated () {
		iDatabaseUpdated = true;
		if (! inTransaction()) callObservers();
	}
	
	/**
	 * One Runnable is reused for every post.
	 */
	private DatabaseNotifier iDatabaseNotifier = new DatabaseNotifier();
	
	private class DatabaseNotifier implements Runnable {
		@Override
		public void run() {
			notifyObservers();
		}
	}
	
	private void notifyObservers () {
		synchronized (iObservers) {
			for (int i=iObservers.size()-1; i>=0 ; i--) {
				DatabaseChangedListenerData data = iObservers.get(i);
				// Only observers registered through another instance of the exact same runtime
				// class are told: with two instances A and B of one subclass and an observer added
				// via A, a write through B notifies it but a write through A does not.
				if (data.database.getClass().equals(getClass()) && (data.database != this)) data.observer.onDatabaseChangedListener();
			}
		}
	}
	
	/**
	 * Posting the same Runnable again while one is pending can deliver more than one notice for a
	 * burst of changes. The flag is cleared here, under the writer's lock, so changes made after
	 * the post still reach the next commit.
	 */
	private void callObservers () {
		iDatabaseUpdated = false;
		iHandler.post(iDatabaseNotifier);
	}
	
	public interface OnDatabaseChangedListener {
		public void onDatabaseChangedListener ();
	}
	
	/**
	 * Its return value becomes acquireLock's result.
	 */
	public interface OnDatabaseLockAcquiredCallback {
		public boolean onDatabaseLockAcquired ();
	}
	
	/**
	 * Pairs an observer with the instance that registered it, which notifyObservers uses for
	 * filtering.
	 */
	private class DatabaseChangedListenerData {
		public final OnDatabaseChangedListener observer;
		public final EnhancedDatabase database;
		
		DatabaseChangedListenerData (OnDatabaseChangedListener observer, EnhancedDatabase database) {
			this.observer = observer;
			this.database = database;
		}
	}
	
	/**
	 * Shared by all instances; the constructor throws an Error while it is null.
	 */
	private static Handler iHandler = null;
	/**
	 * Every currently open instance of any subclass; its monitor also serializes open and close.
	 */
	private static List<EnhancedDatabase> iOpenedDatabases = new ArrayList<EnhancedDatabase>();
	private static List<DatabaseChangedListenerData> iObservers = new ArrayList<DatabaseChangedListenerData>();
	
	public static boolean acquireLock (OnDatabaseLockAcquiredCallback callback) {
		synchronized (iOpenedDatabases) {
			// The callback runs while the lock is held, so no instance can open until it returns;
			// with any instance open the result is false, and a null callback yields true.
			if (iOpenedDatabases.isEmpty()) {
				if (callback != null) return callback.onDatabaseLockAcquired();
				return true;
			} else {
				return false;
			}
		}
	}

	public static void initialize (Context context) {
		// The Handler binds to the calling thread's Looper, so observers run on that thread; later
		// calls change nothing.
		if (iHandler == null) iHandler = new Handler();
	}
	
	public EnhancedDatabase (Context context, String file, int version, boolean canWrite) {
		if ((iHandler == null)) throw new Error("Please, call 'initialize' at Application.onCreate");
		iDatabaseHelper = new DatabaseHelper(context, file, version);
		// Write-ahead logging starts off, and the database is not opened here.
		iDatabaseHelper.setWriteAheadLoggingEnabled(false);
		iSQLiteDatabase = null;
		iCanWrite = canWrite;
		LogUtilities.show(this, "Class created");
	}

	public void addObserver (OnDatabaseChangedListener observer) {
		synchronized (iObservers) {
			if (observer != null) {
				boolean found = false;
				// The duplicate check is by identity across every instance, so an observer already
				// added through another instance keeps its first pairing.
				for (int i=iObservers.size()-1; i>=0 && (! found); i--) {
					found = (iObservers.get(i).observer == observer);
				}
				if (! found) iObservers.add(new DatabaseChangedListenerData(observer, this));
			}
		}
	}

	public void removeObserver (OnDatabaseChangedListener observer) {
		synchronized (iObservers) {
			boolean found = false;
			// Removes the first identity match found, whichever instance registered it.
			for (int i=iObservers.size()-1; i>=0 && (! found); i--) {
				DatabaseChangedListenerData data = iObservers.get(i);
				if (data.observer == observer) {
					iObservers.remove(data);
					found = true;
				}
			}
		}
	}
}
