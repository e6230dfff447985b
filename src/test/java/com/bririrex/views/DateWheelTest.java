/*
 * Checks the date wheel against java.util calendars. getDays must match GregorianCalendar's month
 * lengths, including 1900 and 2100, which are not leap years, and 2000, which is. setInitTime must
 * report the date it was given through the change listener, including after a month change clamps
 * the day.
 */
package com.bririrex.views;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateWheelTest {

	@Test
	public void monthLengthsFollowTheGregorianCalendar() {
		DateWheel wheel = new DateWheel(RuntimeEnvironment.getApplication());
		for (int year : new int[]{1900, 2000, 2023, 2024, 2100}) {
			for (int month = 1; month <= 12; month++) {
				int days = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
				assertEquals(year + "-" + month, days, wheel.getDays(year, month));
			}
		}
	}

	@Test
	public void wheelsStartAtTheGivenDateAndReportIt() {
		DateWheel wheel = new DateWheel(RuntimeEnvironment.getApplication());
		int[] got = new int[3];
		// The listener copies each reported year, month and day into got, so the asserts read the
		// latest report.
		wheel.setOnDateChangeListener((w, y, m, d) -> {
			got[0] = y;
			got[1] = m;
			got[2] = d;
		});
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR) + 1;
		c.set(year, Calendar.APRIL, 30);
		wheel.setInitTime(c.getTimeInMillis());
		assertEquals(year + "-4-30", got[0] + "-" + got[1] + "-" + got[2]);
		c.set(year, Calendar.FEBRUARY, 28);
		wheel.setInitTime(c.getTimeInMillis());
		assertEquals(year + "-2-28", got[0] + "-" + got[1] + "-" + got[2]);

		// Starting on 31 January and turning the month wheel to item 3, Calendar.APRIL, must
		// report April 30, because the day is clamped to April's length.
		c.set(year, Calendar.JANUARY, 31);
		wheel.setInitTime(c.getTimeInMillis());
		wheel.monthWheelView.setCurrentItem(Calendar.APRIL);
		assertEquals(year + "-4-30", got[0] + "-" + got[1] + "-" + got[2]);
	}
}
