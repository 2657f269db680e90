/*
 * Captures the version, url and note fields of a new-version reply and ignores other names.
 * getType returns the constant directly rather than a field.
 */
package com.synenor.message.response;

import com.synenor.message.base.Response;

public class GetNewVersionResponse extends Response {
	private String version;
	private String url;
	private String note;

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	public String getNote() {
		return note;
	}

	@Override
	protected void processNameValuePair(String name, String value) {
		if ("version".equals(name)) {
			version = value;
		} else if ("url".equals(name)) {
			url = value;
		} else if ("note".equals(name)) {
			note = value;
		}
	}

	@Override
	public String getType() {
		return TYPE_GET_NEW_VERSION;
	}
}
