/*
 * Shared fields and queries for InItem and OutItem records. A parent name of "::" marks a
 * top-level item. The name is what links an item to Trans rows and what isItemExist checks across
 * both item tables.
 */
package com.synenor.store;

import com.dravevex.store.Store;
import com.dravevex.store.StoreManager;

public abstract class BaseItem extends Store {

	public static final Integer TYPE_MOBILE = 1;
	public static final Integer TYPE_PC = 0;

	public String id, name, parentName, isNew;
	public Integer seq;
	public Integer createType = TYPE_PC;
	/**
	 * Set when the object is built, so each instance records its creation time unless that is
	 * overwritten later.
	 */
	public Long createDate = System.currentTimeMillis();

	public BaseItem() {
	}
	
	public BaseItem(String parentName, String name) {
		this.name = name;
		this.parentName = parentName;
		// The id is the current time in milliseconds, stored as decimal text.
		this.id = String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * True if any InItem or any OutItem uses the name, so one check covers both kinds. The OutItem
	 * query runs only when the InItem query finds none.
	 */
	public static boolean isItemExist(String itemName) {
		if (StoreManager.count("select count(0) from InItem where name=?",
				new String[] { itemName }) != 0) {
			return true;
		}
		if (StoreManager.count("select count(0) from OutItem where name=?",
				new String[] { itemName }) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Matches Trans rows by item name, so this depends on name rather than id.
	 */
	public boolean hasRelatedTrans() {
		int count = StoreManager.count("select count(0) from Trans where itemName=?",
				new String[] { this.name });
		if (count != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isMobileCreated() {
		return createType.intValue() == TYPE_MOBILE;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public boolean isParentItem() {
		return parentName != null && "::".equals(parentName.trim());
	}

	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	public String getId() {
		return this.name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/**
	 * seq must be set first, because unboxing a null Integer throws NullPointerException.
	 */
	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "\n{pName->" + this.parentName + " name->" + this.name + " seq->" + this.seq + " rid->" + this.rid + "}";
	}
}
