/*
 * Response for the exception type; only description and result are kept, since
 * processNameValuePair discards every other property.
 */
package com.synenor.message.base;

public class ExcptionResponse extends Response {

	protected String type = TYPE_EXCPTION;


	public String getType() {
		return type;
	}

	@Override
	protected void processNameValuePair(String name, String value) {
		
	}

}
