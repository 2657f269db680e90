/*
 * Turns category amounts into pie slices and builds text for the slice at 90 degrees. Each
 * setDataSet variant colours entries by position from a cycling palette. Each ends in the list
 * version, which runs analyze for totals, shares and sweep angles and then moveTo90degree to
 * assign start angles. Lookups by angle scan those angles, so they need a data set first, since
 * data starts null.
 */
package com.synenor.ydg.chart;

import android.graphics.Color;

import com.synenor.utils.Constants;
import com.synenor.utils.YDGUtils;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChartDataAdapter {
	static String[] SCOLORS = new String[] { "#FF1D25", 
		"#FFF0A5", "#FCEE21", "#29ABE2", "#8D9151", "#FF931E", "#39B54A", "#FB955F",
		"#A691AB", "#34C2BB", "#92A19A", "#BAC8C3", "#7DBC99",
		"#3AAEEE", "#EBE749", "#BEDF4A", "#B99AC4", "#E8A642" };
	
	/**
	 * Filled from SCOLORS on every constructor call; colours repeat every 18 entries.
	 */
	static int COLORS[] = new int[SCOLORS.length];
	
	static DecimalFormat dataFormat = new DecimalFormat("0.00");

	LinkedList<ChartDataInfo> data;

	int len;
	double total;
	double maxValue;
	double minValue;

	public ChartDataAdapter() {
		for(int i = 0; i<SCOLORS.length; i++){
			COLORS[i] = Color.parseColor(SCOLORS[i]);
		}
		data = null;
	}

	/**
	 * Trims and keeps at most 8 characters; null gives an empty string.
	 */
	public String getNameDesc(String name) {
		String nameDesc = name;
		if (name == null) {
			nameDesc = "";
		} else {
			nameDesc = name.trim();
			int desclen = 8;
			nameDesc = nameDesc.length() > desclen ? nameDesc.substring(0, desclen) : nameDesc;
		}
		return nameDesc;
	}
	
	public boolean shouldShrinkFont(String name) {
		return name.length() > 6;
	}

	public String getNameDesc(ChartDataInfo info) {
		return info == null ? "" : "<B><font color='" + info.sColor + "'>" + getNameDesc(info.name) + "</font></B>";
	}

	public String getDataInfoDesc(ChartDataInfo info) {
		// E.g. a share of 0.256 gives 25.60% followed by the formatted value.
		return info == null ? "" : "" + dataFormat.format(info.pecentage * 100) + "% ￥" + ":" + YDGUtils.formatMoney(info.value);
	}

	public void setDataSet(Map<String, Double> map) {
		LinkedList<ChartDataInfo> data = new LinkedList<ChartDataInfo>();
		// Slice order and colours follow the map's iteration order.
		String[] keyArr = map.keySet().toArray(Constants.EMPTY_STRING_ARRAY);
		
		for (int i = 0; i < keyArr.length; i++) {
			String name = keyArr[i];
			ChartDataInfo info = new ChartDataInfo();
			info.name = name;
			info.value = map.get(name);
			info.color = COLORS[i % COLORS.length];
			info.sColor = SCOLORS[i % COLORS.length];
			data.add(info);
		}
		setDataSet(data);
	}

	public void setDataSet(List<Map<String, Object>> dataMapList) {
		LinkedList<ChartDataInfo> data = new LinkedList<ChartDataInfo>();
		for (int i = 0; i < dataMapList.size(); i++) {
			Map<String, Object> m = dataMapList.get(i);

			ChartDataInfo info = new ChartDataInfo();
			info.name = m.get("name") + "";
			// The value must be a Double; a missing name becomes the text null.
			info.value = (Double) m.get("value");
			info.color = COLORS[i % COLORS.length];
			info.sColor = SCOLORS[i % COLORS.length];
			data.add(info);
		}
		setDataSet(data);
	}

	public void setDataSet(LinkedList<ChartDataInfo> data) {
		this.data = data;
		this.analyze();

		moveTo90degree(0);
	}

	public String getTotalDesc() {
		return "￥" + YDGUtils.formatMoney(total);
	}

	public String get90DegreeDataInfoDesc() {
		ChartDataInfo centerItem = getContainedDegree90item();
		return getDataInfoDesc(centerItem);
	}

	public String get90DegreeNameDesc() {
		ChartDataInfo centerItem = getContainedDegree90item();
		return centerItem == null ? "" : getNameDesc(centerItem);
	}

	/**
	 * Shares are value / total and sweeps are share * 360: values 30 and 10 give total 40, shares
	 * 0.75 and 0.25 and sweeps 270 and 90.
	 */
	public ChartDataAdapter analyze() {
		len = 0;
		total = 0;
		maxValue = 0;
		minValue = 0;
		
		len = data.size();
		if (data == null || data.isEmpty()) {
			return this;
		}

		maxValue = minValue = data.get(0).value;
		total += data.get(0).value;

		for (int i = 1; i < len; i++) {
			ChartDataInfo dataInfo = data.get(i);
			if (dataInfo.value > maxValue) {
				maxValue = dataInfo.value;
			}
			if (dataInfo.value < minValue) {
				minValue = dataInfo.value;
			}
			total += dataInfo.value;
		}
		for (int i = 0; i < len; i++) {
			ChartDataInfo dataInfo = data.get(i);
			dataInfo.pecentage = dataInfo.value / total;
			dataInfo.sweepAngle = dataInfo.pecentage * 360;
		}
		return this;
	}

	/**
	 * Centres the item at degreeFrom on 90 degrees and moves earlier items to the end, so it
	 * becomes index 0 and the rest follow from its end angle. With sweeps 270 and 90 and index 0,
	 * the starts are -45 and 225, so angles may fall below 0 or above 360.
	 */
	public void moveTo90degree(int degreeFrom) {
		if (data.isEmpty()) {
			return;
		}
		ChartDataInfo dataInfo = data.get(degreeFrom);
		dataInfo.startAngle = 90 - dataInfo.sweepAngle / 2;

		LinkedList<ChartDataInfo> movedList = new LinkedList<ChartDataInfo>();
		for (int i = 0; i < degreeFrom; i++) {
			ChartDataInfo moved = data.get(i);
			movedList.add(moved);
		}
		data.removeAll(movedList);
		data.addAll(movedList);

		double fromAngle = dataInfo.startAngle + dataInfo.sweepAngle;

		for (int i = 1; i < len; i++) {
			ChartDataInfo dataInfo0 = data.get(i);
			dataInfo0.startAngle = fromAngle;
			fromAngle += dataInfo0.sweepAngle;
		}
	}

	public ChartDataInfo getContainedDegree90item() {
		return getItemByDegree(90);
	}

	public ChartDataInfo getItemByDegree(double degree) {
		int idx = getItemIndexByDegree(degree);
		return idx == -1 ? null : data.get(idx);
	}

	/**
	 * Neighbouring slices share an edge angle, so the earlier index wins at an exact boundary;
	 * returns -1 when no slice covers the angle.
	 */
	public int getItemIndexByDegree(double degree) {
		if (data.isEmpty()) {
			return -1;
		} else {
			for (int i = 0; i < getLen(); i++) {
				ChartDataInfo item = getChartDataInfo(i);
				if (item.containDegree(degree)) {
					return i;
				}
			}
			return -1;
		}
	}

	public int getLen() {
		return len;
	}

	/**
	 * idx must be below getLen().
	 */
	public ChartDataInfo getChartDataInfo(int idx) {
		return data.isEmpty() ? null : data.get(idx);
	}
}
