package com.synenor.message.response;

import com.synenor.message.base.Response;

/**
 * Reply identified only by TYPE_UPLOAD_TRANS, which is held in a field; all name-value pairs are
 * ignored.
 */
public class UTransResponse extends Response {

	protected String type = TYPE_UPLOAD_TRANS;

	@Override
	protected void processNameValuePair(String name, String value) {
	}
	
	@Override
	public String getType() {
		return type;
	}
}
