/*
 * Date arithmetic and formatting in the default time zone. cal copies a Date into a fresh
 * Calendar, and cal0 also sets its time to midnight. Day, week and month bounds start from cal0,
 * while navigation uses cal and keeps the time of day. Formatting uses a SimpleDateFormat with
 * Locale.US.
 */
package com.dravevex.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Local-time helpers. Every method returns a new Date and leaves its argument as it was.
 */
public class TimeUtils {

	/**
	 * 24 × 60 × 60 × 1000 milliseconds.
	 */
	public static final long ONE_DAY_IN_MILLISCECOND = 86400000L;

	private static Calendar cal(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	private static Calendar cal0(Date d) {
		Calendar c = cal(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static Date today() {
		return ignoreTime(new Date());
	}

	public static Date ignoreTime(Date d) {
		return cal0(d).getTime();
	}

	public static Date getDay0Hour(Date d) {
		return ignoreTime(d);
	}

	public static Date getDay24Hour(Date d) {
		Calendar c = cal0(d);
		c.add(Calendar.DATE, 1);
		// The next midnight minus one millisecond gives 23:59:59.999 of the same day.
		c.add(Calendar.MILLISECOND, -1);
		return c.getTime();
	}

	/**
	 * The flag is not read.
	 */
	public static Date getToday0Hour(boolean ignored) {
		return today();
	}

	public static Date getToday24Hour(boolean ignored) {
		return getDay24Hour(new Date());
	}

	/**
	 * Weeks run Monday to Sunday: a Sunday belongs to the week begun six days before.
	 */
	public static Date getMonday(Date d) {
		Calendar c = cal0(d);
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (x+5)%7 is the number of days since
		// Monday: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6.
		int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DATE, -back);
		return c.getTime();
	}

	public static Date getSunday(Date d) {
		// Six days after that week's Monday, at midnight.
		Calendar c = cal0(getMonday(d));
		c.add(Calendar.DATE, 6);
		return c.getTime();
	}

	public static Date getFirstDateOfMonth(Date d) {
		Calendar c = cal0(d);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	public static Date getLastDateOfMonth(Date d) {
		Calendar c = cal0(d);
		// getActualMaximum follows the month and year: 29 for February 2012, 28 for February 2013.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}

	public static int getChineseMonth(Date d) {
		// Calendar months count from 0, so January gives 1.
		return getMonth(d) + 1;
	}

	public static int getMonth(Date d) {
		return cal(d).get(Calendar.MONTH);
	}

	public static int getYear(Date d) {
		return cal(d).get(Calendar.YEAR);
	}

	public static int getDayOfMonth(Date d) {
		return cal(d).get(Calendar.DAY_OF_MONTH);
	}

	public static int howManyDaysOfMonth(Date d) {
		return cal(d).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static boolean isTheSameDayOfMonth(Date d1, Date d2) {
		return getDayOfMonth(d1) == getDayOfMonth(d2);
	}

	public static boolean isLastDayOfMonth(Date d) {
		return getDayOfMonth(d) == howManyDaysOfMonth(d);
	}

	public static int howManyMonthBetweenDate(Date from, Date to) {
		// Counts month steps and ignores days: 2011-12-31 to 2013-01-01 gives (2013-2011)*12 + 0 -
		// 11 = 13.
		return (getYear(to) - getYear(from)) * 12 + getMonth(to) - getMonth(from);
	}

	public static Date navigateDate2(Date d, int calendarField, int amount) {
		Calendar c = cal(d);
		// add carries into larger fields and clamps the day, so one month back from 31 March gives
		// the last day of February.
		c.add(calendarField, amount);
		return c.getTime();
	}

	public static Date[] preDate(Date d) {
		// Each pre and next method wraps its single result in a one-element array.
		return new Date[] { navigateDate2(d, Calendar.DATE, -1) };
	}

	public static Date[] preWeek(Date d) {
		return new Date[] { navigateDate2(d, Calendar.DATE, -7) };
	}

	public static Date[] preMonth(Date d) {
		return new Date[] { navigateDate2(d, Calendar.MONTH, -1) };
	}

	public static Date[] nextDate(Date d) {
		return new Date[] { navigateDate2(d, Calendar.DATE, 1) };
	}

	public static Date[] nextWeek(Date d) {
		return new Date[] { navigateDate2(d, Calendar.DATE, 7) };
	}

	public static Date[] nextMonth(Date d) {
		return new Date[] { navigateDate2(d, Calendar.MONTH, 1) };
	}

	private static String fmt(String pattern, Date d) {
		// Each call builds a new SimpleDateFormat, so no formatter instance is shared. Locale.US
		// makes "MMM" give English abbreviations such as "Mar".
		return new SimpleDateFormat(pattern, Locale.US).format(d);
	}

	public static String format(Date d) {
		return fmt("yyyy-MM-dd", d);
	}

	public static String formatDate(Date d, String sep) {
		// sep goes inside quotes so it is printed literally: "/" gives "2013/03/04".
		return fmt("yyyy'" + sep + "'MM'" + sep + "'dd", d);
	}

	public static String formateSmallDate(Date d, String sep) {
		return fmt("MM'" + sep + "'dd", d);
	}

	public static String toChineseDateString(Date d) {
		// Month and day are not zero-padded: "2013年3月4日".
		return getYear(d) + "年" + toChineseShortDateString(d);
	}

	public static String toChineseShortDateString(Date d) {
		return getChineseMonth(d) + "月" + getDayOfMonth(d) + "日";
	}

	public static String getAbbrMonthString(Date d) {
		return fmt("MMM", d);
	}

	public static String descript(Date d) {
		return fmt("yyyy-MM-dd HH:mm", d);
	}
}
