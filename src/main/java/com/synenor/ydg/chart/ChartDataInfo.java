package com.synenor.ydg.chart;

/**
 * Holds one pie slice: its colour, label, value, share and an angle span from startAngle to its
 * end. containDegree accepts an angle inside the span. When the span passes 360 it also checks the
 * part wrapped to 0, so start 300 with sweep 100 covers 30, because 30 ≤ 400 - 360.
 */
public class ChartDataInfo {
	public int color; // 颜色
	public String name;
	public String sColor; // 颜色的String值
	public double value; // 值
	public double pecentage; // 占百分比值
	double startAngle; // 起始角度
	double sweepAngle; // 旋转角度

	public double getEndAngle() {
		return startAngle + sweepAngle;
	}

	/**
	 * 包含某角度
	 */
	public boolean containDegree(double degree) {
		double endDegree = getEndAngle();
		if(degree >= startAngle && degree <= endDegree){
			return true;
		}
		if(startAngle < 360 && endDegree > 360){
			// 跨过360度
			if(degree >= startAngle && degree <= 360 || degree >= 0 && degree <= endDegree - 360){
				return true;
			}
		} else if(startAngle >= 360 && endDegree >= 360){
			// 整段超过360度
			if(degree >= startAngle - 360 && degree <= endDegree - 360){
				return true;
			}
		}
		return false;
	}

	public ChartDataInfo(String name, float value, int color) {
		this.value = value;
		this.color = color;
		this.name = name;
	}

	public ChartDataInfo() {
	}

	public String toString() {
		return "color:" + color + " start:" + startAngle + " sweep:" + sweepAngle;
	}

}
