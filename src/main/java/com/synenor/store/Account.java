/*
 * Stored account record, filled either from downloaded rows or locally. complement derives the
 * type code, currency code, rate and id from typeName and cName, using the rate cache. getCNameAbb
 * turns a currency name into a short symbol through a fixed table.
 */
package com.synenor.store;

import com.synenor.cache.CacheManager;
import com.dravevex.store.Store;
import com.dravevex.utils.StringUtils;

import java.util.HashMap;

public class Account extends Store {

	public static final Account DUMY = new Account();
	/**
	 * Maps four currency names to display symbols. Only getCNameAbb reads it.
	 */
	private static HashMap<String, String> CTABLE = new HashMap<String, String>();
	static {
		CTABLE.put("人民币", "￥");
		CTABLE.put("美元", "$");
		CTABLE.put("欧元", "?");
		CTABLE.put("英镑", "￡");
	}
	public String id, name, seq, type, currency, typeName, rate, cName,
			isNew;
	/**
	 * A value of 1 marks an account as mobile-created; the default 0 does not.
	 */
	public Integer createType = 0;

	public boolean isMobileCreated() {
		return createType.intValue() == 1;
	}

	/**
	 * True once an id exists, whether it was downloaded or built by complement.
	 */
	public boolean isCompement() {
		return !StringUtils.isBlank(this.id);
	}

	/**
	 * Only three type names set a type code, and any other name leaves type as it was. The
	 * currency code and rate come from the cache entry for cName. Example: name Wallet, type 12
	 * and rate code ABC give the id Wallet_12_ABC.
	 */
	public Account complement() {
		if ("现金".equals(this.typeName)) {
			this.type = "12";
		} else if ("活期".equals(this.typeName)) {
			this.type = "17";
		} else if ("信用卡".equals(this.typeName)) {
			this.type = "04";
		}
		Rate temp = CacheManager.rateCache.getRate(this.cName);
		this.currency = temp.code;
		this.rate = String.valueOf(temp.rate);
		this.id = this.name + "_" + this.type + "_" + this.currency;
		return this;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getCName() {
		return cName;
	}

	public void setCName(String cName) {
		this.cName = cName;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Falls back to the currency name itself when the table has no entry for it.
	 */
	public static String getCNameAbb(Account acc) {
		String n = CTABLE.get(acc.getCName());
		return n == null ? acc.getCName() : n;
	}

	@Override
	public String toString() {
		return "rid:" + this.rid + " type:" + this.type + " name:" + this.name
				+ " currency:" + this.currency;
	}
}
