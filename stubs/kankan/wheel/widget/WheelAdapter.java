/*
 * Stand-in for the kankan wheel widget library, which no registry serves: the adapter a WheelView
 * reads its items from.
 */
package kankan.wheel.widget;

public interface WheelAdapter {

	int getItemsCount();

	String getItem(int index);
}
