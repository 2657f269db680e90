/*
 * Currency row kept through Store: name, code, sign, rate and seq, with setters for all but seq.
 * DUMY is the instance ApplicationEx passes when it registers the store types.
 */
package com.synenor.store;

import com.dravevex.store.Store;

/**
 * 货币汇率：名称、代码、符号、对人民币的汇率
 */
public class Rate extends Store {

	public static final Rate DUMY = new Rate();

	public String name, code, sign;
	public Float rate;
	public Integer seq;

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}
}
