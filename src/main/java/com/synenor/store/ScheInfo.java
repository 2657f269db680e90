/*
 * Stored record holding a scheRID value and an isDone integer flag.
 */
package com.synenor.store;

import com.dravevex.store.Store;

public class ScheInfo extends Store {
	
	public static final ScheInfo DUMY = new ScheInfo();
	
	public Long scheRID;
	public Integer isDone;
}
