package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtilities {
	public static Calendar getCalendar(long time) {
		// Uses the default time zone and locale.
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(time);
		return calendar;
	}

	/**
	 * { year, month (1 to 12), day of month } in the local time zone.
	 */
	public static int[] getDateParts(long time) {
		Calendar calendar = getCalendar(time);
		// Calendar.MONTH counts from 0, so January gives 0 + 1 = 1.
		return new int[] { calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH) };
	}

	/**
	 * Local midnight of the date; month goes from 1 to 12.
	 */
	public static long getDateFromParts(int year, int month, int day) {
		// The reverse shift: a month of 1 becomes Calendar's 0.
		Calendar calendar = new GregorianCalendar(year, month - 1, day);
		return calendar.getTimeInMillis();
	}

	public static String getTimeString(long time) {
		// Locale.US keeps the digits ASCII whatever the user's locale; the time zone is the local
		// one.
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(time));
	}

	public static String getNowString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * The date and time in the user's formats, joined by a format resource taking the date as %1$s
	 * and the time as %2$s.
	 */
	public static String getDateTimeString(Context context, int format, long time, boolean seconds, boolean utc, boolean longDate) {
		java.text.DateFormat dateFormat = longDate ? DateFormat.getLongDateFormat(context) : DateFormat.getDateFormat(context);
		// The system time format has no seconds, so a pattern that follows the 12/24-hour setting
		// is built instead.
		java.text.DateFormat timeFormat = seconds ?
				new SimpleDateFormat(DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a", Locale.getDefault()) :
				DateFormat.getTimeFormat(context);
		// Formats the instant as UTC rather than local time.
		if (utc) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		Date date = new Date(time);
		return context.getString(format, dateFormat.format(date), timeFormat.format(date));
	}

	public static String getDateTimeString(Context context, long time, boolean seconds, boolean utc) {
		// Uses the short date format.
		return getDateTimeString(context, com.briravex.contacteventsnotifier.R.string.date_time, time, seconds, utc, false);
	}
}
