/*
 * Helpers that press through the real screens, idling Robolectric's main looper so posted work has
 * run before a test reads views or started intents.
 */
package com.synenor.ydg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import kankan.wheel.widget.WheelView;

/**
 * Drives the real screens: follows the intents a click starts, presses calculator keys, turns
 * wheels.
 */
public class Screens {

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// Idling lets a click's posted startActivity take place; getNextStartedActivity then takes
		// the intent off the queue, so each started screen can be followed once.
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(from).getNextStartedActivity();
		if (!expected.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("started " + next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	public static void click(Activity a, int id) {
		// Idling afterwards lets the click's posted updates finish before the next step.
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void keys(Activity a, String... keys) {
		ShadowLooper.idleMainLooper();
		// Each key is matched by its cell's tag string among the grid's laid-out children; a key
		// that is not found throws and reports how many cells were searched.
		GridView grid = (GridView) a.findViewById(R.id.moneyInput);
		for (String k : keys) {
			View key = null;
			for (int i = 0; i < grid.getChildCount(); i++) {
				View cell = grid.getChildAt(i).findViewById(R.id.cell);
				if (k.equals(cell.getTag()))
					key = cell;
			}
			if (key == null)
				throw new AssertionError("no key " + k + " among " + grid.getChildCount());
			key.performClick();
		}
	}

	/**
	 * Selects the wheel item equal to value, which updates the field that owns the wheel without
	 * any scrolling.
	 */
	public static void wheel(Activity a, int id, String value) {
		((WheelView) a.findViewById(id)).setCurrentItemObject(value);
	}

	/** The row of a list whose tag satisfies the test, after a layout pass. */
	public static View row(Activity a, int listId, java.util.function.Predicate<Object> tag) {
		// Idling lets the list lay out its children, since only laid-out rows can be matched.
		ShadowLooper.idleMainLooper();
		android.view.ViewGroup list = (android.view.ViewGroup) a.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++)
			if (tag.test(list.getChildAt(i).getTag()))
				return list.getChildAt(i);
		throw new AssertionError("no such row among " + list.getChildCount());
	}

	/**
	 * Sets the text directly, without key events or the calculator keypad.
	 */
	public static void type(Activity a, int id, String text) {
		((android.widget.TextView) a.findViewById(id)).setText(text);
	}
}
