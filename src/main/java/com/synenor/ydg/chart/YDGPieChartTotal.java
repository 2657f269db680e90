/*
 * Draws two centred lines of white bold text at the middle of the view and no pie: the fixed
 * caption "总计" above the centre and the adapter's total description below it. onDraw reads
 * adapter.getTotalDesc(), so setAdapter must be called before the view is first drawn. The
 * listener is stored by setSelectChangeListener, and onDraw does not use it.
 */
package com.synenor.ydg.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.synenor.ydg.R;
import com.dravevex.utils.AndroidUtils;

public class YDGPieChartTotal extends View{
	
	public interface YDGChartSelectChangeListener{
		public void onChange(ChartDataInfo oldInfo,ChartDataInfo newInfo);
	}
	
	public YDGPieChartTotal(Context context) {
		super(context);
	}
	
	private float pieDiameter;

	public YDGPieChartTotal(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.YDGPieChart);
		// Uses the YDGPieChart styleable, with a default diameter of 227 px.
		pieDiameter  = a.getDimension(R.styleable.YDGPieChart_pieDiameter, 227);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
        return Math.max(160, MeasureSpec.getSize(measureSpec));
    }
	
    private int measureHeight(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }
    
	ChartDataAdapter adapter;
	
	public void setAdapter(ChartDataAdapter adapter){
		this.adapter = adapter;
	}

	public ChartDataAdapter getAdapter(){
		return adapter;
	}
	
	private float centerOfCircleX;
	private float centerOfCircleY;
	
	private YDGChartSelectChangeListener listener;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		centerOfCircleX = getWidth()/2;
		// Centre is the middle of the full view in both directions, unlike the pie view, which
		// uses half its diameter for y.
		centerOfCircleY = getHeight()/2;
		
		Paint textPaint = new Paint();
		float textSize = AndroidUtils.dp2pix(15, getContext());
		
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textPaint.setTextSize(textSize);
		// The caption's baseline sits half a text size above the centre.
		canvas.drawText("总计", centerOfCircleX, centerOfCircleY-(textSize/2), textPaint);
		

		// Totals longer than 11 characters drop from 15dp to 12dp so that longer strings take up
		// less width.
		textSize = AndroidUtils.dp2pix(adapter.getTotalDesc().length()>11?12:15, getContext());
		textPaint.setTextSize(textSize);
		float moveX = AndroidUtils.dp2pix(4, getContext());
		// The total's baseline sits half its text size plus 5 px below the centre, shifted 4dp
		// left of centre.
		canvas.drawText(adapter.getTotalDesc(), centerOfCircleX-moveX, centerOfCircleY+(textSize/2)+5, textPaint);

		canvas.restore();
	}
	
	public void setSelectChangeListener(YDGChartSelectChangeListener listener){
		this.listener = listener;
	}
}
