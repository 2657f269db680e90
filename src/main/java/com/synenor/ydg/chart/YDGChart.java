/*
 * Draws a monthly bar chart inside this view. The plot is a bordered area inset by the margins,
 * with one vertical grid line per column boundary, dashed horizontal grid rows and gradient-filled
 * bars. A label strip runs under the plot, amount ticks run down its left side, and a unit caption
 * sits above it. Every value, colour, label and the row count come from the MonthDataRender in
 * render; setDataSet hands data to it and asks for a redraw. onDraw works out the geometry again
 * on each pass from the view size and margins, and wraps each translated section in save/restore
 * so the next section starts from the view origin.
 */
package com.synenor.ydg.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.synenor.ydg.R;
import com.dravevex.utils.AndroidUtils;

public class YDGChart extends View{

	/**
	 * Shared by the vertical column lines and the dashed grid rows.
	 */
	private static int GRID_COLOR = Color.parseColor("#888888");
	
	MonthDataRender render = new MonthDataRender();

	public YDGChart(Context context) {
		super(context);
	}
	
	/**
	 * Margins are in pixels. Only the attribute constructor sets them, so a view built with the
	 * one-argument constructor keeps all four at 0.
	 */
	private float chart_marginTop;
	private float chart_marginLeft;
	private float chart_marginRight;
	private float chart_marginBottom; 
	
	private float chart_yuan_size;
	private float chart_tick_size;
	
