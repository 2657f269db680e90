/*
 * Draws a pie from the slices of a ChartDataAdapter and turns a tap inside it into a selection.
 * onDraw fixes the centre at the middle of the view's width and at half the diameter down from the
 * top. onTouchEvent hit-tests against that stored centre, so a touch before the first draw
 * measures from (0,0). A hit is turned into an angle and mapped to a slice index, and
 * adapter.moveTo90degree is called with that index. The view then redraws, and the listener
 * receives the item getContainedDegree90item returned before and after that call.
 */
package com.synenor.ydg.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.synenor.ydg.R;

public class YDGPieChart extends View{

	private YDGChartSelectChangeListener listener;
	
	public void setSelectChangeListener(YDGChartSelectChangeListener listener){
		this.listener = listener;
	}
	
	/**
	 * Called after each tap that maps to a slice, with the items read before and after
	 * moveTo90degree; either may be whatever the adapter returns.
	 */
	public interface YDGChartSelectChangeListener{
		public void onChange(ChartDataInfo oldInfo,ChartDataInfo newInfo);
	}
	
	public YDGPieChart(Context context) {
		super(context);
	}
	private float pieDiameter; // 饼图的直径

	public YDGPieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.YDGPieChart);
		// Defaults to 227 px when the attribute is absent; the one-argument constructor leaves the
		// diameter at 0.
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
	
	// 0度在右边90度在下边
	public double xy2degree(float x, float y) {
		// Screen y grows downward, so the angle follows Canvas arc angles: 0 to the right, 90
		// below.
		float nx = x - centerOfCircleX;
		float ny = y - centerOfCircleY;
		double degree = Math.toDegrees(Math.atan2(ny, nx));
		// atan2 returns values in (-180, 180], and non-positive results gain 360, so the result
		// lies in (0, 360]. A point straight above the centre gives -90 and becomes 270, and a
		// point straight to the right gives 0 and becomes 360.
		if (!(degree > 0)) {
			degree = 360 + degree;
		}
		return degree;
	}
	
	/**
	 * Hit test against the drawn pie, centred as onDraw places it, with 5 px of slack beyond the
	 * pie radius.
	 */
	private boolean isPointInCircle(float x,float y){
		float radius = pieDiameter/2+5;
		float xValue = Math.abs(x-centerOfCircleX);
		float yValue = Math.abs(centerOfCircleY-y);
		// With a 227 px diameter the limit is 118.5 px, so a tap 60 px across and 100 px down
		// (about 116.6 px away) counts as a hit.
		double rValue = Math.sqrt(Math.pow(xValue,2)+Math.pow(yValue,2));//根号(x差平方+y差平方) 
		return rValue<=radius;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		Log.i("test",new StringBuilder().append("x:").append(x).append(" y:").append(y).toString());
		if(!isPointInCircle(x,y)){
			return super.onTouchEvent(event);
		} else {
			double degree = xy2degree(event.getX(),event.getY());
			ChartDataInfo info = adapter.getItemByDegree(degree);
			if(info==null){
				// An angle with no slice consumes nothing and skips the selection update.
				return false;
			}
			
			int index = adapter.getItemIndexByDegree(degree);
			// Read before moveTo90degree, so that it holds the slice selected before the tap.
			ChartDataInfo oldInfo =adapter.getContainedDegree90item();
			
			adapter.moveTo90degree(index);
			ChartDataInfo newInfo = adapter.getContainedDegree90item();
			invalidate();
			
			if(listener!=null){
				listener.onChange(oldInfo,newInfo);
			}
			Log.i("test",new StringBuilder().append(degree).append("degree area:").append(info.value).toString());
		}
		// A handled tap still returns the base View result rather than true.
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		
		float width = pieDiameter;
		float height = pieDiameter;
    	
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	
    	centerOfCircleX = getWidth()/2;
    	// Pie sits at the top of the view, centred horizontally.
    	centerOfCircleY = height/2;
    	
    	float radius = pieDiameter/2;

		paint.setStyle(Paint.Style.FILL);
		
    	// Bounding square for the arcs, starting at the view's top edge.
    	RectF area= new RectF(centerOfCircleX-radius, 0, centerOfCircleX+radius,height);
    	
    	
		for (int i = 0; i < adapter.getLen(); i++) {
			
			ChartDataInfo info = adapter.getChartDataInfo(i);
			paint.setColor(info.color);
			// useCenter is true, so each arc is filled as a wedge back to the centre.
			canvas.drawArc(area,(float) info.startAngle, (float) info.sweepAngle, true, paint);
			
		}
		canvas.restore();
	}
	
}
