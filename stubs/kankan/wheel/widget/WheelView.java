/*
 * Stand-in for the kankan wheel widget library, which no registry serves: a small working wheel.
 * It draws the current item between its neighbours, a vertical drag moves the current item one
 * step per row height, and every change of the current index, from code or touch, is told to the
 * listeners at once.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

	private WheelAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float rowHeight;
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		paint.setTextSize(rowHeight / 2);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		currentItem = Math.max(0, Math.min(currentItem, count - 1));
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public String getItem(int index) {
		return adapter == null ? null : adapter.getItem(index);
	}

	public String getCurrentItemObject() {
		return getItem(currentItem);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		listeners.remove(listener);
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	public void setCurrentItem(int index, boolean animated) {
		setCurrentItem(index, animated, false);
	}

	/**
	 * An index outside the items leaves the selection as it is. There is no animation here, so
	 * the two flags change nothing.
	 */
	public void setCurrentItem(int index, boolean animated, boolean flag) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(listeners))
			l.onChanged(this, old, index);
	}

	public void setCurrentItemObject(String value) {
		setCurrentItemObject(value, false);
	}

	public void setCurrentItemObject(String value, boolean animated) {
		setCurrentItemObject(value, animated, false);
	}

	public void setCurrentItemObject(String value, boolean animated, boolean flag) {
		if (adapter == null || value == null)
			return;
		for (int i = 0; i < adapter.getItemsCount(); i++) {
			if (value.equals(adapter.getItem(i))) {
				setCurrentItem(i, animated, flag);
				return;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = resolveSize((int) (rowHeight * visibleItems), heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null)
			return;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(0, cy - rowHeight / 2, getWidth(), cy + rowHeight / 2, paint);
		for (int i = -visibleItems / 2; i <= visibleItems / 2; i++) {
			String text = adapter.getItem(currentItem + i);
			if (text == null)
				continue;
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(text, cx, cy + i * rowHeight + paint.getTextSize() / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// A drag moves only whole rows, rounded toward zero, and the leftover distance carries
			// over through lastY. The kankan library instead scrolls smoothly with a Scroller and
			// can fling, which this class cannot.
			int steps = (int) ((lastY - event.getY()) / rowHeight);
			if (steps != 0 && adapter != null) {
				lastY -= steps * rowHeight;
				int max = adapter.getItemsCount() - 1;
				setCurrentItem(Math.max(0, Math.min(max, currentItem + steps)), true);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
