/*
 * Keeps the title and data text of a rate download reply and turns data into Rate objects when
 * asked.
 */
package com.synenor.message.response;

import com.synenor.message.base.Response;
import com.synenor.store.Rate;
import com.synenor.utils.DataParser;

import java.util.LinkedList;
import java.util.List;

public class DRateResponse extends Response {
	
	private String	title;
	private String	data;

	protected String type = TYPE_DOWNLOAD_RATE;
	
	@Override
	protected void processNameValuePair(String name, String value) {
		if ("title".equals(name)) {
			setTitle(value);
		} else if ("data".equals(name)) {
			setData(value);
		}
	}

	
	@Override
	public String getType() {
		return type;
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

	/**
	 * Each row needs four columns: name, code, sign and rate. Unlike the account parsing, these
	 * values are not trimmed. The rate goes through Float.parseFloat, so "6.5" becomes 6.5, while
	 * non-numeric text throws NumberFormatException. Returns null when no data was received.
	 */
	public List<Rate> getRates() {
		if (data != null) {
			String[][] rates = DataParser.parse(data);
			List<Rate> rateList = new LinkedList<Rate>();
			for(int i = 0; i < rates.length; i++) {
				Rate temp = new Rate();
				temp.setName(rates[i][0]);
				temp.setCode(rates[i][1]);
				temp.setSign(rates[i][2]);
				temp.setRate(Float.parseFloat(rates[i][3]));
				// seq records the row index, so the first row gets 0 and each Rate carries its
				// position in the reply.
				temp.seq = i;
				rateList.add(temp);
			}
			return rateList;
		}
		return null;
	}
}
