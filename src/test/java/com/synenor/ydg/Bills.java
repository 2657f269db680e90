package com.synenor.ydg;

import com.synenor.store.Trans;
import com.dravevex.utils.TimeUtils;

import java.util.Date;

/**
 * Stores bills through the app's own Trans store, as the record screen does.
 */
public class Bills {

	public static Trans store(String type, String item, String account, double money, float rate, Date date)
			throws Exception {
		Trans t = new Trans(item, money);
		t.type = type;
		t.accountName = account;
		t.rate = rate;
		t.rateSign = "￥";
		t.date = date.getTime();
		t.month = TimeUtils.getChineseMonth(date);
		t.createDate = System.currentTimeMillis();
		t.store();
		return t;
	}
}
