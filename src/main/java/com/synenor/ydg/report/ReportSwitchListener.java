/*
 * Turns a check change in the report-period RadioGroup into a call to onDay, onWeek or onMonth,
 * which subclasses implement.
 */
package com.synenor.ydg.report;

import android.widget.RadioGroup;

import com.synenor.ydg.R;

/**
 * 报表时间类型切换事件监听器
 * 
 */
public abstract class ReportSwitchListener implements RadioGroup.OnCheckedChangeListener{
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		analyzeType(checkedId);
	}
	
	/**
	 * Public so callers can pick a period without a check change; any other id does nothing.
	 */
	public void analyzeType(int checkedId) {
		switch (checkedId) {
			case R.id.dayRB:
				onDay();
				break;
			case R.id.weekRB:
				onWeek();
				break;
			case R.id.monthRB:
				onMonth();
				break;
		}	
	}
	
	public abstract void onDay();
	public abstract void onMonth();
	public abstract void onWeek();
}
