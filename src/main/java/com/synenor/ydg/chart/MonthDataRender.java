package com.synenor.ydg.chart;

import android.graphics.Color;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Scales monthly amounts for a bar chart with five intervals. analyze finds the extremes, rounds
 * the maximum up to a readable axis top and fills ticks from that top down to 0. The getters read
 * ticks for bar heights, axis labels and the unit. A maximum of 0 leaves ticks empty and switches
 * those getters to a no-data branch.
 */
public class MonthDataRender {
	private static final int TICK_NUM = 5;

	private static int[] colors = { Color.parseColor("#7D4545"), 
		Color.parseColor("#087D21"),
		Color.parseColor("#804DAD"), 
		Color.parseColor("#CC0606"), 
		Color.parseColor("#0296D3"), 
		Color.parseColor("#E09907") };

	private static int[] gradientColors = { 
			Color.parseColor("#C86C70"), 
			Color.parseColor("#3FB156"),														
			Color.parseColor("#B380E2"),
			Color.parseColor("#FF2D2D"), 
			Color.parseColor("#22D9FF"),
			Color.parseColor("#FFCA3C") };

	private MonthData[] data = new MonthData[0];
	double maxValue;
	double minValue;
	float tick;
	/**
	 * ticks[0] is the axis top and the last entry is 0.
	 */
	float[] ticks = new float[0];

	DecimalFormat format = new DecimalFormat("0");

	public String getMoneyUnitDesc() {
		return ticks.length == 0 ? "元" : ticks[0] < 100000 ? "元" : "万元";
	}

	public boolean isNoDataState() {
		return maxValue == 0;
	}

	public void setDataSet(MonthData[] data) {
		this.data = data;
		analyze();
	}

	/**
	 * Needs at least one element, since data[0] seeds min and max.
	 */
	public MonthDataRender analyze() {
		minValue = data[0].amount;
		maxValue = data[0].amount;
		for (int i = 1; i < data.length; i++) {
			if (data[i].amount > maxValue) {
				maxValue = data[i].amount;
			}
			if (data[i].amount < minValue) {
				minValue = data[i].amount;
			}
		}
		
		if(maxValue != 0){
			long maxTick = (long) maxValue;
			if (maxTick % 1 != 0) {
				maxTick += 1;
			}
			// Rounding the top: a max of 3720 gives first digit 3 and base 1000; 3000 and then
			// 3500 are below it, so the top is 4000, the tick 800 and the ticks 4000, 3200, 2400,
			// 1600, 800, 0.
			int firstNumber = Integer.parseInt(String.valueOf(maxTick).substring(0, 1));
			int iBaseData = (int) Math.pow(10, (maxTick + "").length()) / 10;

			int iNewMaxData = firstNumber * iBaseData;
			if (iNewMaxData < maxValue) {
				iNewMaxData = Integer.parseInt(firstNumber + "5") * iBaseData / 10;
			}
			if (iNewMaxData < maxValue) {
				iNewMaxData = (firstNumber + 1) * iBaseData;
			}
			this.tick = iNewMaxData / (float) TICK_NUM;
			ticks = new float[TICK_NUM + 1];
			BigDecimal tickBD = new BigDecimal("" + tick);

			for (int i = 0; i < ticks.length; i++) {
				ticks[ticks.length - i - 1] = tickBD.multiply(new BigDecimal(i)).floatValue();
			}
		}else{
			// No data: no axis, so the unit is 元 again.
			ticks = new float[0];
		}
		return this;
	}

	public int getLen() {
		return data.length;
	}

	public int getColor(int idx) {
		return colors[idx % colors.length];
	}
	
	public int getGradientColor(int idx) {
		return gradientColors[idx % gradientColors.length];
	}

	public double getAmountPecentage(int idx) {
		// Bar height as a fraction of the axis top; 1 when there is no data.
		return maxValue == 0 ? 1 : data[idx].amount / ticks[0];
	}

	public String getLegend(int idx) {
		return data[idx].month + "月";
	}

	public String getTickDesc(int idx) {
		String desc = "";
		if (maxValue == 0) {
			desc = idx == getGirdRow() - 1 ? "0" : "";
		} else {
			float money = ticks[idx];
			// From a top of 100000 upward, labels are in 万, rounded up, and a trailing .0 is
			// dropped, so 250000 shows as 25.
			if (ticks[0] >= 100000) {
				money = (int) Math.ceil(money / 10000);
			}
			desc = money + "";
			desc = desc.endsWith(".0") ? desc.substring(0, desc.length() - 2) : desc;
		}
		return desc;
	}

	/**
	 * Five grid rows when there is no data, otherwise six, one per tick.
	 */
	public int getGirdRow() {
		return maxValue == 0 ? TICK_NUM : ticks.length;
	}

	public MonthData[] getData() {
		return data;
	}

	public double getTick() {
		return tick;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}
}
