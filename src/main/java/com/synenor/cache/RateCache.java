/*
 * Holds the stored currencies by name in seq order and maps currency codes to drawable icons.
 * merge replaces the stored rates with the incoming ones, keeps old ones whose sign transactions
 * still use, pushes changed rate values into transactions, and then reloads the map through
 * refresh.
 */
package com.synenor.cache;

import com.synenor.store.Rate;
import com.synenor.store.Trans;
import com.synenor.utils.Constants;
import com.synenor.ydg.R;
import com.dravevex.store.Store;
import com.dravevex.store.StoreManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 货币缓存管理
 */

public class RateCache implements Cache {
	/**
	 * Codes without an entry here, and a null rate, fall back to the generic money icon.
	 */
	static Map<String, Integer> RATE_IMAGES = new HashMap<String, Integer>();
	static {
		RATE_IMAGES.put("AUD", R.drawable.ydg_money_aud);
		RATE_IMAGES.put("CAD", R.drawable.ydg_money_cad);
		RATE_IMAGES.put("CHF", R.drawable.ydg_money_chf);
		RATE_IMAGES.put("EUR", R.drawable.ydg_money_eur);
		RATE_IMAGES.put("GBP", R.drawable.ydg_money_gbp);
		RATE_IMAGES.put("HKD", R.drawable.ydg_money_hkd);
		RATE_IMAGES.put("JPY", R.drawable.ydg_money_jpy);
		RATE_IMAGES.put("CNY", R.drawable.ydg_money_cny);
		RATE_IMAGES.put("USD", R.drawable.ydg_money_usd);
	}

	/**
	 * LinkedHashMap keeps the seq order from load, so getAllRateName lists names in that order.
	 */
	private Map<String, Rate> name2rate = new LinkedHashMap<String, Rate>();

	public int getRateSignImage(final Rate rate) {
		if (rate == null)
			return R.drawable.ydg_money_comm;
		Integer r = RATE_IMAGES.get(rate.code);
		return r == null ? R.drawable.ydg_money_comm : r;
	}

	@Override
	public void clear() throws Exception {
		this.name2rate.clear();
	}

	public String[] getAllRateName() {
		return name2rate.keySet().toArray(Constants.EMPTY_STRING_ARRAY);
	}

	public Rate getRate(String rateName) {
		return name2rate.get(rateName);
	}

	public void merge(List<? extends Store> datas) throws Exception {
		// For each old rate, a same-named new rate with a different value updates transactions
		// using the old sign, and break loop skips the keep check; an old rate absent from datas
		// is kept only if transactions still use its sign.
		LinkedList<Rate> oldRate = new LinkedList<Rate>(name2rate.values());
		LinkedList<Rate> toadd = new LinkedList<Rate>();
		for (Rate old : oldRate) {
			loop: {
				for (Store r : datas) {
					Rate newRate = (Rate) r;
					if (newRate.name.equals(old.name)) {
						if (newRate.rate != old.rate) {
							Trans.updateRate(old.sign, newRate.rate);
						}
						break loop;
					}
				}
				// 新数据中没有的旧货币，若有关联交易则保留
				if (Trans.isRateHasTrans(old.sign)) {
					toadd.add(old);
				}
			}
		}
		// Kept rates are numbered after the incoming ones: with 3 incoming rates, the first kept
		// rate gets seq 4 and the next 5.
		int newSize = datas.size();
		for (int i = 0; i < toadd.size(); i++) {
			Rate old = toadd.get(i);
			old.seq = newSize + i + 1;
		}
		// The table is replaced, then refresh rebuilds the map from storage in seq order.
		StoreManager.deleteAll(Rate.DUMY);
		StoreManager.insertAll(datas);
		StoreManager.insertAll(toadd);
		refresh();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void load() throws Exception {
		List<Rate> data = StoreManager.findByConditions(Rate.DUMY, null, null,
				"seq asc");
		for (Rate rate : data) {
			name2rate.put(rate.name, rate);
		}
	}

	@Override
	public void refresh() throws Exception {
		clear();
		load();
	}
}
