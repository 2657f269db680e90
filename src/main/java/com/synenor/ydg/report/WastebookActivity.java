/*
 * Lists transactions for a day, week or month, with income and spending totals above the list.
 * Each mode keeps its own date cursor; the RadioGroup listener picks the mode, the prev/next
 * buttons move the checked mode's cursor by one step, and each path ends in loadDataToUI. curType
 * records the last mode shown, so deletion and onRestart can reload the same view. The initial
 * mode comes from the "type" extra.
 */
package com.synenor.ydg.report;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synenor.store.Trans;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.TimeUtils;

import java.util.Date;
import java.util.List;

/**
 * 流水账页面
 */
public class WastebookActivity extends BaseWastbookActivity {
	/**
	 * The checked button is read by the prev/next listener to decide which cursor to move.
	 */
	private RadioGroup reportTypeRG;
	private TextView inTV;
	private TextView outTV;
	private String inAmount;
	private String outAmount;
	/**
	 * Separate cursors, so moving by day does not change the week or month being shown.
	 */
	private Date curDate;
	private Date curWeekDate;
	private Date curMonthDate;
	/**
	 * Set only after a reload succeeds through the switch listener; null until a mode is chosen.
	 */
	private String curType;
	
	@Override
	public void deleteTrans(Trans tran) throws Exception {
		// The record and its picture go, then the view for curType is reloaded. Any value other
		// than "day" or "month" reloads the week view.
		super.deleteTrans(tran);
		if("day".equals(curType))
			onDayReport();
		else if("month".equals(curType))
			onMonthReport();
		else
			onWeekReport();
	}
	
	/**
	 * Lists every transaction in the range, income and spending alike. A query failure shows a
	 * toast, but the totals below are still written.
	 */
	protected void loadDataToUI(String dateDesc, String inAmount, String outAmount, Date bDate, Date eDate) {
		try {
			List<Trans> data = StoreManager.findByConditions(Trans.DUMY, "date>=? and date<=?", new String[]{bDate.getTime()+"",eDate.getTime()+""});
			super.loadDataToUI(data, dateDesc);
		} catch (Exception e) {
			e.printStackTrace();
			AndroidUtils.toast(this, "加载数据失败，原因："+e.getMessage());
		}
		setInAmount(YDGUtils.formatMoney(inAmount));
		setOutAmount(YDGUtils.formatMoney(outAmount));
	}
	
	/**
	 * Displays the formatted amount and keeps it in the inAmount field.
	 */
	private void setInAmount(String amount) {
		inTV.setText("收入："+"￥"+amount);
		this.inAmount = amount;
	}
	
	private void setOutAmount(String amount) {
		outTV.setText("支出："+"￥"+amount);
		this.outAmount = amount;
	}
	
	/**
	 * The day runs from the start to the end of curDate, and the totals use the same bounds.
	 */
	private void onDayReport() {
		Date date = curDate;
		String dateDesc = TimeUtils.toChineseDateString(date);
		String in = ReportUtils.getDayMoney("in", date);
		String out = ReportUtils.getDayMoney("out", date);
		loadDataToUI(dateDesc, in, out,TimeUtils.getDay0Hour(curDate),TimeUtils.getDay24Hour(curDate));
	}
	
