/*
 * Holds a validation outcome as a success flag plus a description. The two static factories fix
 * the flag, so callers only supply the text.
 */
package com.synenor.message.request.validate;

public class ValidateResult {

	private boolean ok;
	private String desc;

	public ValidateResult(boolean ok, String desc) {
		this.ok = ok;
		this.desc = desc;
	}

	public static ValidateResult failResult(String desc) {
		return new ValidateResult(false, desc);
	}

	public static ValidateResult successResult(String desc) {
		return new ValidateResult(true, desc);
	}
	
	public boolean isOk() {
		return ok;
	}

	public String getDesc() {
		return desc;
	}
}
