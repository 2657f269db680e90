/*
 * Request of the download-schedule type; its pair list is empty, so only the common properties are
 * sent.
 */
package com.synenor.message.request;

import com.synenor.message.base.Request;

public class DScheduleRequest extends Request {
	
	private String type = TYPE_DOWNLOAD_SCHEDULE;

	@Override
	public String[][] getNameValuePairs() {
		return new String[][] {};
	}

	@Override
	public String getType() {
		return this.type;
	}
}
