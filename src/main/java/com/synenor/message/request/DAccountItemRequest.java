/*
 * Request of the download-account-item type; it sends no properties beyond description, name and
 * password.
 */
package com.synenor.message.request;

import com.synenor.message.base.Request;

public class DAccountItemRequest extends Request {

	private String type = TYPE_DOWNLOAD_ACCOUNT_ITEM;

	public String[][] getNameValuePairs() {
		return new String[][] {};
	}

	public String getType() {
		return this.type;
	}
}
