/*
 * Models one account transaction stored in the Trans table, with field values set directly and row
 * changes issued through StoreManager SQL. A row starts at STATE_NEW and moves to STATE_UPLOAD
 * once synced, and its picture upload state is tracked the same way in picState. Instance methods
 * update the row first and then the in-memory field. Static methods rewrite or count many rows at
 * once when an account, item or rate is renamed, repriced or about to be removed. Picture paths
 * are built by prefixing Constants.IMAGE_PATH to the stored short name.
 */
package com.synenor.store;

import com.synenor.utils.Constants;
import com.dravevex.store.Store;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * 账户交易记录（一笔交易一条记录）
 */
public class Trans extends Store {

	/**
	 * Shared instance with every field at its default, so state and picState are STATE_NEW and the
	 * rest are null.
	 */
	public static final Trans DUMY = new Trans();

	public static String TYPE_TRANS = "trans";
	public static String TYPE_IN = "in";
	public static String TYPE_OUT = "out";

	public static final Long STATE_NEW = 0L;// 新的交易流水，尚未同步到服务器。
	public static final Long STATE_UPLOAD = 1L;// 交易流水已经同步到服务器。

	public String itemName;// 条目名称
	public Double money;// 交易钱数
	public Long date;// 交易时间
	public String description;// 记录确切的描述
	public String type;// 类型,trans\in\out
	public Long createDate;// 记录创建时间
	public String picFileName;// 相关的图片资料ID,如果不为空，代表有关联的图片
	public Long picState = STATE_NEW;// 图片的上传状态
	public Long state = STATE_NEW;// 状态
	public String accountName;// 发起帐户,目的帐户
	public Float rate;// 交易时的汇率
	public String rateSign;
	public Integer month;// 统计交易月份

	public Trans() {
	}

	public Trans(String item, Double m) {
		itemName = item;
		money = m;
	}

	public boolean isTransfer() {
		return TYPE_TRANS.equals(type);
	}

	public boolean isIn() {
		return TYPE_IN.equals(type);
	}

	public boolean hasPic() {
		if (StringUtils.isBlank(picFileName)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Accepts one to eight digits, then an optional dot with up to two digits. For example
	 * "12345678.5" and "12." match, while "123456789" and "1.234" do not.
	 */
	public static boolean validateMoney(String mStr) {
		return Pattern.matches("\\d{1,8}+(\\.\\d{0,2})?", mStr);
	}

	public boolean isNewTran() {
		return STATE_NEW.equals(state);
	}

	/**
	 * The row is written first. If execSQL throws, the field keeps STATE_NEW, so memory never
	 * claims an upload the table lacks.
	 */
	public void update2uploadState() throws Exception {
		StoreManager.execSQL("update Trans set state=? where rid=?", new Object[] { STATE_UPLOAD, rid });
		state = STATE_UPLOAD;
	}

	public void updatePicUploadState() throws Exception {
		StoreManager.execSQL("update Trans set picState=? where rid=?", new Object[] { STATE_UPLOAD, rid });
		picState = STATE_UPLOAD;
	}

	/**
	 * Returns early on a null or empty list, so no empty "in ()" clause is ever built. The rids
	 * are joined through List.toString, so [3, 7] becomes "(3, 7)" and is spliced into the SQL
	 * text. Only the state value is bound as a parameter. The state fields of the passed objects
	 * are left unchanged.
	 */
	public static void updateAll2UploadState(List<Trans> trans) throws Exception {
		if (trans == null || trans.isEmpty())
			return;
		List<Long> rids = new LinkedList<Long>();
		for (Store s : trans)
			rids.add(s.rid);
		StoreManager.execSQL("update Trans set state=? where rid in " + rids.toString().replace("[", "(").replace("]", ")"),
				new Object[] { STATE_UPLOAD });
	}

	/**
	 * Renames the account in every row that names it and rewrites rate on those same rows. The
	 * rate is passed as a string.
	 */
	public static void updateAccountInfo(String oldName, String newName, String rate) throws Exception {
		StoreManager.execSQL("update Trans set accountName=?,rate=? where accountName =? ", new Object[] { newName, rate,
				oldName });
	}

	public static void updateItemName(String oldName, String newName) throws Exception {
		StoreManager.execSQL("update Trans set itemName=? where itemName=?", new Object[] { newName, oldName });
	}

	/**
	 * Reprices every row whose rateSign equals rateName. Rows keep their rateSign; only the stored
	 * rate changes.
	 */
	public static void updateRate(String rateName, float rate) {
		StoreManager.execSQL("update Trans set rate=? where rateSign=?", new Object[] { rate, rateName });
	}

	public static boolean isRateHasTrans(String rateName) {
		long count = StoreManager.count("select count(0) from Trans where rateSign=?", new String[] { rateName });
		return count != 0;
	}

	/**
	 * A transfer row is matched on itemName as well as accountName. An account that only appears
	 * as the item of a type "trans" row therefore still counts as used.
	 */
	public static boolean isAccountHasTrans(String accName) {
		long count = StoreManager.count("select count(0) from Trans where accountName=? or (itemName=? and type =?)",
				new String[] { accName, accName, Trans.TYPE_TRANS });
		return count != 0;
	}

	/**
	 * Copies rid, names, dates, money, state, description and type. The fields picFileName, rate,
	 * rateSign and month stay null, and picState falls back to STATE_NEW.
	 */
	public Trans copy() {
		Trans tran = new Trans();
		tran.rid = this.rid;
		tran.accountName = this.accountName;
		tran.itemName = this.itemName;
		tran.date = this.date;
		tran.createDate = this.createDate;
		tran.money = this.money;
		tran.state = this.state;
		tran.description = this.description;
		tran.type = this.type;
		return tran;
	}

	public Double getMoney() {
		return money;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public void setMoney(Double money) {
		this.money = money;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Long createDate) {
		this.createDate = createDate;
	}

	/**
	 * Strips the directory and extension, so "ydg/img/123.jpeg" gives "123". A null picFileName
	 * gives null.
	 */
	public String getPicId() {
		return picFileName == null ? null : FilenameUtils.getBaseName(picFileName);
	}

	/**
	 * 子目录格式的完整图片路径 -- ydg/img/***.jpeg
	 */
	public String getFullPicFileName() {
		return getFullPicFileName(this.picFileName);
	}

	/**
	 * Plain concatenation, so a null shortName yields "ydg/img/null".
	 */
	public static String getFullPicFileName(String shortName) {
		return Constants.IMAGE_PATH + shortName;
	}

}
