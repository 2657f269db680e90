/*
 * Concrete BaseItem. The one-argument constructor makes a top-level item by passing "::" as the
 * parent name.
 */
package com.synenor.store;

public class InItem extends BaseItem {
	public static final InItem DUMY = new InItem();
	
	public InItem(String parentName, String name) {
		super(parentName, name);
	}
    
    public InItem(String itemName) {
        this("::", itemName);
    }

	public InItem() {
		super();
	}
}
