/*
 * Checked exception thrown by Response.createEmptyRespone when the msg type matches no known
 * response type.
 */
package com.synenor.message.exception;

public class UnknownTypeExcption extends Exception {

	public UnknownTypeExcption(String msg) {
		super(msg);
	}
	
	
}
