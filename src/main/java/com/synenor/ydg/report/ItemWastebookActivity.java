/*
 * Lists the outgoing transactions for one item or one account over a day, week or month, using the
 * name, mode, range type and date passed in the intent extras. onCreate reads the extras before
 * the first load, and the list is queried again on restart and after each deletion.
 */
package com.synenor.ydg.report;

import android.os.Bundle;
import android.widget.TextView;

import com.synenor.store.Trans;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.TimeUtils;

import java.util.Date;

/**
 * 消费/收项目流水账
 * 
 */
public class ItemWastebookActivity extends BaseWastbookActivity {

	protected String curType;
	protected Date curDate;
	protected String name;
	/**
	 * Read from the "itemMode" extra, which replaces this default in analyzeData.
	 */
	protected boolean itemMode = true;// true：按收支项目统计；false：按账户统计

	private TextView title;

	@Override
	public void deleteTrans(Trans tran) throws Exception {
		// Removes the record and its picture, then reloads the range so the deleted row disappears.
		super.deleteTrans(tran);
		loadData();
	}

	/**
	 * Works out the start and end of the range from curType and curDate, then queries only "out"
	 * transactions, either by parent item name or by account name.
	 */
	protected void loadData() {
		try {
			Date bDate, eDate;
			String dateDesc;
			if ("day".equals(curType)) {
				bDate = TimeUtils.getDay0Hour(curDate);
				eDate = TimeUtils.getDay24Hour(curDate);
				dateDesc = TimeUtils.toChineseDateString(curDate);
			} else if ("week".equals(curType)) {
				// A week runs from Monday at midnight to Sunday; any type other than "day" or
				// "week" is treated as a month.
				bDate = TimeUtils.getDay0Hour(TimeUtils.getMonday(curDate));
				eDate = TimeUtils.getSunday(curDate);
				dateDesc = YDGUtils.getChineseDateDesc(bDate, eDate);
			} else {
				bDate = TimeUtils.getDay0Hour(TimeUtils.getFirstDateOfMonth(curDate));
				eDate = TimeUtils.getLastDateOfMonth(curDate);
				dateDesc = YDGUtils.getChineseDateDesc(bDate, eDate);
			}

			// Moves the end date to the end of its day, so transactions on the last day of the
			// range are included.
			eDate = TimeUtils.getDay24Hour(eDate);
			loadDataToUI(itemMode ? ReportUtils.getTransByParentItemName("out", name, bDate, eDate) : ReportUtils.getTransByAccNameAndType("out", name, bDate, eDate), dateDesc);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed query leaves the list as it was and shows the error message in a toast.
			AndroidUtils.toast(this, "加载数据失败，原因：" + e.getMessage());
		}
	}

	/**
	 * Reads the keys that ReportChartActivity puts in its intent; "curDate" is read back as a
	 * Date.
	 */
	private void analyzeData() {
		Bundle b = getIntent().getExtras();
		name = b.getString("name");
		itemMode = b.getBoolean("itemMode");
		curType = b.getString("type");
		curDate = (Date) b.get("curDate");
	}

	@Override
	public int getContentViewLayoutId() {
		return R.layout.ydg_report_item_wastebook_activity;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		loadData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras must be read before loadData, which depends on curType, curDate, name and
		// itemMode.
		analyzeData();
		loadData();

		title = (TextView) findViewById(R.id.title);
		title.setText(YDGUtils.keepLenOfName(name));
		AndroidUtils.boldText(title);
	}

}
