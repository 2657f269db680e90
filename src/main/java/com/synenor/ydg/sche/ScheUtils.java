/*
 * Decides which stored reminders are due today. getTodaySche loads every Schedule, reads its data
 * as JSON and passes the ExecuteCycleID as etype to analyze. analyze runs the one-time check for
 * etype 1; otherwise it rejects reminders past their end rule and dispatches to a per-type rule.
 * Month-based types share monthlyType, week-based types share weeklyType, and the fixed-day types
 * end in shouldSche. Every rule offsets by AdvanceDay, so a reminder can fire that many days ahead
 * of its date.
 */
package com.synenor.ydg.sche;

import android.util.Log;

import com.synenor.store.Schedule;
import com.dravevex.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheUtils {
	
	/**
	 * Parses yyyy-MM-dd strings to the start of that day in the default time zone.
	 */
	static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 最终结束时间到了，那么不在提醒
	 * @param json
	 * @param sche
	 * @return
	 * @throws ParseException 
	 * @throws JSONException 
	 */
	public static boolean isOverDue(JSONObject json, Schedule sche) throws ParseException, JSONException {
		// EndTimeTypeID 01 never ends; any code other than 01, 02 or 03 counts as overdue, as it
		// falls through to true.
		String EndTimeTypeID = json.getString("EndTimeTypeID");
		if ("01".equals(EndTimeTypeID)) {
			return false;
		}
		
		if ("02".equals(EndTimeTypeID)) { // 指定日期
			String EndTimeDate = json.getString("EndTimeDate");
			Date date = format.parse(EndTimeDate);
			Date today = TimeUtils.ignoreTime(new Date());
			// Not overdue only while today is before EndTimeDate; on the end date itself the
			// reminder already counts as overdue.
			if (today.before(date)) {
				return false;
			}
		}
		
		if ("03".equals(EndTimeTypeID)) { // 03-N次
			String EndTimeNum = json.getString("EndTimeNum");
			int num = Integer.parseInt(EndTimeNum);
			// num is raised once per notification sent by the service, so EndTimeNum 3 allows
			// sends while num is 0, 1 and 2.
			if (sche.num < num) {
				return false;
			}
		}
		
		return true;
	}

	public static boolean isOption1(JSONObject json) throws JSONException {
		// 1 = 第二天选择指定日期 否则 05 最后一天
		String option = json.getString("Options");
		return "1".equals(option);
	}

	/**
	 * 本月中指定日的日期（不含时间）
	 */
	public static Date analyzeDay(String day) {
		Calendar c = Calendar.getInstance();
		// Calendar is lenient by default, so day 31 in a 30-day month rolls into the first day of
		// the next month.
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
		return TimeUtils.ignoreTime(c.getTime());
	}

	/**
	 * 分析数据，如果有这个数据则需要提醒
	 * @param etype
	 * @param json
	 * @param sche 
	 * @return
	 * @throws JSONException
	 * @throws ParseException 
	 */
	public static boolean analyze(int etype, JSONObject json, Schedule sche) throws JSONException, ParseException {
		// 进行判断， type 1 的需要特殊处理，先判断
		if (etype == 1) {
			// A due one-time reminder returns before the end check; etype 1 has no case in the
			// switch, so otherwise it ends false.
			if (type01(json, sche))
				return true;
		}
		
		if (isOverDue(json, sche))
			return false;
		
		// 一般性的判断
		switch (etype) {
		case 4:
			if (type04(json, sche))
				return true;
			break;
		case 6:
			if (type06(json, sche))
				return true;
			break;
		case 7:
			if (type07(json, sche))
				return true;
			break;
		case 8:
			if (type08(json, sche))
				return true;
			break;
		case 9:
			if (type09(json, sche))
				return true;
			break;
		case 10:
			if (type10(json, sche))
				return true;
			break;
		case 11:
			if (type11(json, sche))
				return true;
			break;
		case 12:
			if (type12(json, sche))
				return true;
			break;
		case 92:
			if (type92(json, sche))
				return true;
			break;
		case 93:
			if (type93(json, sche))
				return true;
			break;
		case 94:
			if (type94(json, sche))
				return true;
			break;
		case  95:
			if (type95(json, sche))
				return true;
			break;
		}
		return false;
	}

	public static boolean type95(JSONObject json, Schedule sche) throws ParseException, JSONException {
		String StartDate = json.getString("StartDate");
		Date sd = format.parse(StartDate);
		int AdvanceDay = json.getInt("AdvanceDay");
		// 提前day，那么提醒的时间应该是等于 sd -day的时间
		Date date = TimeUtils.navigateDate2(TimeUtils.today(), Calendar.DAY_OF_MONTH, AdvanceDay);
		int dateMonth = TimeUtils.getMonth(date);
		int dateDay = TimeUtils.getDayOfMonth(date);
		
		int sdMonth = TimeUtils.getMonth(sd);
		int sdDay = TimeUtils.getDayOfMonth(sd);
		// Only month and day are compared, so the rule repeats every year.
		return dateMonth == sdMonth && dateDay == sdDay;
	}

	public static boolean type09(JSONObject json, Schedule sche) throws ParseException, JSONException {
		int OneMonth = json.getInt("OneMonth");
		int OneDay = json.getInt("OneDay");
		int TwoMonth = json.getInt("TwoMonth");
		int TwoDay = json.getInt("TwoDay");
		int AdvanceDay = json.getInt("AdvanceDay");
		// 提前day，那么提醒的时间应该是等于 sd -day的时间
		Date date = TimeUtils.navigateDate2(TimeUtils.today(), Calendar.DAY_OF_MONTH, AdvanceDay);
		int dateMonth = TimeUtils.getChineseMonth(date);
		int dateDay = TimeUtils.getDayOfMonth(date);
		
		// Matches either of the two month/day pairs; the month comes from getChineseMonth.
		return (dateMonth == OneMonth && OneDay == dateDay) || (dateMonth == TwoMonth && dateDay == TwoDay);
	}

	public static boolean type07(JSONObject json, Schedule sche) throws ParseException, JSONException {
		return monthlyType(json, sche, 6, false);
	}

	public static boolean type12(JSONObject json, Schedule sche) throws ParseException, JSONException {
		// 每N月的
		int MonthsNum = json.getInt("MonthsNum");
		return monthlyType(json, sche, MonthsNum, true);
	}

	public static boolean type93(JSONObject json, Schedule sche) throws ParseException, JSONException {
		return monthlyType(json, sche, 1, true);
	}

	public static boolean type94(JSONObject json, Schedule sche) throws ParseException, JSONException {
		return monthlyType(json, sche, 3, false);
	}

	public static boolean type06(JSONObject json, Schedule sche) throws ParseException, JSONException {
		// 每两个月的
		return monthlyType(json, sche, 2, false);
	}

	public static boolean monthlyType(JSONObject json, Schedule sche, int monthNum, boolean considerOption) throws ParseException, JSONException {
		Date today = TimeUtils.today();
		int AdvanceDay = json.getInt("AdvanceDay");
		String StartDate = json.getString("StartDate");
		Date sd = format.parse(StartDate);
		// 提前day，那么提醒的时间应该是等于 sd -day的时间
		Date date = TimeUtils.navigateDate2(today, Calendar.DAY_OF_MONTH, AdvanceDay);

		if (considerOption) {
			if (isOption1(json)) {
				// Options 1 requires the shifted date to share StartDate's day of month; otherwise
				// it must be the month's last day. Types 6, 7 and 94 pass false and skip this day
				// check.
				if (!TimeUtils.isTheSameDayOfMonth(sd, date))
					return false;
			} else {
				// 看提前后的日期是否是本月的最后一天
				if (!TimeUtils.isLastDayOfMonth(date))
					return false;
			}
		}

		int months = TimeUtils.howManyMonthBetweenDate(sd, date);
		// Due in every monthNum-th month counted from StartDate, e.g. monthNum 3 matches counts 0,
		// 3 and 6; a MonthsNum of 0 makes this modulo throw ArithmeticException, which
		// getTodaySche catches, skipping the reminder.
		return months % monthNum == 0;
	}

	public static boolean weeklyType(JSONObject json, Schedule sche, int weekNum) throws ParseException, JSONException {
		Date today = TimeUtils.today();
		int AdvanceDay = json.getInt("AdvanceDay");
		String StartDate = json.getString("StartDate");
		Date sd = format.parse(StartDate);
		
		// 提前day，那么提醒的时间应该是等于 sd -day的时间
		Date date = TimeUtils.navigateDate2(today, Calendar.DAY_OF_MONTH, AdvanceDay);
		// True only for a whole multiple of the period in days, e.g. weekNum 2 gives 14. The days
		// are rounded, as a daylight-saving change makes a day 23 or 25 hours long. Dates before
		// StartDate also match.
		return Math.round((date.getTime() - sd.getTime()) / (double) TimeUtils.ONE_DAY_IN_MILLISCECOND) % (weekNum * 7) == 0;
	}

	public static boolean type11(JSONObject json, Schedule sche) throws ParseException, JSONException {
		// A WeeksNum of 0 makes the modulo in weeklyType throw ArithmeticException, and
		// getTodaySche skips that reminder.
		int WeeksNum = json.getInt("WeeksNum");
		return weeklyType(json, sche, WeeksNum);
	}

	public static boolean type08(JSONObject json, Schedule sche) throws ParseException, JSONException {
		return weeklyType(json, sche, 4);
	}

	public static boolean type10(JSONObject json, Schedule sche) throws ParseException, JSONException {
		return weeklyType(json, sche, 2);
	}

	public static boolean type92(JSONObject json, Schedule sche) throws ParseException, JSONException {
		return weeklyType(json, sche, 1);
	}

	public static boolean type04(JSONObject json, Schedule sche) throws ParseException, JSONException {
		String AdvanceDay = json.getString("AdvanceDay");
		String OneDay = json.getString("OneDay");
		Date one = analyzeDay(OneDay);
		Date two;
		// 1 = 第二天选择指定日期否则 05 最后一天
		if (isOption1(json)) {
			String TwoDay = json.getString("TwoDay"); // 1-31
			two = analyzeDay(TwoDay);
		} else {
			// Without Options 1 the second date is the last day of the current month.
			two = TimeUtils.getLastDateOfMonth(new Date());
		}

		// Due when today falls AdvanceDay days before either date.
		return shouldSche(one, AdvanceDay) || shouldSche(two, AdvanceDay);
	}

	/**
	 * 一次性提醒
	 * 
	 * @param json
	 * @return
	 * @throws ParseException
	 */
	public static boolean type01(JSONObject json, Schedule sche) throws ParseException, JSONException {
		// 发起时间是 YYYY-MM-dd格式
		String StartDate = json.getString("StartDate");
		String AdvanceDay = json.getString("AdvanceDay");
		Date date = format.parse(StartDate);
		return shouldSche(date, AdvanceDay);
	}

	public static boolean shouldSche(Date date, String AdvanceDay) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// 给定的一个日期，计算出他提前AdvanceDay的时候的日期 应该等于当前日期，那么就需要提醒
		c.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(AdvanceDay));
		Date today = TimeUtils.ignoreTime(new Date());
		// E.g. a date on the 15th with AdvanceDay "2" becomes the 13th, so the reminder is due on
		// the 13th. equals compares exact instants, so the shifted date must carry the same time
		// of day as the value from ignoreTime.
		return today.equals(c.getTime());
	}

	public static String paddingZero(String src) {
		int i = Integer.parseInt(src);
		// E.g. "7" gives "07" and "12" gives "12"; a non-number throws NumberFormatException.
		return i >= 10 ? "" + i : "0" + i;
	}

	/**
	 * 今天有什么提醒的
	 * 
	 * @return
	 * @throws Exception
	 */
	public static List<Schedule> getTodaySche() throws Exception {
		List<Schedule> toSche = new LinkedList<Schedule>();
		List<Schedule> all = Schedule.getALLISches();
		for (Schedule sche : all) {
			String data = sche.data;
			// Parsing and ExecuteCycleID are read outside the try, so one bad data string throws
			// out of the whole method and no list is returned; errors inside analyze only skip
			// that reminder.
			JSONObject json = new JSONObject(data);
			String ExecuteCycleID = json.getString("ExecuteCycleID");
			int etype = Integer.parseInt(ExecuteCycleID);
			try {
				boolean isSche = analyze(etype, json, sche);
				if (isSche) {
					toSche.add(sche);
				} else {
					// Reminders not due today are logged with their JSON.
					Log.i("sche", json.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return toSche;
	}
}
