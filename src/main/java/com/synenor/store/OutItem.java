/*
 * Concrete BaseItem. The one-argument constructor makes a top-level item by passing "::" as the
 * parent name.
 */
package com.synenor.store;

public class OutItem extends BaseItem {
	public static final OutItem DUMY = new OutItem();
	
	public OutItem(String parentName, String name) {
		super(parentName, name);
	}
    
    public OutItem(String itemName) {
        this("::", itemName);
    }

	public OutItem() {
		super();
	}
}
