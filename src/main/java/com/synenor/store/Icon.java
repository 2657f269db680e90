/*
 * Stored record holding icon, name and type strings, plus a DUMY instance.
 */
package com.synenor.store;

import com.dravevex.store.Store;

public class Icon extends Store {

	public static final Icon DUMY = new Icon();

	public String icon;
	public String name;
	public String type;
}
