package com.briravex.contacteventsnotifier;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.briravex.utilities.DateTimeUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A person with dated events, kept ordered by their next occurrence: event 0 is the next one.
 */
public abstract class Contact {
	/**
	 * The list is kept in next-occurrence order: sortEvents runs after events are loaded and after
	 * each addEvent.
	 */
	protected final List<Event> iEvents = new ArrayList<Event>();

	public abstract String getName();

	/**
	 * Null for a contact with no account: one of the app's own.
	 */
	public abstract String getAccountName();

	public Drawable getPhoto(Context context) { return null; }

	public int eventsCount() { return iEvents.size(); }

	public Event getEvent(int index) { return iEvents.get(index); }

	protected void sortEvents() {
		// The sort key depends on today's date, so an order computed on an earlier day can be out
		// of date.
		Collections.sort(iEvents, new Comparator<Event>() {
			@Override
			public int compare(Event first, Event second) {
				return Long.compare(first.getNextIteration(), second.getNextIteration());
			}
		});
	}

	/**
	 * A yearly date. Without a year (stored as --MM-dd) it has no age. A 29 February falls on 28
	 * February in the years that have none.
	 */
	public static abstract class Event {
		protected final int iYear, iMonth, iDay;

		/**
		 * year is 0 when the date has none; month goes from 1 to 12.
		 */
		protected Event(int year, int month, int day) {
			iYear = year;
			iMonth = month;
			iDay = day;
		}

		public abstract String getDescription();

		public boolean hasYear() { return iYear > 0; }

		/**
		 * The stored date, formatted for the user.
		 */
		public String getDate(Context context) {
			if (hasYear()) return DateFormat.getDateFormat(context).format(DateTimeUtilities.getCalendar(getTimeInYear(iYear)).getTime());
			// 2000 is a leap year, so a yearless 29 February still shows as 29 February.
			return DateUtils.formatDateTime(context, getTimeInYear(2000), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
		}

		private long getTimeInYear(int year) {
			// Calendar months start at 0. Clamping the day gives 28 for day 29 of February 2023,
			// and 30 for day 31 of April.
			GregorianCalendar calendar = new GregorianCalendar(year, iMonth - 1, 1);
			calendar.set(Calendar.DAY_OF_MONTH, Math.min(iDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
			return calendar.getTimeInMillis();
		}

		private static long getToday() {
			int[] today = DateTimeUtilities.getDateParts(System.currentTimeMillis());
			// Rebuilding the date from its parts drops the time of day, leaving local midnight.
			return DateTimeUtilities.getDateFromParts(today[0], today[1], today[2]);
		}

		/**
		 * Local midnight of the next occurrence, today included.
		 */
		public long getNextIteration() {
			long today = getToday();
			int year = DateTimeUtilities.getDateParts(today)[0];
			long result = getTimeInYear(year);
			// Today counts as the next occurrence. On 10 March 2024, an event on 5 March gives 5
			// March 2025.
			return (result < today) ? getTimeInYear(year + 1) : result;
		}

		public String getNextIteration(Context context) {
			return DateFormat.getDateFormat(context).format(DateTimeUtilities.getCalendar(getNextIteration()).getTime());
		}

		public int getDaysUntilNextIteration() {
			// Rounded because a daylight-saving change makes one day 23 or 25 hours long. For
			// example, 6 days of 24 hours plus one of 23 hours is 6.96 days, which rounds to 7.
			return (int) Math.round((getNextIteration() - getToday()) / (double) DateUtils.DAY_IN_MILLIS);
		}

		/**
		 * The years completed on the next occurrence: the age a birthday turns.
		 */
		public int getYearsUntilNextIteration() {
			// Born in 1990, with the next occurrence in 2025, this gives 35.
			return hasYear() ? DateTimeUtilities.getDateParts(getNextIteration())[0] - iYear : 0;
		}
	}
}
