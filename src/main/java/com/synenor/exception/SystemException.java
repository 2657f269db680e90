/*
 * Unchecked exception that carries only a message, passed to RuntimeException.
 */
package com.synenor.exception;

public class SystemException extends RuntimeException {

	public SystemException(String msg) {
		super(msg);
	}
}
