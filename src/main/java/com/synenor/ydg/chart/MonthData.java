package com.synenor.ydg.chart;

/**
 * One chart bar: an amount and the month number shown as its label.
 */
public class MonthData {
	public double amount;
	public int month;

	public MonthData(float amount, int month) {
		this.amount = amount;
		this.month = month;
	}

	public MonthData() {
	}
}
