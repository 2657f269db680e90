/*
 * Stores the app settings as a single row: transfer and default accounts, item names, user name
 * and password. load returns the first stored row, or null if none exists. The static update
 * methods rewrite references in that table when an item or account is renamed.
 */
package com.synenor.store;

import com.dravevex.store.Store;
import com.dravevex.store.StoreManager;

import java.util.List;

public class Config extends Store {

	public static final Config DUMY = new Config();

	public String tranInAccount, tranOutAccount, defAccount, userName,
			password, inItem, outItem;

	public static Config load() throws Exception {
		List<Config> stores = StoreManager.findAll(DUMY);
		return stores.isEmpty() ? null : stores.get(0);
	}

	public static void updateInItem(String oldItem, String newItem) {
		StoreManager.execSQL("update Config set inItem=? where inItem=?",
				new Object[] { newItem, oldItem });
	}
	
	public static void updateOutItem(String oldItem, String newItem) {
		StoreManager.execSQL("update Config set outItem=? where outItem=?",
				new Object[] { newItem, oldItem });
	}
	
	/**
	 * Runs three separate updates so an old account name is replaced in whichever of the three
	 * columns hold it. Columns holding other names stay unchanged.
	 */
	public static void updateAccount(String oldAcc, String newAcc) {
		StoreManager.execSQL("update Config set tranInAccount=? where tranInAccount=?",
				new Object[] { newAcc, oldAcc });
		StoreManager.execSQL("update Config set tranOutAccount=? where tranOutAccount=?",
				new Object[] { newAcc, oldAcc });
		StoreManager.execSQL("update Config set defAccount=? where defAccount=?",
				new Object[] { newAcc, oldAcc });
	}
	
	public static void update(Config config) throws Exception {
		StoreManager.update(config);
	}
	
	/**
	 * Updates the row when Store reports it as persisted; otherwise inserts it with store().
	 */
	public static void storeOrUpdate(Config config) throws Exception{
		if (config.isPersisted()) {
			update(config);
		} else {
			config.store();
		}
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
