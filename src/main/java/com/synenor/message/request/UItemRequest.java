/*
 * Builds the upload-item request. It sends income and expense items as four properties: a title
 * and a data string for each side. setInItems and setOutItems turn item lists into the data
 * strings through one shared encoder. The titles start with a fixed bracketed header that matches
 * the two fields written per item.
 */
package com.synenor.message.request;

import com.synenor.message.base.Request;
import com.synenor.store.BaseItem;
import com.synenor.store.InItem;
import com.synenor.store.OutItem;

import java.util.List;

public class UItemRequest extends Request {

	private String initemtitle;
	private String initemdata;
	private String outitemtitle;
	private String outitemdata;
	private String type = TYPE_UPLOAD_ITEM;

	public UItemRequest() {
		initemtitle = "[科目名称,父科目名称]";
		outitemtitle = "[科目名称,父科目名称]";
	}

	public String[][] getNameValuePairs() {
		return new String[][] { { "initemtitle", getInitemtitle() },
				{ "initemdata", getInitemdata() },
				{ "outitemtitle", getOutitemtitle() },
				{ "outitemdata", getOutitemdata() }, };
	}

	public void setInItems(List<InItem> items) {
		setInitemdata(encodeData(items));
	}

	public void setOutItems(List<OutItem> items) {
		setOutitemdata(encodeData(items));
	}

	/**
	 * Each item becomes [name,parentName], and the rows are joined by commas; for example,
	 * [[Food,null],[Lunch,Food]], where a null parentName is appended as the text null. The final
	 * comma is removed only if an item was written, so an empty list gives [].
	 */
	private String encodeData(List<? extends BaseItem> items) {
		if (items != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			for (BaseItem item : items) {
				sb.append("[");
				sb.append(item.name);
				sb.append(",");
				sb.append(item.parentName);
				sb.append("]");
				sb.append(",");
			}
			if (!items.isEmpty()) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append("]");
			return sb.toString();
		}
		// A null list yields null data, which getPropsXml sends as an empty value.
		return null;
	}

	public String getInitemdata() {
		return initemdata;
	}

	public void setInitemdata(String initemdata) {
		this.initemdata = initemdata;
	}

	public String getInitemtitle() {
		return initemtitle;
	}

	public void setInitemtitle(String initemtitle) {
		this.initemtitle = initemtitle;
	}

	public String getOutitemtitle() {
		return outitemtitle;
	}

	public void setOutitemtitle(String outitemtitle) {
		this.outitemtitle = outitemtitle;
	}

	public String getOutitemdata() {
		return outitemdata;
	}

	public void setOutitemdata(String outitemdata) {
		this.outitemdata = outitemdata;
	}

	public String getType() {
		return this.type;
	}
}
