/*
 * Tests reminders stored as Schedule rows, each holding a JSON rule: the list screen, the
 * notification service and the rule check in ScheUtils.analyze. Schedules are stored with rules
 * built by the once and monthly helpers. runService starts ScheManagerService and waits for its
 * timer, which runs off the main thread, to post a notification. The notification's saved intent
 * then opens the list filtered to the schedules it named, and the per-schedule num counter shows
 * how often a schedule was notified.
 */
package com.synenor.ydg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.store.Schedule;
import com.synenor.ydg.sche.ScheManagerService;
import com.synenor.ydg.sche.ScheMgrActivity;
import com.synenor.ydg.sche.ScheUtils;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemindTest {

	/**
	 * Returns now moved by amount units of a Calendar field; for example, shift(Calendar.DATE, 5)
	 * is five days ahead.
	 */
	private static Date shift(int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.add(field, amount);
		return c.getTime();
	}

	/**
	 * Stores a schedule with its note, amount text and JSON rule, and returns it so tests can use
	 * its rid.
	 */
	static Schedule schedule(String desc, String amount, String json) throws Exception {
		Schedule s = new Schedule();
		s.desc = desc;
		s.amount = amount;
		s.data = json;
		s.store();
		return s;
	}

	/**
	 * The rule that cycleRules checks with cycle 1 and calls once: start date formatted by
	 * TimeUtils, AdvanceDay "0" and EndTimeTypeID "01".
	 */
	private static String once(Date start) {
		return "{\"ExecuteCycleID\":\"01\",\"StartDate\":\"" + TimeUtils.format(start)
				+ "\",\"AdvanceDay\":\"0\",\"EndTimeTypeID\":\"01\"}";
	}

	/**
	 * The rule the monthly helper builds: cycle id 93, Options "1", the given start date and no
	 * advance days.
	 */
	private static String monthly(Date start) {
		return "{\"ExecuteCycleID\":\"93\",\"StartDate\":\"" + TimeUtils.format(start)
				+ "\",\"AdvanceDay\":0,\"Options\":\"1\",\"EndTimeTypeID\":\"01\"}";
	}

	/**
	 * Returns the adapter's backing list, so it counts everything the screen loaded, not just the
	 * rows laid out.
	 */
	private static List<Schedule> rows(ScheMgrActivity a) {
		@SuppressWarnings("unchecked")
		com.dravevex.adapter.CustomerListAdapter<Schedule> ad = (com.dravevex.adapter.CustomerListAdapter<Schedule>) ((ListView) a
				.findViewById(R.id.scheListView)).getAdapter();
		return ad.getmObjects();
	}

	@Test
	public void listShowsAllFromHomeTheDueOnesFromTheNotificationAndDeletes() throws Exception {
		// Two schedules are due today and one is five days ahead, so the notification should name
		// two of them.
		schedule("交房租", "2000.0", once(new Date()));
		schedule("还信用卡", "0.0", monthly(new Date()));
		schedule("物业费", "300.0", once(shift(Calendar.DATE, 5)));
		ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		runService(nm);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(home, R.id.navScheBtn);
		ScheMgrActivity list = Screens.follow(home, ScheMgrActivity.class);
		// Opened from home, the list shows all three schedules.
		assertEquals(3, rows(list).size());

		// The intent saved in the notification's PendingIntent opens the list limited to the due
		// schedules, leaving out the one five days ahead.
		Intent tapped = shadowOf(nm.getAllNotifications().get(0).contentIntent).getSavedIntent();
		ActivityController<ScheMgrActivity> due = Robolectric.buildActivity(ScheMgrActivity.class, tapped).setup();
		assertEquals(2, rows(due.get()).size());
		assertFalse(rows(due.get()).stream().anyMatch(r -> "物业费".equals(r.desc)));
		// After a restart the list is expected to reload all three, dropping the notification's
		// filter.
		due.pause().stop().restart();
		assertEquals(3, rows(due.get()).size());

		// The rent row is found by its tag, and its amount is shown as the stored text.
		android.view.View rent = Screens.row(list, R.id.scheListView, t -> t instanceof Schedule && "交房租".equals(((Schedule) t).desc));
		assertEquals("2000.0", ((TextView) rent.findViewById(R.id.amountView)).getText());
		// switchBtn exposes the delete buttons: gotoDeleteBtn reveals deleteBtn, which removes the
		// row from the store.
		Screens.click(list, R.id.switchBtn);
		rent.findViewById(R.id.gotoDeleteBtn).performClick();
		rent.findViewById(R.id.deleteBtn).performClick();
		assertEquals(2, StoreManager.findAll(Schedule.DUMY).size());
	}

	/** Starts the service and gives its timer's first run, one second later, time to end. */
	private static void runService(ShadowNotificationManager nm) throws InterruptedException {
		Robolectric.buildService(ScheManagerService.class).create();
		Thread.sleep(1000);
		// Polls up to 40 × 50 ms more for a notification; when none is expected, the loop runs its
		// whole two seconds.
		for (int i = 0; i < 40 && nm.size() == 0; i++)
			Thread.sleep(50);
		// Runs work that the timer posted back to the main thread.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void serviceNotifiesTheDueSchedulesOnceADay() throws Exception {
		// a is due today and b is a monthly rule started two months ago; the third is due
		// tomorrow, which is outside a zero-day advance.
		Schedule a = schedule("交房租", "2000.0", once(new Date()));
		Schedule b = schedule("还信用卡", "500.0", monthly(shift(Calendar.MONTH, -2)));
		schedule("年费", "100.0", once(shift(Calendar.DATE, 1)));
		NotificationManager mgr = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager nm = shadowOf(mgr);

		runService(nm);
		// One notification covers both due schedules, each notified schedule's num rises to 1, and
		// the rids extra lists them in store order.
		assertEquals(1, nm.size());
		assertEquals("银冬瓜提醒您，有2个近期需要处理的任务", nm.getAllNotifications().get(0).tickerText.toString());
		assertEquals(Integer.valueOf(1), StoreManager.findUnique(Schedule.DUMY, a.rid).num);
		assertEquals(Integer.valueOf(1), StoreManager.findUnique(Schedule.DUMY, b.rid).num);
		assertEquals(a.rid + "," + b.rid,
				shadowOf(nm.getAllNotifications().get(0).contentIntent).getSavedIntent().getStringExtra("rids"));

		// A second run on the same day posts nothing and leaves num at 1, so a schedule is
		// notified at most once a day.
		mgr.cancelAll();
		runService(nm);
		assertEquals(0, nm.size());
		assertEquals(Integer.valueOf(1), StoreManager.findUnique(Schedule.DUMY, a.rid).num);

		// After destroy the service's timer must be cancelled, and java.util.Timer.schedule on a
		// cancelled timer throws IllegalStateException.
		ScheManagerService stopped = Robolectric.buildService(ScheManagerService.class).create().destroy().get();
		Timer timer = ReflectionHelpers.getField(stopped, "timer");
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void cycleRules() throws Exception {
		// The Schedule only supplies num, which the count-based end rule reads.
		Schedule s = new Schedule();
		Date today = new Date();
		// once: on its day, or AdvanceDay days before it
		assertTrue(ScheUtils.analyze(1, new JSONObject(once(today)), s));
		// Two days ahead with no advance days is not due; AdvanceDay 2 makes the same start due
		// today.
		assertFalse(ScheUtils.analyze(1, new JSONObject(once(shift(Calendar.DATE, 2))), s));
		assertTrue(ScheUtils.analyze(1, new JSONObject(once(shift(Calendar.DATE, 2)).replace("\"AdvanceDay\":\"0\"", "\"AdvanceDay\":\"2\"")), s));
		// every N months on the start's day, and on the last day without option 1
		JSONObject every2 = new JSONObject(monthly(shift(Calendar.MONTH, -2)).replace("\"93\"", "\"12\"")).put("MonthsNum", 2);
		// Cycle 12 with MonthsNum 2 is due two months after its start, and not three months after,
		// since three is not a multiple of two.
		assertTrue(ScheUtils.analyze(12, every2, s));
		every2.put("StartDate", TimeUtils.format(shift(Calendar.MONTH, -3)));
		assertFalse(ScheUtils.analyze(12, every2, s));
		// With Options 5 and a start two months back, the rule is due only when today is the last
		// day of the month.
		every2.put("Options", "5").put("StartDate", TimeUtils.format(shift(Calendar.MONTH, -2)));
		assertEquals(TimeUtils.isLastDayOfMonth(today), ScheUtils.analyze(12, every2, s));
		// weekly, counted from the start
		String weekly = "{\"ExecuteCycleID\":\"92\",\"AdvanceDay\":0,\"EndTimeTypeID\":\"01\",\"StartDate\":\"";
		// 14 days back is exactly two weeks and due; 10 days back is not.
		assertTrue(ScheUtils.analyze(92, new JSONObject(weekly + TimeUtils.format(shift(Calendar.DATE, -14)) + "\"}"), s));
		assertFalse(ScheUtils.analyze(92, new JSONObject(weekly + TimeUtils.format(shift(Calendar.DATE, -10)) + "\"}"), s));
		// weekly across a change of daylight-saving time
		TimeZone device = TimeZone.getDefault();
		// Berlin uses daylight-saving time, and the loop finds the fewest whole weeks back whose
		// date is on the other side of a clock change, so the span is not a whole number of
		// 24-hour days.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			int weeks = 1;
			while (TimeZone.getDefault().inDaylightTime(shift(Calendar.DATE, -7 * weeks)) == TimeZone.getDefault().inDaylightTime(today))
				weeks++;
			assertTrue(ScheUtils.analyze(92, new JSONObject(weekly + TimeUtils.format(shift(Calendar.DATE, -7 * weeks)) + "\"}"), s));
		} finally {
			// Restores the device zone so later tests run in the zone they expect.
			TimeZone.setDefault(device);
		}
		// end rules: a date passed, or N times done
		JSONObject ended = new JSONObject(weekly + TimeUtils.format(shift(Calendar.DATE, -7)) + "\"}").put("EndTimeTypeID", "02")
				.put("EndTimeDate", TimeUtils.format(today));
		assertFalse(ScheUtils.analyze(92, ended, s));
		// With EndTimeTypeID "03", num counts the times done: 2 of 3 is still due, and 3 of 3 is
		// not.
		ended.put("EndTimeTypeID", "03").put("EndTimeNum", "3");
		s.num = 2;
		assertTrue(ScheUtils.analyze(92, ended, s));
		s.num = 3;
		assertFalse(ScheUtils.analyze(92, ended, s));
	}
}
