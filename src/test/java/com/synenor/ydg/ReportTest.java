/*
 * Tests the report screens: the wastebook, which lists bills by day, week or month; the pie chart,
 * by item or by account; the list view of the same figures; and the wastebook for a single item or
 * account. Bills are stored with dates relative to now, so results do not depend on the day the
 * tests run. Helpers read the rows tagged with a Trans, the group keys of the expandable list, and
 * the private chart data through reflection. The chart and list screens pass the period and mode
 * back through an activity result.
 */
package com.synenor.ydg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.store.Trans;
import com.synenor.ydg.chart.ChartDataAdapter;
import com.synenor.ydg.chart.ChartDataInfo;
import com.synenor.ydg.report.ItemWastebookActivity;
import com.synenor.ydg.report.ReportChartActivity;
import com.synenor.ydg.report.ReportListActivity;
import com.synenor.ydg.report.WastebookActivity;
import com.dravevex.store.StoreManager;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	/**
	 * Returns now moved back by the given number of calendar days.
	 */
	private static Date daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		return c.getTime();
	}

	/**
	 * Reads the text of a TextView as a String.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The rows the list shows for bills, in order. */
	private static List<View> billRows(Activity a) {
		// Idling first lets the list lay out its children; only children tagged with a Trans
		// count, so other rows are skipped.
		ShadowLooper.idleMainLooper();
		ViewGroup list = (ViewGroup) a.findViewById(R.id.dataListView);
		List<View> rows = new LinkedList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getTag() instanceof Trans)
				rows.add(list.getChildAt(i));
		return rows;
	}

	/**
	 * Collects the expandable list's group keys, which the test expects to be Long day values.
	 */
	private static List<Long> days(Activity a) {
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.dataListView);
		List<Long> days = new LinkedList<Long>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			days.add((Long) list.getExpandableListAdapter().getGroup(i));
		return days;
	}

	@Test
	public void wastebookGroupsByDayNewestFirstAndMoves() throws Exception {
		// Two bills today and one yesterday, so the day view starts at 3 in and 10 out.
		Bills.store("out", "午餐", "现金", 10, 1f, new Date());
		Bills.store("in", "利息", "现金", 3, 1f, new Date());
		Bills.store("out", "早餐", "现金", 4, 1f, daysAgo(1));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(home, R.id.today_row_rl);
		WastebookActivity wb = Screens.follow(home, WastebookActivity.class);
		// Totals are shown without decimals when the amounts are whole.
		assertEquals("收入：￥3", text(wb, R.id.inTV));
		assertEquals("支出：￥10", text(wb, R.id.outTV));
		assertEquals(2, billRows(wb).size());

		// Back one day shows yesterday's single bill; forward twice reaches tomorrow, which has no
		// bills and shows 0.
		Screens.click(wb, R.id.navPrevBtn);
		assertEquals("支出：￥4", text(wb, R.id.outTV));
		assertEquals(1, billRows(wb).size());

		Screens.click(wb, R.id.navNextBtn);
		Screens.click(wb, R.id.navNextBtn);
		assertEquals("支出：￥0", text(wb, R.id.outTV));

		// The bill 400 days back lies outside the month shown, which has one or two day groups
		// because yesterday may fall in another month.
		Bills.store("out", "晚餐", "现金", 6, 1f, daysAgo(400));
		Screens.click(wb, R.id.monthRB);
		List<Long> days = days(wb);
		assertTrue(days.size() >= 1 && days.size() <= 2);
		// Each key must be larger than the next, so days run newest first.
		for (int i = 1; i < days.size(); i++)
			assertTrue(days.get(i - 1) > days.get(i));
		Screens.click(wb, R.id.weekRB);
		// The week view shows a date range joined by a dash.
		assertTrue(text(wb, R.id.timeIndicationTV).contains("-"));

		// opened without a mode, one can still be chosen
		WastebookActivity bare = Robolectric.buildActivity(WastebookActivity.class).setup().get();
		Screens.click(bare, R.id.weekRB);
		assertTrue(text(bare, R.id.timeIndicationTV).contains("-"));
	}

	@Test
	public void deleteInEditModeLeavesListDbAndTotals() throws Exception {
		Bills.store("out", "午餐", "现金", 10, 1f, new Date());
		Trans gone = Bills.store("out", "晚餐", "现金", 25, 1f, new Date());
		// A file name built from nanoTime, with a file written at that path, lets the test check
		// that deleting the bill removes its picture.
		gone.picFileName = "w" + System.nanoTime() + ".jpeg";
		gone.update();
		java.io.File pic = new java.io.File("/sdcard/" + gone.getFullPicFileName());
		java.nio.file.Files.write(pic.toPath(), new byte[] { 1 });
		WastebookActivity wb = Robolectric.buildActivity(WastebookActivity.class,
				new Intent().putExtra("type", "day")).setup().get();
		assertEquals("支出：￥35", text(wb, R.id.outTV));
		// switchBtn turns on edit mode; gotoDeleteBtn reveals deleteBtn, which deletes the row,
		// the picture and the total together.
		Screens.click(wb, R.id.switchBtn);
		View row = null;
		for (View r : billRows(wb))
			if (((Trans) r.getTag()).rid.equals(gone.rid))
				row = r;
		row.findViewById(R.id.gotoDeleteBtn).performClick();
		row.findViewById(R.id.deleteBtn).performClick();
		assertEquals(1, StoreManager.findAll(Trans.DUMY).size());
		assertFalse(pic.exists());
		assertEquals("支出：￥10", text(wb, R.id.outTV));
		assertEquals(1, billRows(wb).size());
	}

	private static ChartDataAdapter pie(ReportChartActivity a) {
		// Reads the chart screen's private chartDataAdapter field, which holds the pie's data.
		return ReflectionHelpers.getField(a, "chartDataAdapter");
	}

	/**
	 * The chart is drawn once into an offscreen bitmap before a single ACTION_DOWN is sent at the
	 * given point.
	 */
	private static void tap(View pie, float x, float y) {
		pie.draw(new Canvas(Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		pie.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void chartSumsChildrenIntoTheirItemAndTapShowsShare() throws Exception {
		// Lunch and dinner go under 餐饮 as 15.5 and the taxi under 交通 as 20; the income is left out
		// of the two slices. Shares of 35.5: 15.5/35.5 = 43.66% and 20/35.5 = 56.34%.
		Bills.store("out", "午餐", "现金", 10, 1f, new Date());
		Bills.store("out", "晚餐", "工资卡", 5.5, 1f, new Date());
		Bills.store("out", "打车", "现金", 20, 1f, new Date());
		Bills.store("in", "利息", "现金", 99, 1f, new Date());
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(home, R.id.navReportBtn);
		ReportChartActivity chart = Screens.follow(home, ReportChartActivity.class);
		assertEquals(View.VISIBLE, chart.findViewById(R.id.usedataDescTV).getVisibility());
		List<ChartDataInfo> slices = ReflectionHelpers.getField(pie(chart), "data");
		assertEquals(2, slices.size());
		ChartDataInfo first = slices.get(0);
		// Slice order is not fixed, so the expected text is worked out for the slice that is not
		// first, which a tap at the top centre is expected to hit.
		String other = "餐饮".equals(first.name) ? "56.34% ￥:20" : "43.66% ￥:15.50";
		assertEquals("餐饮".equals(first.name) ? 15.5 : 20, first.value, 0.001);

		View pieView = chart.findViewById(R.id.ydgPieChart);
		tap(pieView, pieView.getWidth() / 2f, 10);
		assertEquals(other, text(chart, R.id.reportDescTV));

		// By account, the expenses split into 现金 at 30 and 工资卡 at 5.5, giving two slices.
		Screens.click(chart, R.id.accountRB);
		slices = ReflectionHelpers.getField(pie(chart), "data");
		assertEquals(2, slices.size());

		// Yesterday has no bills, so the no-data label shows; going forward again and opening the
		// item wastebook must title it with the chart's selected item.
		Screens.click(chart, R.id.dayRB);
		Screens.click(chart, R.id.navPrevBtn);
		assertEquals(View.VISIBLE, chart.findViewById(R.id.nodataDescTV).getVisibility());
		Screens.click(chart, R.id.navNextBtn);
		Screens.click(chart, R.id.itemRB);
		Screens.click(chart, R.id.toWastebookBtn);
		ItemWastebookActivity items = Screens.follow(chart, ItemWastebookActivity.class);
		assertEquals(text(chart, R.id.reportItemNameTV), text(items, R.id.title));
	}

	@Test
	public void listShowsTheSameFiguresAndBackReturnsPeriodAndMode() throws Exception {
		Bills.store("out", "午餐", "现金", 10, 1f, new Date());
		Bills.store("out", "打车", "信用卡", 20, 1f, new Date());
		ReportChartActivity chart = Robolectric.buildActivity(ReportChartActivity.class).setup().get();
		// switchBtn starts the list for a result, and its intent is used to build the list screen
		// by hand.
		Screens.click(chart, R.id.switchBtn);
		Intent asked = shadowOf(chart).getNextStartedActivityForResult().intent;
		ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class, asked).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.dataListView);
		ShadowLooper.idleMainLooper();
		assertEquals(2, rows.getAdapter().getCount());
		List<String> shown = new LinkedList<String>();
		for (int i = 0; i < rows.getChildCount(); i++)
			shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.nameTV)).getText() + "="
					+ ((TextView) rows.getChildAt(i).findViewById(R.id.amountTV)).getText());
		// On failure, the message shows every name=amount pair that was laid out.
		assertTrue(shown.toString(), shown.contains("餐饮=￥:10") && shown.contains("交通=￥:20"));

		Screens.click(list, R.id.accountRB);
		Screens.click(list, R.id.weekRB);
		// Back finishes the list with a result; handing that result to the chart must restore the
		// week period and account mode.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
		shadowOf(chart).receiveResult(asked, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(((android.widget.RadioButton) chart.findViewById(R.id.weekRB)).isChecked());
		assertTrue(((android.widget.RadioButton) chart.findViewById(R.id.accountRB)).isChecked());
		List<ChartDataInfo> slices = ReflectionHelpers.getField(pie(chart), "data");
		assertEquals(2, slices.size());
		assertTrue("现金".equals(slices.get(0).name) || "信用卡".equals(slices.get(0).name));
	}

	@Test
	public void itemWastebookListsTheItemWithItsChildrenAndDeletes() throws Exception {
		// Three bills today and one 400 days back, so the month view of 餐饮 holds lunch and dinner
		// only.
		Bills.store("out", "午餐", "现金", 10, 1f, new Date());
		Trans dinner = Bills.store("out", "晚餐", "现金", 5, 1f, new Date());
		Bills.store("out", "打车", "现金", 20, 1f, new Date());
		Bills.store("out", "午餐", "现金", 7, 1f, daysAgo(400));
		ItemWastebookActivity items = Robolectric.buildActivity(ItemWastebookActivity.class,
				new Intent().putExtra("name", "餐饮").putExtra("itemMode", true).putExtra("type", "month")
						.putExtra("curDate", new Date())).setup().get();
		assertEquals(2, billRows(items).size());

		Screens.click(items, R.id.switchBtn);
		View row = null;
		for (View r : billRows(items))
			if (((Trans) r.getTag()).rid.equals(dinner.rid))
				row = r;
		// In edit mode a row click still opens the bill for editing.
		row.performClick();
		assertEquals(RecordOrEditBillActivity.class.getName(),
				shadowOf(items).getNextStartedActivity().getComponent().getClassName());
		row.findViewById(R.id.gotoDeleteBtn).performClick();
		row.findViewById(R.id.deleteBtn).performClick();
		assertEquals(1, billRows(items).size());
		assertNull(StoreManager.findUnique(Trans.DUMY, dinner.rid));

		ItemWastebookActivity byAccount = Robolectric.buildActivity(ItemWastebookActivity.class,
				new Intent().putExtra("name", "现金").putExtra("itemMode", false).putExtra("type", "month")
						.putExtra("curDate", new Date())).setup().get();
		// By account, 现金 this month still has lunch and the taxi, since the dinner is gone.
		assertEquals(2, billRows(byAccount).size());
	}
}
