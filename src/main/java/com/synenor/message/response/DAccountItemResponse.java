/*
 * Receives a download reply as name-value pairs and keeps the raw text of each known field.
 * getAccouts, getInItems and getOutItems split that text into rows with DataParser, then build
 * Account, InItem and OutItem objects column by column. Each call parses the text again and
 * returns a new list. Each returns null while its data field has not been set.
 */
package com.synenor.message.response;

import com.synenor.message.base.Response;
import com.synenor.store.Account;
import com.synenor.store.InItem;
import com.synenor.store.OutItem;
import com.synenor.utils.DataParser;
import com.dravevex.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

public class DAccountItemResponse extends Response {

	private String	acctitle;
	private String	accdata;
	
	private String	initemtitle;
	private String	initemdata;
	private String	outitemtitle;
	private String	outitemdata;
	
	/**
	 * Returned by getType to identify this reply kind.
	 */
	protected String type = TYPE_DOWNLOAD_ACCOUNT_ITEM;
	
	/**
	 * Copies a pair into the field of the same name. Names not listed are ignored, and a repeated
	 * name overwrites the earlier value.
	 */
	@Override
	protected void processNameValuePair(String name, String value) {
		if ("acctitle".equals(name)) {
			setAcctitle(value);
		} else if ("accdata".equals(name)) {
			setAccdata(value);
		} else if ("initemtitle".equals(name)) {
			setInitemtitle(value);
		} else if ("initemdata".equals(name)) {
			setInitemdata(value);
		} else if ("outitemtitle".equals(name)) {
			setOutitemtitle(value);
		} else if ("outitemdata".equals(name)) {
			setOutitemdata(value);
		}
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

	public String getOutitemdata() {
		return outitemdata;
	}

	public void setOutitemdata(String outitemdata) {
		this.outitemdata = outitemdata;
	}

	public String getOutitemtitle() {
		return outitemtitle;
	}

	public void setOutitemtitle(String outitemtitle) {
		this.outitemtitle = outitemtitle;
	}


	@Override
	public String getType() {
		return type;
	}

	public String getAcctitle() {
		return acctitle;
	}

	public void setAcctitle(String acctitle) {
		this.acctitle = acctitle;
	}

	public String getAccdata() {
		return accdata;
	}

	public void setAccdata(String accdata) {
		this.accdata = accdata;
	}

	/**
	 * Each parsed row needs at least eight columns, in the order id, type, name, currency, seq,
	 * rate, cName, typeName. Every value goes through safeTrim and is stored as text, and rows
	 * keep the parser's order.
	 */
	public List<Account> getAccouts() {
		if (accdata != null) {
			String[][] accs = DataParser.parse(accdata);
			List<Account> accList = new LinkedList<Account>();
			for (int i = 0; i < accs.length; i++) {
				Account temp = new Account();
				temp.setId(StringUtils.safeTrim(accs[i][0]));
				temp.setType(StringUtils.safeTrim(accs[i][1]));
				temp.setName(StringUtils.safeTrim(accs[i][2]));
				temp.setCurrency(StringUtils.safeTrim(accs[i][3]));
				temp.setSeq(StringUtils.safeTrim(accs[i][4]));
				temp.setRate(StringUtils.safeTrim(accs[i][5]));
				temp.setCName(StringUtils.safeTrim(accs[i][6]));
				temp.setTypeName(StringUtils.safeTrim(accs[i][7]));
				accList.add(temp);
			}
			return accList;
		}
		return null;
	}
	
	/**
	 * Rows need four columns, in the order id, name, seq, parentName. The list keeps the parser's
	 * row order.
	 */
	public List<InItem> getInItems() {
		if (initemdata != null) {
			String[][] initems = DataParser.parse(initemdata);
			List<InItem> initemList = new LinkedList<InItem>();
			for(int i = 0; i < initems.length; i++) {
				InItem temp = new InItem();
				temp.setId(StringUtils.safeTrim(initems[i][0]));
				temp.setName(StringUtils.safeTrim(initems[i][1]));
				// seq must parse as an integer. Otherwise Integer.parseInt throws
				// NumberFormatException and the whole call fails without returning a list.
				temp.setSeq(Integer.parseInt(StringUtils.safeTrim(initems[i][2])));
				temp.setParentName(StringUtils.safeTrim(initems[i][3]));
				// Stamps the time of this conversion, replacing the value BaseItem set when the
				// object was created.
				temp.createDate = System.currentTimeMillis() ;
				initemList.add(temp);
			}
			return initemList;
		}
		return null;
	}
	
	/**
	 * Uses the same column layout and seq parsing rule as getInItems, but builds OutItem objects.
	 */
	public List<OutItem> getOutItems() {
		if (outitemdata != null) {
			String[][] outitems = DataParser.parse(outitemdata);
			List<OutItem> outitemList = new LinkedList<OutItem>();
			for(int i = 0; i < outitems.length; i++) {
				OutItem temp = new OutItem();
				temp.setId(StringUtils.safeTrim(outitems[i][0]));
				temp.setName(StringUtils.safeTrim(outitems[i][1]));
				temp.setSeq(Integer.parseInt(StringUtils.safeTrim(outitems[i][2])));
				temp.setParentName(StringUtils.safeTrim(outitems[i][3]));
				temp.createDate = System.currentTimeMillis() ;
				outitemList.add(temp);
			}
			return outitemList;
		}
		return null;
	}
}
