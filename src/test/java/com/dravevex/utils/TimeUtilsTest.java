/*
 * Pins TimeUtils' week, month and day bounds, month counting, month navigation and date formats,
 * using dates parsed in the default time zone.
 */
package com.dravevex.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class TimeUtilsTest {

	private static Date d(String s) throws Exception {
		// Parses in the default zone, as TimeUtils works, so expected midnights match wherever the
		// test runs.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(s);
	}

	@Test
	public void weekRunsMondayToSundayAndSundayBelongsToThePastWeek() throws Exception {
		// 17 March 2013 is a Sunday, so its Monday is six days back and its Sunday is the same
		// day.
		assertEquals(d("2013-03-11 00:00:00.000"), TimeUtils.getMonday(d("2013-03-17 18:30:00.000")));
		assertEquals(d("2013-03-17 00:00:00.000"), TimeUtils.getSunday(d("2013-03-17 18:30:00.000")));
		assertEquals(d("2013-03-11 00:00:00.000"), TimeUtils.getMonday(d("2013-03-11 08:00:00.000")));
		// Saturday 2 March steps back across the month start to Monday 25 February.
		assertEquals(d("2013-02-25 00:00:00.000"), TimeUtils.getMonday(d("2013-03-02 10:00:00.000")));
	}

	@Test
	public void monthAndDayBounds() throws Exception {
		Date leap = d("2012-02-15 13:14:15.016");
		assertEquals(d("2012-02-01 00:00:00.000"), TimeUtils.getFirstDateOfMonth(leap));
		assertEquals(d("2012-02-29 00:00:00.000"), TimeUtils.getLastDateOfMonth(leap));
		assertEquals(29, TimeUtils.howManyDaysOfMonth(leap));
		assertEquals(d("2012-02-15 00:00:00.000"), TimeUtils.getDay0Hour(leap));
		assertEquals(d("2012-02-15 23:59:59.999"), TimeUtils.getDay24Hour(leap));
		// The argument is unchanged after all of the calls above.
		assertEquals(d("2012-02-15 13:14:15.016"), leap);
		assertEquals(13, TimeUtils.howManyMonthBetweenDate(d("2011-12-31 00:00:00.000"), d("2013-01-01 00:00:00.000")));
		// 31 March minus one month clamps to 28 February and keeps 10:00.
		assertEquals(d("2013-02-28 10:00:00.000"), TimeUtils.preMonth(d("2013-03-31 10:00:00.000"))[0]);
	}

	@Test
	public void formats() throws Exception {
		Date x = d("2013-03-04 09:05:00.000");
		assertEquals("2013-03-04", TimeUtils.format(x));
		assertEquals("2013/03/04", TimeUtils.formatDate(x, "/"));
		assertEquals("03/04", TimeUtils.formateSmallDate(x, "/"));
		assertEquals("2013年3月4日", TimeUtils.toChineseDateString(x));
	}
}
