/*
 * Schedules named one-shot alarms through AlarmManager and hands each one to every registered
 * observer listening for its action name when it fires. scheduleAtTime stores an AlarmData in a
 * static list and arms a broadcast aimed at this receiver. When that broadcast arrives, onReceive
 * dispatches all stored alarms that are due, not only the one that woke it. Observers and alarms
 * are kept in two static lists, each guarded by its own lock. The two static flags change how
 * alarms armed or received afterwards are handled.
 */
package com.briravex.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.briravex.contacteventsnotifier.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnhancedAlarmsReceiver extends BroadcastReceiver {
	/**
	 * Intent extra keys: the alarm's action name and its gid, which is also used as the
	 * PendingIntent request code.
	 */
	private static final String EXTRA_ACTION = "action";
	private static final String EXTRA_INTERNAL_IDENTIFIER = "gid";
	
	private static final String ACTION_ALARM_SCHEDULED = EnhancedAlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";

	private static boolean iUseWakeLock = false;
	private static boolean iSetExactAlarms = true;
	
	public interface EnhancedAlarmObserver { public void onAlarm(String action, Object object); }; 
	
	/**
	 * Pairs one observer with the action names it listens for; addObserver merges new names into
	 * the existing entry for the same observer instance, compared by identity.
	 */
	private static class EnhancedAlarmObserverData {
		private final List<String> actions;
		private final EnhancedAlarmObserver observer;
		
		EnhancedAlarmObserverData(EnhancedAlarmObserver observer, String[] actions) {
			this.actions = new ArrayList<String>();
			this.observer = observer;
			// The constructor copies the array as given, while add below skips null and repeated
			// names.
			Collections.addAll(this.actions, actions);
		}
		
		public boolean observes(String action) {
			return (this.actions.contains(action));
		}
		
		public void notify(String action, Object object) {
			this.observer.onAlarm(action, object);
		}
		
		public boolean add(String[] actions) {
			if (actions != null) synchronized (this.actions) {
				for (String action : actions) {
					if ((action != null) && (!this.actions.contains(action))) {
						this.actions.add(action);
					}
				}
			}
			return true;
		}
		
		/**
		 * Returns true once the last action is gone, which tells removeObserver to drop the whole
		 * entry.
		 */
		public boolean delete(String action) {
			synchronized (this.actions) {
				this.actions.remove(action);
				return (this.actions.isEmpty());
			}
		}
	};
	
	/**
	 * One pending alarm, where when is an elapsedRealtime target in milliseconds rather than
	 * wall-clock time.
	 */
	private static class AlarmData {
		public final int gid;
		public final String action;
		public final Object object;
		public long when;
		
		AlarmData (int gid, String action, Object object, long when) {
			this.gid = gid;
			this.action = action;
			this.object = object;
			this.when = when;
		}
		
		private PendingIntent getPendingIntent(Context context) {
			Intent intent = new Intent(context, EnhancedAlarmsReceiver.class);
			intent.setAction(ACTION_ALARM_SCHEDULED);
			intent.putExtra(EXTRA_ACTION, this.action);
			intent.putExtra(EXTRA_INTERNAL_IDENTIFIER, this.gid);
			// Every alarm intent has the same action and component, so using gid as the request
			// code gives each alarm its own PendingIntent. cancel rebuilds the identical intent so
			// AlarmManager can match it; extras take no part in that match.
			return(PendingIntent.getBroadcast(context, this.gid, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
			
		public void schedule(Context context) {
			// Exact alarms use setExactAndAllowWhileIdle from API 23 so they also fire during idle
			// mode, and setExact below that. Inexact alarms use set and may be delayed. All three
			// use the elapsed-realtime clock and wake the device.
			if ((iSetExactAlarms) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
			} else if (iSetExactAlarms) { 
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
			} else { 
				((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
			}
			// The remaining time is logged in seconds and as a wall-clock time; for example, when
			// 90000 ms past now logs 90 seconds and the current time plus 90 s.
			LogUtilities.show(
					EnhancedAlarmsReceiver.class,
					String.format(
							"Added %s alarm identified by %s to be scheduled in %d seconds, at %s (now is %s)",
							iSetExactAlarms ? "exact" : "inexact",
							this.action,
							(this.when - SystemClock.elapsedRealtime()) / 1000,
							DateTimeUtilities.getTimeString(System.currentTimeMillis() + (this.when - SystemClock.elapsedRealtime())),
							DateTimeUtilities.getNowString()));
		}
		
		public void cancel(Context context) {
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context));
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Cancelled alarm identified by %s", this.action));
		}
	};

	private final static List<EnhancedAlarmObserverData> iObservers = new ArrayList<EnhancedAlarmObserverData>();
	private final static List<AlarmData> iAlarmsData =  new ArrayList<AlarmData>();

	/**
	 * Last gid handed out; it is incremented before use, so the first alarm gets 1.
	 */
	private static int iLastGID = 0;
	
	/**
	 * Notifies every observer whose list contains the action, from the newest entry back, while
	 * holding the observers lock, and returns whether any observer was notified.
	 */
	private static boolean onReceive(Context context, String action, Object object) {
		synchronized(iObservers) {
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Received event %s at %s", action, DateTimeUtilities.getNowString()));
			boolean result = false;
			for (int i=iObservers.size() - 1;i >= 0;i--) {
				EnhancedAlarmObserverData observer = iObservers.get(i);
				if (observer.observes(action)) {
					observer.notify(action, object);
					result = true;
				}
			}
			return(result);
		}
	}
	
	private static boolean onReceive(Context context, AlarmData data) {
		return(onReceive(context, data.action, data.object));
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (iAlarmsData) {
    		PowerManager.WakeLock wakeLock = null;
    		// The optional partial wake lock keeps the CPU running during dispatch and is released
    		// in finally, even if an observer throws.
    		if (iUseWakeLock) wakeLock = WakeLockUtilities.acquire(context, PowerManager.PARTIAL_WAKE_LOCK, EnhancedAlarmsReceiver.class.getName());
    		try {
				LogUtilities.show(this,String.format("Received event '%s'", intent.getAction()));
				long now = SystemClock.elapsedRealtime();
				boolean result = false;
				// Dispatch every alarm that is already due
				for (int i=iAlarmsData.size() - 1;i >= 0;i--) {
					AlarmData data = iAlarmsData.get(i);
					// Walking backwards lets remove(i) run inside the loop without skipping
					// entries. The call is written before || so it still runs once result is
					// already true. One broadcast can consume several due alarms, leaving a later
					// broadcast with nothing due.
					if (data.when <= now) result = onReceive(context, iAlarmsData.remove(i)) || result;
				}
				// When no observer took a due alarm, including when none was due, Main is given
				// the action carried by this intent.
				if (! result) Main.onNotNotifiedAlarm(context, intent.getStringExtra(EXTRA_ACTION), System.currentTimeMillis());
			} catch (Exception e) { 
				LogUtilities.show(EnhancedAlarmsReceiver.class, e);
			} finally { if (wakeLock != null) WakeLockUtilities.release(wakeLock); }
		}
	};
	
	public static void addObserver(EnhancedAlarmObserver observer, String[] actions) {
		if ((observer != null) && (actions != null) && (actions.length > 0)) {
			synchronized(iObservers) {
				for (int i=iObservers.size() - 1;i >= 0;i--) {
					EnhancedAlarmObserverData data = iObservers.get(i);
					if (data.observer == observer) {
						data.add(actions);
						return;
					}
				}
				iObservers.add(new EnhancedAlarmObserverData(observer, actions));
			}
		}
	}
	
	public static void addObserver(EnhancedAlarmObserver observer, String action) {
		addObserver(observer, new String[] { action });
	}
	
	public static void removeObserver(EnhancedAlarmObserver observer, String action) {
		synchronized(iObservers) {
			for (int i=iObservers.size() - 1;i >= 0;i--) {
				EnhancedAlarmObserverData data = iObservers.get(i);
				if ((data.observer == observer) && (data.delete(action))) {
					iObservers.remove(i);
					return;
				}
			}
		}		
	}
	
	public static void removeObserver(EnhancedAlarmObserver observer) {
		synchronized(iObservers) {
			for (int i=iObservers.size() - 1;i >= 0;i--) {
				EnhancedAlarmObserverData data = iObservers.get(i);
				if (data.observer == observer) {
					iObservers.remove(i);
					return;
				}
			}
		}		
	}
	
	/**
	 * when is wall-clock milliseconds. A time already past is dispatched at once on the calling
	 * thread, without storing or arming anything. Otherwise it becomes an elapsedRealtime target:
	 * a when 60000 ms ahead gives elapsedRealtime() + 60000, so later changes to the wall clock do
	 * not move it. A null action is ignored.
	 */
	public static void scheduleAtTime(Context context, String action, Object object, long when) {
		if (action !=  null) {
			long delay = when - System.currentTimeMillis();
			if (delay < 0) {
				onReceive(context, action, object);
			} else {
				synchronized (iAlarmsData) {
					AlarmData data = new AlarmData(++iLastGID, action, object, SystemClock.elapsedRealtime() + delay);
					iAlarmsData.add(data);
					data.schedule(context);
				}
			}
		}
	}
	
	public static void schedule(Context context, String action, Object object, long delayInMs) {
		scheduleAtTime(context, action, object, System.currentTimeMillis() + delayInMs);
	}
	
	/**
	 * Drops and cancels every pending alarm with this action; observers stay registered.
	 */
	public static void cancel(Context context, String action) {
		synchronized (iAlarmsData) {
			for (int i=iAlarmsData.size() - 1;i >= 0;i--) {
				AlarmData data = iAlarmsData.get(i);
				if (data.action.equals(action)) {
					iAlarmsData.remove(i);
					data.cancel(context);
				}
			}
		}
	}
	
	public static void cancel(Context context, String[] actions) {
		if (actions != null) for(String action : actions) { cancel(context, action); }
	}
	
	/**
	 * Only future alarms are ever stored, because past times are dispatched straight away.
	 */
	public static boolean hasPendingAlarms(Context context, String action) {
		synchronized (iAlarmsData) {
			for (int i=iAlarmsData.size() - 1;i >= 0;i--) {
				AlarmData data = iAlarmsData.get(i);
				if (data.action.equals(action)) return(true);
			}
		}
		return(false);
	}
	
	/**
	 * Wake locks are read in onReceive and exact mode in schedule, so each change affects only
	 * later calls.
	 */
	public static void setUseWakeLocks(boolean enabled) {
		iUseWakeLock = enabled;
	}
	
	public static void setExactAlarms(boolean useExactAlarms) {
		iSetExactAlarms = useExactAlarms;
	}
}
