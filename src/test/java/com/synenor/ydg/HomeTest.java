/*
 * Robolectric tests of MainActivity's home screen. They cover the income and expense totals for
 * today, this week and this month, the reload of those totals when the activity comes back, the
 * six-month chart for the checked type, and the exit dialog on back. Bills are stored through the
 * Trans store before the activity is built, and the chart's data is read by reflection.
 */
package com.synenor.ydg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synenor.ydg.chart.MonthData;
import com.synenor.ydg.chart.YDGChart;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static MonthData[] chartData(MainActivity a) {
		// Reaches the chart view's private render field, then that object's data array, by
		// reflection.
		Object render = ReflectionHelpers.getField(a.findViewById(R.id.chart), "render");
		return ReflectionHelpers.getField(render, "data");
	}

	@Test
	public void totalsShowTodayWeekAndMonthAndReloadOnReturn() throws Exception {
		Bills.store("out", "午餐", "现金", 12.5, 1f, new Date());
		// Income is multiplied by its rate: 20 at 6.5 shows as +￥130.
		Bills.store("in", "基本工资", "工资卡", 20, 6.5f, new Date());
		Calendar old = Calendar.getInstance();
		old.add(Calendar.DATE, -40);
		// Forty days back always falls before this month, so this bill appears in none of the
		// totals.
		Bills.store("out", "午餐", "现金", 1000, 1f, old.getTime());

		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		// 12.5 shows with two decimals while 130 shows with none, so whole amounts drop their
		// decimals.
		assertEquals("-￥12.50", text(a, R.id.today_expense_amount_tv));
		assertEquals("+￥130", text(a, R.id.today_income_amount_tv));
		assertEquals("-￥12.50", text(a, R.id.week_expense_amount_tv));
		assertEquals("+￥130", text(a, R.id.week_income_amount_tv));
		assertEquals("-￥12.50", text(a, R.id.month_expense_amount_tv));
		assertEquals("+￥130", text(a, R.id.month_income_amount_tv));

		Bills.store("out", "早餐", "现金", 7.5, 1f, new Date());
		// Going through restart and resume makes the screen reload: 12.5 + 7.5 shows as -￥20.
		c.pause().stop().restart().start().resume();
		assertEquals("-￥20", text(a, R.id.today_expense_amount_tv));
		assertEquals("-￥20", text(a, R.id.month_expense_amount_tv));
	}

	@Test
	public void chartShowsSixMonthsOfTheCheckedType() throws Exception {
		Bills.store("out", "午餐", "现金", 30, 1f, new Date());
		Bills.store("in", "基本工资", "工资卡", 200, 1f, new Date());
		Calendar prev = Calendar.getInstance();
		// Day 1 of the previous month, so the bill lands in the chart's second-last slot.
		prev.set(Calendar.DAY_OF_MONTH, 1);
		prev.add(Calendar.MONTH, -1);
		Bills.store("out", "午餐", "现金", 50, 1f, prev.getTime());

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		MonthData[] out = chartData(a);
		assertEquals(6, out.length);
		// The last slot is the current month numbered from 1. out[4] holds last month's 50, and
		// out[0], five months back, is empty.
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, out[5].month);
		assertEquals(30, out[5].amount, 0.001);
		assertEquals(50, out[4].amount, 0.001);
		assertEquals(0, out[0].amount, 0.001);

		((RadioButton) a.findViewById(R.id.inBtn)).performClick();
		// Checking inBtn switches the chart to income: 200 this month, none last month.
		MonthData[] in = chartData(a);
		assertEquals(200, in[5].amount, 0.001);
		assertEquals(0, in[4].amount, 0.001);
	}

	@Test
	public void backAsksAndOkFinishes() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Back goes straight to onKeyDown, not through the window.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要退出银冬瓜吗？", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK finishes the activity once the queued main-looper work has run.
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}
}
