/*
 * Builds the upload-transaction request, which sends a title, a data string of transaction rows
 * and the date range they cover. setDataList encodes each transaction with encodeData, which looks
 * up its account and item in CacheManager's caches. It also records the earliest and latest times
 * as datearea. Call setDataList before getRequestXML; until then data and datearea are null and go
 * out as empty values.
 */
package com.synenor.message.request;

import com.synenor.cache.CacheManager;
import com.synenor.message.base.Request;
import com.synenor.store.Account;
import com.synenor.store.BaseItem;
import com.synenor.store.Trans;
import com.synenor.utils.YDGUtils;
import com.dravevex.utils.TimeUtils;

import java.util.Date;
import java.util.List;

public class UTransRequest extends Request {

	private String title;
	private String data;
	private String type = TYPE_UPLOAD_TRANS;
	/**
	 * Earliest and latest transaction times, formatted and joined by a comma; set by setDataList.
	 */
	private String datearea;

	
	
	public String getDatearea() {
		return this.datearea;
	}

	public void setDatearea(String datearea) {
		this.datearea = datearea;
	}

	public String[][] getNameValuePairs() {
		return new String[][] { { "title", getTitle() }, { "data", getData() },{"datearea",getDatearea()}, };
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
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
	 * Builds one row: time, account id, type and name, item id, item name, currency, amount,
	 * description, type, picture id, and a last field. A missing account writes null in its three
	 * fields, and in the currency unless a transfer takes it from its outgoing account.
	 */
	private String encodeData(Trans tran) {
		Account acco = CacheManager.accCache.getAccount(tran.accountName);
		BaseItem item;
		// Income items and other items are looked up by itemName in separate caches.
		if (tran.isIn())
			item = CacheManager.inItemCache.getItem(tran.itemName);
		else
			item = CacheManager.outItemCache.getItem(tran.itemName);

		// Only type "in" stays unsigned; for example, money 12.5 of any other type is written as
		// -12.5.
		String money = (tran.type.equals("in") ? "" : "-") + tran.getMoney();

		StringBuffer sb = new StringBuffer("[");

		// 交易时间
		long date = tran.getDate();
		sb.append(TimeUtils.format(new Date(date)));
		sb.append(",");
		// 账户编号
		sb.append(acco == null ? null : acco.id);
		sb.append(",");
		sb.append(acco == null ? null : acco.type);
		sb.append(",");
		sb.append(acco == null ? null : acco.getName());
		sb.append(",");
		// 科目编号
		sb.append(tran.isTransfer() ? tran.itemName : item.getId());
		sb.append(",");
		// 科目名称
		sb.append(tran.itemName);
		sb.append(",");
		// 币种编号
		sb.append(acco != null ? acco.currency : tran.isTransfer() ? CacheManager.accCache.getAccount(tran.itemName).currency : null);
		sb.append(",");
		// 交易金额
		sb.append(money);
		sb.append(",");
		// 交易描述
		sb.append(YDGUtils.translateTransDescription(tran.getDescription()));
		sb.append(",");
		// 交易类型
		sb.append(tran.type);
		sb.append(",");
		// 图片编号
		sb.append(tran.getPicId());
		sb.append(",");

		// Last field: for a transfer, null when itemName is "无", otherwise the id of the account
		// named by itemName. Other rows get the item name alone for a parent item, or
		// parent::name, for example Food::Lunch.
		sb.append(tran.isTransfer()? ("无".equals(tran.itemName))?null:CacheManager.accCache.getAccount(tran.itemName).id:(item.isParentItem() ? item.name : new StringBuilder(String.valueOf(item.parentName))
				.append("::").append(item.name).toString()));

		sb.append("]");

		return sb.toString();
	}

	/**
	 * Rows are joined by commas with none after the last. For example, times 5, 3 and 9 give min 3
	 * and max 9. An empty list gives [] and formats both datearea ends from time 0.
	 */
	public void setDataList(List<Trans> tran) {
		long max = 0;
		long min = 0;
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0; i < tran.size(); i++) {
			Trans t = tran.get(i);
			sb.append(encodeData(t));
			if (i < tran.size() - 1)
				sb.append(",");
			// 设置时间范围
			long date = t.getDate();
			// The first row sets both bounds. A single else-if is enough, because a time above max
			// cannot also be below min.
			if (i == 0) {
				max = date;
				min = date;
			} else if (date > max) {
				max = date;
			} else if (date < min) {
				min = date;
			}

		}
		sb.append("]");
		this.data = sb.toString();

		StringBuffer datearea = new StringBuffer();
		datearea.append(TimeUtils.format(new Date(min)));
		datearea.append(",");
		datearea.append(TimeUtils.format(new Date(max)));
		this.datearea = datearea.toString();
	}
}
