package com.synenor.store;

import com.dravevex.store.Store;
import com.dravevex.store.StoreManager;

import java.util.Calendar;
import java.util.List;

public class ScheControl  extends Store {
	public static final ScheControl DUMY = new ScheControl();
	
	public Long scheDate;
	
	/**
	 * -1 means no reminders were posted yet, and then the answer is false. Otherwise it is true
	 * when the stored date is not before today's midnight: today's reminders were already posted.
	 */
	public static boolean isSched() throws Exception {
		Long old = getScheDate();
		if (old.longValue() == -1) {
			return false;
		} else {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE,0);
			c.set(Calendar.SECOND,0);
			c.set(Calendar.MILLISECOND,0);
			return c.getTimeInMillis() <= old;
		}
	}
	
	/**
	 * Writes every row; does nothing when no row exists.
	 */
	public static void updateScheDate(Long date) {
		StoreManager.execSQL("update ScheControl set scheDate=?", new Object[]{date});
	}
	
	public static Long getScheDate() throws Exception {
		List<ScheControl> control = StoreManager.findAll(DUMY);
		// Returns -1 when empty; otherwise the first row's date, as stored.
		return control.isEmpty() ? Long.valueOf(-1L) : control.get(0).scheDate;
	}
}
