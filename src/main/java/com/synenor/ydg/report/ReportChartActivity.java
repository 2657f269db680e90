/*
 * Draws a pie chart of outgoing amounts for the selected range, grouped by parent item or by
 * account. The chart and its total view share one ChartDataAdapter, so each load gives both the
 * same data set and redraws both. Changing the chart selection updates the description texts. The
 * wastebook button opens ItemWastebookActivity for the entry at the 90-degree position, and the
 * switch button opens ReportListActivity and reloads from the intent it sends back.
 */
package com.synenor.ydg.report;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.ydg.R;
import com.synenor.ydg.chart.ChartDataAdapter;
import com.synenor.ydg.chart.ChartDataInfo;
import com.synenor.ydg.chart.YDGPieChart;
import com.synenor.ydg.chart.YDGPieChartTotal;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表统计-图表展示
 * 
 */
public class ReportChartActivity extends BaseReportActivity {

	private ChartDataAdapter chartDataAdapter;
	private TextView reportDescTV, reportItemNameTV;
	private View usedataDescTV;
	private View nodataDescTV;

	private YDGPieChart chart;
	private YDGPieChartTotal chartTotal;

	@Override
	protected void doLoadDataToUI(String dateDesc, Date bDate, Date eDate) {
		timeIndicationTV.setText(dateDesc);

		List<Map<String, Object>> dataList;
		if (itemMode) {
			dataList = ReportUtils.groupByItem("out", bDate, eDate);
		} else {
			dataList = ReportUtils.groupByAccount("out", bDate, eDate);
		}

		/**
		 * 按项目归类
		 */
		if (itemMode) {
			// Adds together the amounts of child items that share a parent. For example, two
			// children worth 20.0 and 30.0 under the same parent become one slice of 50.0.
			Map<String, Double> amountMap = new HashMap<String, Double>();
			for (Map<String, Object> m : dataList) {
				String pName = CacheManager.outItemCache.getParentName(m.get("name") + "");
				Double amount = amountMap.get(pName);
				Double value = (Double) m.get("value");
				amountMap.put(pName, (amount == null) ? value : value + amount);
			}
			chartDataAdapter.setDataSet(amountMap);
		} else {
			// In account mode, the grouped rows go to the adapter as they are.
			chartDataAdapter.setDataSet(dataList);
		}
		// Both views read from the same adapter, so both are redrawn after the data set changes.
		chart.invalidate();
		chartTotal.invalidate();

		setDataDesckArea();
	}

	/**
	 * A blank description for the 90-degree entry counts as no data, so the no-data view is shown
	 * instead of the description texts.
	 */
	private void setDataDesckArea() {
		String infoDesc = chartDataAdapter.get90DegreeDataInfoDesc();
		if (!StringUtils.isBlank(infoDesc)) {
			usedataDescTV.setVisibility(View.VISIBLE);
			nodataDescTV.setVisibility(View.GONE);

			setReportChartDesc(infoDesc);
			setReportChartNameDesc(chartDataAdapter.get90DegreeNameDesc());
		} else {
			usedataDescTV.setVisibility(View.GONE);
			nodataDescTV.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSwitch() {
		Intent intent = new Intent(this, ReportListActivity.class);
		putIntentData(intent);
		// Started with request code 0; the result is handled in onActivityResult.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Rereads the report settings from the returned intent and then runs the report type
		// handling on them.
		analyzeIntentData(data);
		analyzeReportType();
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.ydg_report_chart_activity;
	}

	private void setReportChartDesc(String desc) {
		// The description texts are rendered as HTML.
		reportDescTV.setText(Html.fromHtml(desc));
	}

	private void setReportChartNameDesc(String name) {
		reportItemNameTV.setText(Html.fromHtml(name));
		AndroidUtils.boldText(reportItemNameTV);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		switchBtn.setBackgroundResource(R.drawable.ydg_to_list_selector);

		reportDescTV = (TextView) findViewById(R.id.reportDescTV);
		reportItemNameTV = (TextView) findViewById(R.id.reportItemNameTV);
		usedataDescTV = findViewById(R.id.usedataDescTV);
		nodataDescTV = findViewById(R.id.nodataDescTV);

		chart = (YDGPieChart) findViewById(R.id.ydgPieChart);
		chartDataAdapter = new ChartDataAdapter();
		chart.setAdapter(chartDataAdapter);
		// A change of selection shows the description and name for the newly selected entry.
		chart.setSelectChangeListener(new YDGPieChart.YDGChartSelectChangeListener() {

			@Override
			public void onChange(ChartDataInfo oldInfo, ChartDataInfo newInfo) {
				setReportChartDesc(chartDataAdapter.getDataInfoDesc(newInfo));
				setReportChartNameDesc(chartDataAdapter.getNameDesc(newInfo));
			}

		});

		chartTotal = (YDGPieChartTotal) findViewById(R.id.ydgPieChartTotal);
		// Shares the chart's adapter, so the total always reflects the same data set.
		chartTotal.setAdapter(chartDataAdapter);

		((RadioButton) findViewById(R.id.monthRB)).setChecked(true);

		// Sets the description area to match whatever the adapter holds right after creation.
		setDataDesckArea();

		View toWastebookBtn = findViewById(R.id.toWastebookBtn);
		toWastebookBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChartDataInfo info = chartDataAdapter.getContainedDegree90item();
				// With no entry at the 90-degree position, the tap does nothing.
				if (info != null) {
					Intent intent = new Intent(ReportChartActivity.this, ItemWastebookActivity.class);
					// These keys match the ones ItemWastebookActivity.analyzeData reads, so the
					// wastebook shows the same mode, name and period as the chart.
					intent.putExtra("itemMode", itemMode);
					intent.putExtra("name", info.name);
					intent.putExtra("type", curType);
					intent.putExtra("curDate", getCurDate());
					startActivity(intent);
				}
			}
		});
	}

}
