/*
 * Builds the upload-account request. Its single sent property, data, lists accounts as bracketed
 * rows of name, cName, currency and typeName separated by commas. setAccounts fills data from a
 * list, or setData sets the text directly.
 */
package com.synenor.message.request;

import com.synenor.message.base.Request;
import com.synenor.store.Account;

import java.util.List;

public class UAccoutRequest extends Request {

	private String title;
	private String data;
	private String type = TYPE_UPLOAD_ACCOUNT;

	public UAccoutRequest() {
		title = "[账户名称,币种名称,币种ID,账户类型名称]";
	}

	/**
	 * For example, two accounts give [[a1,c1,1,t1],[a2,c2,2,t2]]. The trailing comma is cut only
	 * when there was a row, so an empty list gives [], and a null list leaves data unchanged.
	 */
	public void setAccounts(List<Account> accounts) {
		if (accounts != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			for (Account acc : accounts) {
				sb.append("[");
				sb.append(acc.name);
				sb.append(",");
				sb.append(acc.cName);
				sb.append(",");
				sb.append(acc.currency);
				sb.append(",");
				sb.append(acc.typeName);
				sb.append("]");
				sb.append(",");
			}
			if (!accounts.isEmpty()) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append("]");
			this.data = sb.toString();
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String[][] getNameValuePairs() {
		return new String[][] { { "data", getData() }, };
	}

	public String getType() {
		return this.type;
	}

}
