/*
 * Checks the next-occurrence arithmetic of Contact.Event using ApplicationEvent instances built
 * from dates relative to the current day. It covers days until the next occurrence, years
 * completed at it, and the next date itself, including events without a year and the 29th of
 * February.
 */
package com.briravex.contacteventsnotifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briravex.utilities.DateTimeUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The date rules every list and notification rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEventTest {
	/**
	 * Calendar months are 0-based and the event's are 1-based, hence the +1. A year of 0 gives an
	 * event without a year, as the third test shows.
	 */
	private static Contact.Event event(int year, Calendar date) {
		return new ApplicationContactsDriver.ApplicationEvent("event", year, date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Today shifted by daysAhead, so every test holds on any run date, across month and year ends.
	 */
	private static Calendar today(int daysAhead) {
		Calendar date = new GregorianCalendar();
		date.add(Calendar.DAY_OF_MONTH, daysAhead);
		return date;
	}

	@Test
	public void anEventTodayIsNextTodayWithItsYearsCompleted() {
		Calendar today = today(0);
		Contact.Event event = event(today.get(Calendar.YEAR) - 30, today);
		assertEquals(0, event.getDaysUntilNextIteration());
		assertEquals(30, event.getYearsUntilNextIteration());
		assertArrayEquals(DateTimeUtilities.getDateParts(today.getTimeInMillis()), DateTimeUtilities.getDateParts(event.getNextIteration()));
	}

	@Test
	public void aPassedEventIsNextInAYearAndAComingOneThisYear() {
		Calendar yesterday = today(-1), inThreeDays = today(3);
		Contact.Event passed = event(2000, yesterday), coming = event(2000, inThreeDays);
		assertEquals(3, coming.getDaysUntilNextIteration());
		int[] next = DateTimeUtilities.getDateParts(passed.getNextIteration());
		assertEquals(yesterday.get(Calendar.YEAR) + 1, next[0]);
		// The test asserts at least 364 rather than an exact count: yesterday's date comes round
		// again in 364 days after a 365-day year or 365 days after a leap year.
		assertTrue(passed.getDaysUntilNextIteration() >= 364);
		assertEquals(next[0] - 2000, passed.getYearsUntilNextIteration());
	}

	@Test
	public void anEventWithoutYearHasNoYearsButANextOccurrence() {
		Contact.Event event = event(0, today(5));
		assertFalse(event.hasYear());
		assertEquals(0, event.getYearsUntilNextIteration());
		assertEquals(5, event.getDaysUntilNextIteration());
	}

	@Test
	public void the29thOfFebruaryFallsOnThe28thInOtherYears() {
		Contact.Event event = new ApplicationContactsDriver.ApplicationEvent("leap", 2000, 2, 29);
		int[] next = DateTimeUtilities.getDateParts(event.getNextIteration());
		// The expected day depends on the next occurrence's year: a 29 February event falls on the
		// 29th in a leap year and on the 28th otherwise.
		boolean leap = new GregorianCalendar().isLeapYear(next[0]);
		assertEquals(2, next[1]);
		assertEquals(leap ? 29 : 28, next[2]);
		// The next occurrence must never be earlier than the start of today.
		assertTrue(event.getNextIteration() >= DateTimeUtilities.getDateFromParts(today(0).get(Calendar.YEAR), today(0).get(Calendar.MONTH) + 1, today(0).get(Calendar.DAY_OF_MONTH)));
	}
}
