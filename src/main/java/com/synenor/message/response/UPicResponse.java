package com.synenor.message.response;

import com.synenor.message.base.Response;

/**
 * Reply identified only by TYPE_UPLOAD_PIC; every name-value pair is ignored.
 */
public class UPicResponse extends Response {

	@Override
	protected void processNameValuePair(String name, String value) {
	}

	@Override
	public String getType() {
		return TYPE_UPLOAD_PIC;
	}

}
