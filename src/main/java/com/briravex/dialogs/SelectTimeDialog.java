/*
 * Lets the user pick a time of day and converts "hour:minute" strings to and from picker values,
 * timestamps and display text. The dialog loads its picker from such a string, and getTime returns
 * the choice in the same form. The static helpers all parse through getTimeParts. inRange compares
 * times by hour, then minute, to test whether a time lies in a window that may wrap past midnight.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.briravex.contacteventsnotifier.R;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;
import com.briravex.utilities.ThemeUtilities;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SelectTimeDialog extends AlertDialog {
	private TimePicker iTimePicker;
	
	private SelectTimeDialog(Context context) {
		super(context, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		else getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(context) ? Color.DKGRAY : Color.WHITE));
	}
	
	public SelectTimeDialog(Activity activity, String value) {
		this(activity);
		initialize(value);
		LogUtilities.show(this, "Class created");
	}
	
	private void initialize(String time) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = layoutInflater.inflate(R.layout.select_time_dialog, null, false);
	    int[] parts = getTimeParts(time);
	    iTimePicker = (TimePicker) view.findViewById(R.id.time);
	    iTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		// Below Android M the older current-hour and current-minute calls are used. A string that
		// does not parse starts the picker at 00:00.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			iTimePicker.setCurrentHour((parts == null) ? 0 : parts[0]);
			iTimePicker.setCurrentMinute((parts == null) ? 0 : parts[1]);
		} else {
			iTimePicker.setHour((parts == null) ? 0 : parts[0]);
			iTimePicker.setMinute((parts == null) ? 0 : parts[1]);
		}
	    setView(view);
	}
	
	public String getTime() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    		return String.format("%02d:%02d", iTimePicker.getCurrentHour(), iTimePicker.getCurrentMinute());
	    else return String.format("%02d:%02d", iTimePicker.getHour(), iTimePicker.getMinute());
	}
	
	/**
	 * Splits on ":" and returns null for a null string or for one without exactly two parts.
	 * "7:05" gives {7, 5}, while "7:05:00" gives null.
	 */
	private static int[] getTimeParts(String time) {
		if (time == null) return null;
		else {
			String[] parts = time.split(":");
			if (parts.length != 2) return null;
			else return new int[] {
					NumberUtilities.parseInt(parts[0]),
					NumberUtilities.parseInt(parts[1]) };
		}
	}
	
	/**
	 * Takes today's date at the given hour and minute, with seconds cleared; value must parse,
	 * since null parts throw here. With nextDay set and that moment already past, one day is
	 * added, so at 22:00 "06:30" gives tomorrow 06:30.
	 */
	public static long getTimeFromString(String value, boolean nextDay) {
		int[] parts = getTimeParts(value);
		long now = System.currentTimeMillis();
		GregorianCalendar timeCal = new GregorianCalendar();
		timeCal.setTimeInMillis(now);
		timeCal.set(GregorianCalendar.HOUR_OF_DAY, parts[0]);
		timeCal.set(GregorianCalendar.MINUTE, parts[1]);
		timeCal.set(GregorianCalendar.SECOND, 0);
		timeCal.set(GregorianCalendar.MILLISECOND, 0);
		long time = timeCal.getTimeInMillis();
		if ((time < now) && nextDay) time += DateUtils.DAY_IN_MILLIS;
		return time;
	}
	
	public static String getTimeFromNow() {
		GregorianCalendar timeCal = new GregorianCalendar();
		timeCal.setTimeInMillis(System.currentTimeMillis());
		// The hour is not zero-padded here, so 7:05 comes out as "7:05".
		return String.format("%d:%02d", timeCal.get(GregorianCalendar.HOUR_OF_DAY), timeCal.get(GregorianCalendar.MINUTE));
	}
	
	/**
	 * Formats the time on today's date with the device's time format, giving 6:30 PM or 18:30
	 * depending on the user's setting.
	 */
	public static String toPrintableTime(Context context, String time) {
		int[] parts = getTimeParts(time);
		Calendar timeCal = Calendar.getInstance();
		timeCal.set(Calendar.HOUR_OF_DAY, parts[0]);
		timeCal.set(Calendar.MINUTE, parts[1]);
		timeCal.set(Calendar.SECOND, 0);
		timeCal.set(Calendar.MILLISECOND, 0);
		return DateFormat.getTimeFormat(context).format(timeCal.getTime());
	}
	
	private static int compare(int[] first, int[] second) {
		if (first[0] < second[0]) return -1;
		else if (first[0] > second[0]) return 1;
		else if (first[1] < second[1]) return -1;
		else if (first[1] > second[1]) return 1;
		else return 0;
	}
	
	/**
	 * Both ends count as inside, and any string that does not parse gives false. When start equals
	 * end, only that exact minute matches.
	 */
	public static boolean inRange(String start, String end, String value) {
		boolean result = false;
		int[] parts1 = getTimeParts(start);
		int[] parts2 = getTimeParts(end);
		int[] parts3 = getTimeParts(value);
		if ((parts1 != null) && (parts2 != null) && (parts3 != null)) {
			switch (compare(parts1, parts2)) {
			case -1:
				result = (compare(parts1, parts3) <= 0) && (compare(parts3, parts2) <= 0);
				break;
			case 1:
				// The range wraps past midnight
				result = (compare(parts1, parts3) <= 0) || (compare(parts3, parts2) <= 0);
				break;
			case 0:
				result = (compare(parts1, parts3) == 0);
				break;
			}
		}
		return result;
	}
	
	/**
	 * range[0] is the start and range[1] the end.
	 */
	public static boolean inRange(String[] range, String value) { return inRange(range[0], range[1], value); }
}
