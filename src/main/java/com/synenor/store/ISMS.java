/*
 * Stored record with content, sFrom, money and two timestamps. getALLISMS loads every row, and
 * count returns the row count by SQL.
 */
package com.synenor.store;

import com.dravevex.store.Store;
import com.dravevex.store.StoreManager;

import java.util.List;

public class ISMS extends Store {

	public static ISMS DUMY = new ISMS();
	
	public String content;
	public Long date;
	public Long createDate;
	public String sFrom;
	public Double money;

	public static List<ISMS> getALLISMS() throws Exception {
		return StoreManager.findAll(DUMY);
	}
	
	public static int count() {
		return  StoreManager.count("select count(0) from ISMS", new String[]{});
	}
}