	public YDGChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YDGChart);
		
		// Defaults are in dp, converted to pixels.
		chart_marginTop 	= a.getDimension(R.styleable.YDGChart_chart_marginTop,AndroidUtils.dp2pix(30, context));
		chart_marginLeft 	= a.getDimension(R.styleable.YDGChart_chart_marginLeft,AndroidUtils.dp2pix(50, context));
		chart_marginRight 	= a.getDimension(R.styleable.YDGChart_chart_marginRight,AndroidUtils.dp2pix(20, context));
		chart_marginBottom 	= a.getDimension(R.styleable.YDGChart_chart_marginBottom,AndroidUtils.dp2pix(30, context));
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * Width is at least 160 px whatever the spec mode. Height is the spec size unchanged.
	 */
	private int measureWidth(int measureSpec) {
        return Math.max(160, MeasureSpec.getSize(measureSpec));
    }
	
    private int measureHeight(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }
    
    /**
     * Only replaces the data in render; the next onDraw reads everything back from render.
     */
    public void setDataSet(MonthData[] dataSet){
    	render.setDataSet(dataSet);
    	invalidate();
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint yuanSize = new Paint();
		yuanSize.setStyle(Paint.Style.FILL);
		yuanSize.setAntiAlias(true);
		yuanSize.setColor(Color.BLACK);
		yuanSize.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		yuanSize.setTextSize(AndroidUtils.dp2pix(12,getContext()));
		
		// Drawn before any translation, so its position is in view coordinates: 5dp left of the
		// plot's left edge and with its baseline 10dp above the plot's top.
		canvas.drawText(render.getMoneyUnitDesc(), chart_marginLeft - AndroidUtils.dp2pix(5, getContext()), chart_marginTop - AndroidUtils.dp2pix(10, getContext()), yuanSize);
		
		canvas.save(); 

		Paint p1 = new Paint();
		p1.setColor(Color.GRAY);
		p1.setStyle(Paint.Style.STROKE);

		float chartContentX = chart_marginLeft;
		float chartContentY = chart_marginTop;
		
		float chartContentWidth 	= getWidth()-chart_marginLeft-chart_marginRight; 
		float chartContentHeight 	= getHeight()-chart_marginTop-chart_marginBottom; 
		
		//移动画布到边框锚点
		canvas.translate(chartContentX, chartContentY);
		//绘制表格边框
		canvas.drawRect(new RectF(0, 0, chartContentWidth, chartContentHeight), p1);
		
		Paint ySerPaint = new Paint();
		ySerPaint.setColor(GRID_COLOR);
		
		//绘X坐标系的竖线
		int numOfCol = render.getLen()+1;
		float ySerWidth = chartContentWidth/(numOfCol-1); 
		
		for(int i=0;i<numOfCol;i++){
			canvas.drawLine(ySerWidth * i, 0, ySerWidth * i, chartContentHeight, ySerPaint);
		}
		
		//绘Y坐标系的虚线网格
		int numOfGridRow = render.getGirdRow();
		Paint xSerPaint = new Paint();
		xSerPaint.setColor(GRID_COLOR); 
		xSerPaint.setStyle(Paint.Style.STROKE);
		// Spacing between rows whose first and last lines lie on the top and bottom edges; for
		// example 6 rows over 200 px give gaps of 40 px.
		float xGridWidth = chartContentHeight/(numOfGridRow-1);
		for(int i=0;i<numOfGridRow;i++){
			Path path = new Path();
			path.moveTo(0, i * xGridWidth);
			path.lineTo(chartContentWidth, i * xGridWidth);
			// Dashes 3 px on and 3 px off, with a phase of 1.
			PathEffect effects = new DashPathEffect(new float[] {3, 3, 3, 3}, 1);    
			xSerPaint.setPathEffect(effects);
			canvas.drawPath(path, xSerPaint);
		}

		//绘制柱图表
		if(!render.isNoDataState()){
			// Each bar is half a column wide, with a quarter column of space on each side; a 50 px
			// column gives a 25 px bar starting 12.5 px into the column.
			float barWidth = ySerWidth/2;
			float barMargin = (ySerWidth - barWidth)/2; 
			Paint pBar = new Paint();
			for(int i=0;i<numOfCol-1;i++){
				pBar.setShader(null);
				// The percentage is a fraction of the plot height measured up from the bottom;
				// 0.25 on a 200 px plot puts the bar top at y = 150.
				float barY = (float) (chartContentHeight - (render.getAmountPecentage(i)*chartContentHeight));
				int beginColor = render.getColor(i);
				int midColor = render.getGradientColor(i);
				// The gradient runs across the bar's width. With no positions given, the three
				// colours are spaced evenly, so the mid colour peaks at the bar's centre and the
				// base colour returns at both edges.
				Shader shader = new LinearGradient(ySerWidth * i + barMargin,barY,ySerWidth*i+barMargin+barWidth,barY, 
						new int[] {beginColor,midColor,beginColor}, null, Shader.TileMode.CLAMP);
				pBar.setShader(shader);
				canvas.drawRect(new RectF(ySerWidth * i + barMargin, barY, ySerWidth*i+barMargin+barWidth ,chartContentHeight), pBar);
			}
		}
		
		canvas.restore();
	
		canvas.save();
		// The label strip starts 4dp below the bottom edge of the plot.
		int legenMarginTop		= AndroidUtils.dp2pix(4,getContext());
		//图表下方X坐标值
		canvas.translate(chart_marginLeft, chart_marginTop+chartContentHeight+legenMarginTop);
		
		float legendTextSize 		= AndroidUtils.dp2pix(10, getContext());
		float legendHeight 			= legendTextSize+2;
		
		float legendMargin  = 1;
		// Each label cell is one column wide less 1 px on each side.
		float legendWidth  	= ySerWidth - (2*legendMargin);
		
		Paint legendBackPainter = new Paint();
		legendBackPainter.setTextAlign(Paint.Align.CENTER);
		legendBackPainter.setAntiAlias(true);
		legendBackPainter.setTextSize(legendTextSize);
		legendBackPainter.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		for(int i=0;i<numOfCol-1;i++){

			// The last column gets an orange cell with white text, and every other column a light
			// grey cell with darker grey text.
			legendBackPainter.setColor(Color.parseColor(i==(numOfCol-2)?"#FF9900":"#EEEEEE"));
			float x1 = legendMargin + (i*ySerWidth); 
			float x2 = (i*ySerWidth) + legendMargin + legendWidth;
			canvas.drawRect(new RectF(x1,0,x2,legendHeight), legendBackPainter);
			
			legendBackPainter.setColor(Color.parseColor(i==(numOfCol-2)?"#FFFFFF":"#777777"));
			String legendDesc = render.getLegend(i);
			// Centre alignment puts the text in the middle of the cell, with its baseline 2 px
			// above the cell bottom.
			canvas.drawText(legendDesc, legendWidth/2+x1, legendHeight-2, legendBackPainter);
		}
		canvas.restore();
		
		//画左面的金额刻度
		int  ayMarginRight = AndroidUtils.dp2pix(2, getContext());
		canvas.save();
		// Ticks end 2dp left of the plot, right-aligned. The quarter-row and 2dp downward offsets
		// place each label's text beside its grid line, and tick i matches grid row i counted from
		// the top.
		canvas.translate(chartContentX-ayMarginRight , chartContentY+(xGridWidth/4));
					
		Paint amountLabelPaint = new Paint();
		amountLabelPaint.setTextSize(AndroidUtils.dp2pix(10, getContext()));
		amountLabelPaint.setAntiAlias(true);
		amountLabelPaint.setTextAlign(Paint.Align.RIGHT);
		amountLabelPaint.setColor(Color.parseColor("#666666"));

		for(int i=0;i<numOfGridRow;i++){
			float x = 0;
			float y = (i * xGridWidth)+ayMarginRight;
			String value = render.getTickDesc(i);
			canvas.drawText(value, x, y, amountLabelPaint);
		}
		canvas.restore();
		
	}
	
	
}
