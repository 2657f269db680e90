/*
 * Stored schedule entry with description, amount, data text, a schedule time and a count. Lookups
 * pass DUMY to StoreManager to name the table.
 */
package com.synenor.store;

import com.dravevex.store.Store;
import com.dravevex.store.StoreManager;

import java.util.List;

public class Schedule extends Store {

	public static final Schedule DUMY = new Schedule();
	
	public Long schedueTime;
	public Integer num = 0;
	public String data;
	public String desc;
	public String amount;
	
	/**
	 * Writes only num and schedueTime to the row with this rid, so the object must already be
	 * stored.
	 */
	public void updateScheTimeAndNum() {
		StoreManager.execSQL("update Schedule set num=?, schedueTime=? where rid=?",
				new Object[]{num, schedueTime, rid});
	}
	
	public static List<Schedule> getALLISches() throws Exception{
		return StoreManager.findAll(DUMY);
	}
	
	/**
	 * rids is a comma-separated list such as "3,7", which gives the condition rid in(3,7).
	 */
	public static List<Schedule> getALLISches(String rids) throws Exception{
		// keep only digits and commas so the id list cannot alter the query
		String safeRids = rids == null ? null : rids.replaceAll("[^0-9,]", "");
		return StoreManager.findByConditions(DUMY, "rid in("+safeRids+")", null);
	}
}
