/*
 * Checked exception that carries a validation failure message to the caller.
 */
package com.synenor.message.request.validate;

public class ValidateException extends Exception {

	public ValidateException(String msg) {
		super(msg);
	}
}