	/**
	 * Totals stay "0" if either query throws, so the view still loads.
	 */
	private void onWeekReport() {
		String bWeek = TimeUtils.toChineseDateString(TimeUtils.getMonday(curWeekDate));
		String eWeek = TimeUtils.toChineseShortDateString(TimeUtils.getSunday(curWeekDate));
		String dateDesc = bWeek + "-" + eWeek;
		String in = "0";
		String out = "0";
		try {
			in = ReportUtils.getWeekMoney("in",curWeekDate);
			out = ReportUtils.getWeekMoney("out", curWeekDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadDataToUI(dateDesc, in, out,TimeUtils.getMonday(curWeekDate),TimeUtils.getDay24Hour(TimeUtils.getSunday(curWeekDate)));
	}
	
	/**
	 * Spans the first to the last day of curMonthDate's month, the end extended to the end of that
	 * day.
	 */
	private void onMonthReport() {
		String bMonth = TimeUtils.toChineseDateString(TimeUtils.getFirstDateOfMonth(curMonthDate));
		String eMonth = TimeUtils.toChineseShortDateString(TimeUtils.getLastDateOfMonth(curMonthDate));
		String dateDesc = bMonth + "-" + eMonth;
		String in = "0";
		String out = "0";
		try {
			in = ReportUtils.getMonthMoney("in",curMonthDate);
			out = ReportUtils.getMonthMoney("out", curMonthDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadDataToUI(dateDesc, in, out,TimeUtils.getFirstDateOfMonth(curMonthDate),TimeUtils.getDay24Hour(TimeUtils.getLastDateOfMonth(curMonthDate)));
	}
	
	@Override
	public int getContentViewLayoutId() {
		return R.layout.ydg_report_wastebook_activity;
	}
	
	/**
	 * Each press moves only the cursor of the checked mode and reloads that mode; the [0] element
	 * of the TimeUtils result becomes the new cursor.
	 */
	private OnClickListener navPreNextListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.navPrevBtn:
				switch (reportTypeRG.getCheckedRadioButtonId()) {
				case R.id.dayRB:
					curDate = TimeUtils.preDate(curDate)[0];
					onDayReport();
					break;
				case R.id.weekRB:
					curWeekDate = TimeUtils.preWeek(curWeekDate)[0];
					onWeekReport();
					break;
				case R.id.monthRB:
					curMonthDate = TimeUtils.preMonth(curMonthDate)[0];
					onMonthReport();
					break;
				}
				break;
			case R.id.navNextBtn:
				switch (reportTypeRG.getCheckedRadioButtonId()) {
				case R.id.dayRB:
					curDate = TimeUtils.nextDate(curDate)[0];
					onDayReport();
					break;
				case R.id.weekRB:
					curWeekDate = TimeUtils.nextWeek(curWeekDate)[0];
					onWeekReport();
					break;
				case R.id.monthRB:
					curMonthDate = TimeUtils.nextMonth(curMonthDate)[0];
					onMonthReport();
					break;
				}
				break;
			}
		}
	};
	
	/**
	 * curType is set after the reload, so it always names the view last loaded here.
	 */
	private ReportSwitchListener reportSwitchListener = new ReportSwitchListener() {

		@Override
		public void onDay() {
			onDayReport();
			curType = "day";
		}

		@Override
		public void onWeek() {
			onWeekReport();
			curType = "week";
		}

		@Override
		public void onMonth() {
			onMonthReport();
			curType = "month";
		}
	};
	/**
	 * Null or any unknown value falls back to week. setChecked notifies the group listener only
	 * when the check changes, so the direct analyzeType call makes sure the view loads even if the
	 * button was already checked.
	 */
	protected void analyzeType(String cType) {
		int checkid;
		if("month".equals(cType))
			checkid = R.id.monthRB;
		else if("day".equals(cType)) 
			checkid = R.id.dayRB;
		else checkid = R.id.weekRB;
		((RadioButton)findViewById(checkid)).setChecked(true);
		reportSwitchListener.analyzeType(checkid);
	}
	
	/**
	 * Reloads the last mode when the activity comes back, so changes made elsewhere show up.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		analyzeType(curType);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inTV = (TextView) findViewById(R.id.inTV);
		outTV = (TextView) findViewById(R.id.outTV);
		View navPre = findViewById(R.id.navPrevBtn);
		View navNext = findViewById(R.id.navNextBtn);
		navPre.setOnClickListener(navPreNextListener);
		navNext.setOnClickListener(navPreNextListener);
		reportTypeRG = (RadioGroup) findViewById(R.id.reportTypeSwitchRG);
		reportTypeRG.setOnCheckedChangeListener(reportSwitchListener);
		Bundle bundle = this.getIntent().getExtras();
		// All three cursors start at the current time.
		curDate = curMonthDate = curWeekDate = new Date();
		// Without extras nothing is loaded until a mode is chosen.
		if(bundle != null){
			curType = bundle.getString("type");
			analyzeType(curType);
		}
	}
}
