/*
 * Shows a list of spending totals for a date range, either one row per item, with child items
 * folded into their parent item, or one row per account. The base class supplies the period and
 * calls doLoadDataToUI, which queries ReportUtils, turns the rows into DataInfo objects and hands
 * them to ReportListAdapter. Tapping a row or its arrow opens ItemWastebookActivity for that name.
 * Leaving, by back key or the switch button, first stores the report state in a result intent.
 */
package com.synenor.ydg.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Trans;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.adapter.CustomerListAdapter;
import com.dravevex.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 账本页面：收支项目流水账
 */
public class ReportListActivity extends BaseReportActivity{
	private ListView listView;
	private ReportListAdapter adapter;
	/**
	 * Shared by each row and its arrow button; render stores the row's DataInfo as the view tag,
	 * so the clicked view alone tells which name to open, while mode, type and date come from this
	 * activity's state.
	 */
	private OnClickListener gotoWastebookListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DataInfo info = (DataInfo) v.getTag();
			Intent intent = new Intent(ReportListActivity.this,ItemWastebookActivity.class);
			intent.putExtra("itemMode", itemMode);
			intent.putExtra("name", info.name);
			intent.putExtra("type", curType);
			intent.putExtra("curDate", getCurDate());
			ReportListActivity.this.startActivity(intent);
		}
	};
	
	/**
	 * Only "out" transactions are summed here, grouped by item or by account depending on
	 * itemMode.
	 */
	@Override
	protected void doLoadDataToUI(String dateDesc, Date bDate, Date eDate) {
		timeIndicationTV.setText(dateDesc);
		List<Map<String, Object>>  dataList = null;
		if(itemMode)
			dataList = ReportUtils.groupByItem("out", bDate, eDate);
		else
			dataList = ReportUtils.groupByAccount("out", bDate, eDate);
		List<DataInfo> dflist =new LinkedList<DataInfo>();
		// Example: rows Lunch=12.5 and Dinner=30.0 whose parent is Food give one row Food=42.5; a
		// parent's first amount is stored as is, later ones are added to it.
		if(itemMode) { //如果收支项目模式，要将子收支项目合并到父收支项目
			Map<String,Double> amountMap = new HashMap<String,Double>();
			for (Map<String, Object> m : dataList) {
				String pName = CacheManager.outItemCache.getParentName(m.get("name")+"");
				Double amount = amountMap.get(pName);
				// The query reads the value column as a Double.
				Double value = (Double)m.get("value");
				amountMap.put(pName, (amount==null ? value : value+amount));
			}
			// Keys come from a HashMap, so the rows appear in no particular order.
			Set<String> keys = amountMap.keySet();
		    for (String key : keys) {
		    	DataInfo df = new DataInfo();
		    	df.name = key;
		    	df.value = amountMap.get(key);
		    	dflist.add(df);
		    }
		    adapter.setmObjects(dflist);
		} else {
			// Account mode keeps the query rows one to one, in the order the query returned them.
			for (Map<String, Object> m : dataList) {
				DataInfo info = new DataInfo();
				info.name = m.get("name") + "";
				info.value = (Double) m.get("value");
				dflist.add(info);
			}
			adapter.setmObjects(dflist);
		}
		// The adapter holds the new list, but the ListView redraws only after these two calls.
		adapter.notifyDataSetChanged();
		listView.invalidateViews();
	}
	@Override
	protected void onSwitch() {
		beforeFinish();
		finish();
	}
	/**
	 * The result is RESULT_CANCELED, but the intent still carries whatever putIntentData writes.
	 */
	@Override
	public void beforeFinish() {
		Intent intent = new Intent();
		putIntentData(intent);
		// The intent carries the current report state back to the caller.
		setResult(RESULT_CANCELED, intent);
	}
	
	@Override
	protected int getContentLayoutId() {
		return R.layout.ydg_report_list_activity;
	}
	
	/**
	 * Returns false even after finishing on back, so the key event is not marked as handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			beforeFinish();
			finish();
		}
		return false;
	}
	/**
	 * doLoadDataToUI dereferences adapter and listView, so both are created before
	 * analyzeReportType runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analyzeIntentData(getIntent());
		YDGUtils.setBackground(this);
		switchBtn.setBackgroundResource(R.drawable.ydg_to_pine_selector);
		listView = (ListView) findViewById(R.id.dataListView);
		adapter = new ReportListAdapter(this,R.layout.ydg_report_simple_item,new ArrayList<DataInfo>());
		listView.setAdapter(adapter);
		analyzeReportType();
	}
	
	/**
	 * Binds one DataInfo per row and shows its amount with a currency sign.
	 */
	class ReportListAdapter extends CustomerListAdapter<DataInfo> {

		public ReportListAdapter(Context context, int itemLayoutId, List<DataInfo> mObjects) {
			super(context, itemLayoutId, mObjects);
		}

		@Override
		protected void render(DataInfo item, View view) {
			TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
			TextView amountTV = (TextView) view.findViewById(R.id.amountTV);
			ImageView indicator = (ImageView) view.findViewById(R.id.indicateIV);
			YDGUtils.setupItemIconIndicator(item.name,Trans.TYPE_OUT, indicator, ReportListActivity.this);
			Button gotoWastebookBtn = (Button) view.findViewById(R.id.arrowBtn);
			gotoWastebookBtn.setTag(item);
			gotoWastebookBtn.setOnClickListener(gotoWastebookListener);
			view.setTag(item);
			view.setOnClickListener(gotoWastebookListener);
			
			nameTV.setText(item.name);
			amountTV.setText("￥:"+YDGUtils.formatMoney(item.value));
			AndroidUtils.boldText(nameTV,amountTV);
		}
		
	}
	
	/**
	 * One list row: the grouped name and its summed amount.
	 */
	static class DataInfo {
		String name;
		Double value;
		String type;
	}
}
