/*
 * Keeps an in-memory two-level tree of items, mapping each parent name to its child names,
 * alongside a name-to-item map, and writes through to storage on add, rename and delete so the two
 * stay in step. load reads every stored row of the store chosen by dumy into the map and derives
 * the tree with create; clear empties both maps and refresh rebuilds them. Ordered views turn
 * names back into items and sort them by seq through the shared comparator. merge replaces both
 * maps and all stored rows with the incoming data plus the local items it decides to keep.
 */
package com.synenor.cache;

import com.synenor.store.BaseItem;
import com.synenor.store.Config;
import com.synenor.store.InItem;
import com.synenor.store.Trans;
import com.synenor.utils.Constants;
import com.dravevex.store.Store;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.OpResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 缓存相关操作，为了保证缓存和数据库统一，只要操作了数据库，就必须操作缓存， 保证两者同步。修改两者都要兼顾。
 */

public class ItemCache implements Cache {
	/**
	 * key存的是父科目名，value存的是父科目下的子科目名
	 */
	private HashMap<String, List<String>> caches = new HashMap<String, List<String>>();
	/**
	 * 保存科目名称和科目的映射
	 */
	private HashMap<String, BaseItem> name2ItemMapper = new HashMap<String, BaseItem>();

	/**
	 * Orders items by ascending seq; e.g. seq 3 against seq 7 gives -4, so the first item sorts
	 * ahead.
	 */
	Comparator<BaseItem> comparator = new Comparator<BaseItem>() {
		@Override
		public int compare(BaseItem item1, BaseItem item2) {
			return item1.seq - item2.seq;
		}
	};
	/**
	 * Template item handed to StoreManager to choose the store for findAll, deleteAll and the
	 * createType update, and tested with instanceof InItem in merge to pick which config default
	 * to clear.
	 */
	BaseItem dumy;

	public ItemCache(BaseItem dumy) {
		this.dumy = dumy;
	}

	/**
	 * True for any key of the tree, which includes a parent name that only a child has named (see
	 * create), even with no parent item cached.
	 */
	public boolean isLevel1Exist(String name) {
		return caches.keySet().contains(name);
	}

	/**
	 * True only for a name that maps to a cached item which is not a parent item; an unknown name
	 * gives false.
	 */
	public boolean isLevel2Exist(String name) {
		BaseItem item = name2ItemMapper.get(name);
		return item == null ? false : !item.isParentItem();
	}

	/**
	 * A parent item yields its own name, a child its parentName, and an unknown name yields null.
	 */
	public String getParentName(String cName) {
		BaseItem item = getItem(cName);
		return item == null ? null : item.isParentItem() ? item.name
				: item.parentName;
	}

	/**
	 * 判断两个科目是否属于同一科目组
	 */
	public boolean isInTheSameItemGroup(String itemName1, String itemName2) {
		// Precondition: both names must map to cached items.
		BaseItem item1 = getItem(itemName1);
		BaseItem item2 = getItem(itemName2);
		// True in three cases: two children with the same parentName, or a parent and its own
		// child in either order; two parents always give false.
		return !item1.isParentItem() && !item2.isParentItem()
				&& item1.parentName.equals(item2.parentName) ? true : item1
				.isParentItem() && !item2.isParentItem()
				&& item1.name.equals(item2.parentName) ? true : (!item1
				.isParentItem() && item2.isParentItem() && item2.name
				.equals(item1.parentName));
	}

	/**
	 * Largest seq among cached items; returns 0 for an empty cache or when no seq is above 0.
	 */
	public int getMaxSeq() {
		Collection<BaseItem> items = name2ItemMapper.values();
		int seq = 0;
		for (BaseItem item : items) {
			if (seq < item.seq)
				seq = item.seq;
		}
		return seq;
	}

	public void addItem(BaseItem item) throws Exception {
		// Storage is written first, so if store() throws neither map changes.
		item.store();
		if (item.isParentItem()) {
			caches.put(item.name, new LinkedList<String>());
		} else {
			List<String> level2List = caches.get(item.parentName);
			// A child may arrive before its parent, so the parent's key is created here with an
			// empty list.
			if (level2List == null) {
				level2List = new LinkedList<String>();
				caches.put(item.parentName, level2List);
			}
			level2List.add(item.name);
		}
		name2ItemMapper.put(item.name, item);
	}

	/**
	 * Precondition: oldName must be cached. The item is renamed in memory before update(), and
	 * transactions naming oldName are renamed through Trans.updateItemName.
	 */
	public OpResult updateItem(String oldName, String newName) {
		BaseItem item = getItem(oldName);
		item.setName(newName);
		try {
			item.update();

			Trans.updateItemName(oldName, newName);
			if (item.isParentItem()) {
				// A parent with no tree entry is treated as having no children; each child is
				// pointed at newName and saved, then the list moves to the new key.
				List<String> child = caches.get(oldName);
				if (child == null) {
					child = new LinkedList<String>();
				}
				for (String cItemName : child) {
					BaseItem cItem = getItem(cItemName);
					cItem.setParentName(newName);
					cItem.update();
				}
				caches.put(newName, child);
				caches.remove(oldName);

			} else {
				// For a child the name is swapped inside its parent's list, with newName appended
				// at the end.
				List<String> child = caches.get(item.parentName);
				child.add(newName);
				child.remove(oldName);
			}

			// The map is re-keyed only after every storage step above has succeeded.
			name2ItemMapper.remove(oldName);
			name2ItemMapper.put(newName, item);
		} catch (Exception e) {
			// The cached item keeps the name it is still keyed by.
			item.setName(oldName);
			return OpResult.fail("保存失败，原因：" + e.getMessage());
		}
		return OpResult.OK;
	}

	public BaseItem getItem(String name) {
		return name2ItemMapper.get(name);
	}

	/**
	 * Returns a fresh list, so callers may sort or change it without touching the map.
	 */
	public List<BaseItem> getAllItem() {
		return new LinkedList<BaseItem>(name2ItemMapper.values());
	}

	/**
	 * All cached items in ascending seq order.
	 */
	public List<BaseItem> getAllItemByImplicityOrder() {
		List<BaseItem> all = getAllItem();
		Collections.sort(all, comparator);
		return all;
	}

	/**
	 * Returns the live tree itself, so a caller's changes alter the cache.
	 */
	public HashMap<String, List<String>> getCacheTree() {
		return this.caches;
	}

	/**
	 * Parent names in HashMap order, not sorted.
	 */
	public String[] getLevel1() {
		Set<String> level1 = caches.keySet();
		return level1 == null ? new String[0] : level1
				.toArray(new String[0]);
	}

	/**
	 * Child names sorted by seq: names become items, are sorted and turned back into names; names
	 * with no cached item are dropped, and an unknown parent gives an empty array.
	 */
	public String[] getLevel2(String level1) {
		List<String> level2 = caches.get(level1);
		return level2 == null ? Constants.EMPTY_STRING_ARRAY : sliceItemName(
				order(level2.toArray(Constants.EMPTY_STRING_ARRAY)));
	}

	/**
	 * getLevel2 already returns names in seq order.
	 */
	public String[] getLevel2ByImplicityOrder_Name(String level1) {
		return getLevel2(level1);
	}

	public int level1Size() {
		return getLevel1().length;
	}

	public int level2Size(String level1) {
		return getLevel2(level1).length;
	}

	/**
	 * Level-1 keys with no item of their own, made only by children, are skipped by order.
	 */
	public List<BaseItem> getLevel1ByImplicityOrder() {
		return order(getLevel1());
	}

	public String[] getLevel1ByImplicityOrder_Name() {
		List<BaseItem> datas = this.getLevel1ByImplicityOrder();
		return sliceItemName(datas);
	}

	/**
	 * Names in list order; an empty list gives an empty array.
	 */
	public String[] sliceItemName(List<BaseItem> datas) {
		String[] ret = new String[datas.size()];
		for (int i = 0; i < datas.size(); i++) {
			ret[i] = datas.get(i).getName();
		}
		return ret;
	}

	/**
	 * Looks up each name, skips unknown ones and sorts by seq; e.g. names with seqs 5, 2 and 9
	 * come back in the order 2, 5, 9.
	 */
	private List<BaseItem> order(String[] itemNames) {
		List<BaseItem> items = new LinkedList<BaseItem>();
		for (String s : itemNames) {
			BaseItem item = getItem(s);
			if (item != null)
				items.add(item);
		}
		Collections.sort(items, comparator);
		return items;
	}

	/**
	 * 获取二级科目列表，已经排序好的
	 */
	public List<BaseItem> getLevel2ByImplicityOrder(String level1) {
		// getLevel2 yields ordered names; order maps them back to items.
		return order(getLevel2(level1));
	}

	/**
	 * 把所有条目的创建类型更新为0
	 */
	public void updateCreateType() {
		// Clears the flag in memory, then runs one SQL update over the whole store named by dumy,
		// so cache and table agree.
		Collection<BaseItem> items = name2ItemMapper.values();
		for (BaseItem item : items) {
			item.createType = 0;
		}
		StoreManager.execSQL(
				"update " + dumy.getStoreName() + " set createType=0",
				new Object[] {});
	}

	/**
	 * <pre>
	 * 针对上一层级进行数据合并，下一级依附于上一级的名字，并非是seq。
	 * 若上一级科目都不存在，则下一级与上一级科目都没关系，以下一级科目名存在与否进行合并，合并后上下级关系可能会变，或者出现新名字
	 * 若上下级科目都存在，则上下级的科目名存在与否进行对比，上下级的科目名最优先，即便科目名不匹配
	 * </pre>
	 * 
	 * @param datas
	 *            所有的数据
	 */
	@SuppressWarnings("unchecked")
	public void merge(List<? extends Store> datas) throws Exception {
		// curData starts as the tree of the incoming data and is extended with the local items
		// worth keeping; at the end it becomes the tree, and mergedList holds those kept items to
		// be stored alongside datas.
		HashMap<String, List<String>> curData = create(datas);
		List<BaseItem> mergedList = new LinkedList<BaseItem>();
		Set<String> curLevel1 = curData.keySet();
		Set<String> cacheLevel1 = caches.keySet();
		// Parents present both locally and in the incoming data.
		List<String> retainLevel1 = new LinkedList<String>(curLevel1);
		retainLevel1.retainAll(cacheLevel1);
		// 处理相同的父级科目下的子科目合并，取子科目名称的交集，手机里剩下的不动，电子版剩下的算共享,只要名字相同level2就合并
		for (int i = 0; i < retainLevel1.size(); i++) {
			String pname = retainLevel1.get(i);
			List<String> curLevel2 = curData.get(pname);
			List<String> cacheLevel2 = caches.get(pname);
			// A local child whose name the incoming data also has is left to the incoming copy;
			// any other local child is kept only if it has transactions or was created on the
			// mobile side, and is then added under the same parent in curData and to mergedList.
			if (cacheLevel2 != null) {
				if (curLevel2 == null) {
					curLevel2 = new LinkedList<String>();
					curData.put(pname, curLevel2);
				}
				for (int j = 0; j < cacheLevel2.size(); j++) {
					String name = cacheLevel2.get(j);
					if (curLevel2.contains(name)) {
						caches.remove(pname);
					} else {
						BaseItem item = getItem(name);
						if (item.hasRelatedTrans() || item.isMobileCreated()) {
							curLevel2.add(name);
							mergedList.add(item);
						}
						cacheLevel2.remove(name);
						// the next name has moved to index j
						j--;
					}
				}
				// This parent is done, so the loops below leave its merged children alone.
				caches.remove(pname);
			}
		}

		// CACHE里LEVEL1所有经过上面循环处理后剩余的，处理完后caches的第一阶也就没这些数据了
		// 这些数据包括移动设备子级科目的父级科目移动后变不在存了的，或者移动了，或者父级科目未变，但是子科目找到了新的父级科目
		List<String> leftLevel1 = new LinkedList<String>(cacheLevel1);
		// Local parents the incoming data lacks; cacheLevel1 is a live view of caches, so it is
		// copied before later loops remove keys.
		leftLevel1.removeAll(curLevel1);

		// When an incoming parent lists a former local parent's name as a child, that local parent
		// has turned into a child: its local children move under the incoming parent, get the new
		// parentName, join mergedList, and the old key leaves caches.
		for (int i = 0; i < leftLevel1.size(); i++) {
			String name = leftLevel1.get(i);
			for (String curLevel1Name : curLevel1) {
				List<String> curLevel2 = curData.get(curLevel1Name);
				if (curLevel2 == null)
					continue;
				if (curLevel2.contains(name)) {
					List<String> cacheLevel2 = caches.get(name);
					if (cacheLevel2 == null)
						continue;
					for (String cacheLevel2Name : cacheLevel2) {
						BaseItem item = name2ItemMapper.get(cacheLevel2Name);
						// A child bearing the new parent's own name is not moved under itself.
						if (curLevel1Name.equals(item.name))
							continue;
						item.setParentName(curLevel1Name);
						mergedList.add(item);
						curLevel2.add(cacheLevel2Name);
					}
					caches.remove(name);
				}
			}
		}
		/**
		 * 最后再处理一次,去剩下的也在移动设备剩下的列表中，从移动设备中删除
		 */
		for (int i = 0; i < leftLevel1.size(); i++) {
			// Drops local children whose names the incoming data already has, either as a parent
			// or as a child of any parent, so they are not kept twice.
			String cacheLevel1name = leftLevel1.get(i);
			List<String> cachesLevel2List = caches.get(cacheLevel1name);
			if (cachesLevel2List == null) {
				continue;
			}
			for (int j = 0; j < cachesLevel2List.size(); j++) {
				String cacheLevel2Name = cachesLevel2List.get(j);
				if (curLevel1.contains(cacheLevel2Name)) {
					// 移动设备增加了一个移动设备科目的级
					cachesLevel2List.remove(cacheLevel2Name);
				} else {
					for (String curLevel1Name : curLevel1) {
						List<String> curLevel2List = curData.get(curLevel1Name);
						if (curLevel2List != null
								&& curLevel2List.contains(cacheLevel2Name)) {
							cachesLevel2List.remove(cacheLevel2Name);
						}
					}
				}
				// a removed name leaves the next one at index j
				if (!cachesLevel2List.contains(cacheLevel2Name))
					j--;
			}
		}

		/**
		 * 把最后剩下的移动设备添加的科目归结到新的科目中去，新的科目中已经有的不处理
		 */
		for (String cLevel1Name : cacheLevel1) {
			// cacheLevel1 is still a live view here, so only keys left in caches are visited; a
			// parent with transactions or mobile creation is kept with an empty child list, and
			// such children are appended under their parent, creating the entry when needed.
			BaseItem item = name2ItemMapper.get(cLevel1Name);
			// A level-1 key made by a child alone has no item.
			if (item != null && (item.hasRelatedTrans() || item.isMobileCreated())) {
				mergedList.add(item);
				curData.put(cLevel1Name, new LinkedList<String>());
			}
			List<String> cacheLevel2 = caches.get(cLevel1Name);
			if (cacheLevel2 != null) {
				for (String cacheLevel2Name : cacheLevel2) {
					BaseItem level2item = name2ItemMapper.get(cacheLevel2Name);
					if (level2item.hasRelatedTrans()
							|| level2item.isMobileCreated()) {
						mergedList.add(level2item);
						List<String> newLevel2 = curData.get(cLevel1Name);
						if (newLevel2 == null) {
							newLevel2 = new LinkedList<String>();
							newLevel2.add(level2item.name);
							curData.put(level2item.parentName, newLevel2);
							// item is this parent, keyed by the child's parentName
							if (item != null)
								mergedList.add(item);
						} else {
							newLevel2.add(level2item.name);
						}
					}
				}
			}
		}
		// Adopts the merged tree, then rebuilds the name map from datas followed by mergedList, so
		// a kept local item replaces an incoming one of the same name.
		caches = curData;
		List<Store> toFlushList = new LinkedList<Store>();
		name2ItemMapper.clear();
		for (Store d : datas) {
			toFlushList.add(d);
			BaseItem item = (BaseItem) d;
			name2ItemMapper.put(item.name, item);
		}

		for (Store s : mergedList) {
			toFlushList.add(s);
			BaseItem item = (BaseItem) s;
			name2ItemMapper.put(item.name, item);
		}
		// Storage is replaced wholesale: every row of this store is deleted, then incoming and
		// kept items are inserted.
		StoreManager.deleteAll(this.dumy);
		StoreManager.insertAll(toFlushList);

		// 更新config.inItem和config.outItem，清除已不存在的科目
		try {
			// Config failures are only printed. Each cache clears only its own default: inItem
			// for the income items, outItem for the expense items.
			Config config = Config.load();
			// Config is rewritten only when its default names an item no longer in the map.
			if (config != null) {
				if (dumy instanceof InItem && config.inItem != null
						&& !name2ItemMapper.keySet().contains(config.inItem)) {
					config.inItem = null;
					Config.update(config);
				} else if (!(dumy instanceof InItem) && config.outItem != null
						&& !name2ItemMapper.keySet().contains(config.outItem)) {
					config.outItem = null;
					Config.update(config);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Precondition: itemName must be cached.
	 */
	public OpResult deleteItem(String itemName) {
		return deleteItem(getItem(itemName));
	}

	/**
	 * Refuses items with transactions and parents that still have children; the tree and map
	 * change only after remove() succeeds, so a storage failure leaves the cache as it was.
	 */
	public OpResult deleteItem(BaseItem item) {
		OpResult result;
		if (item.hasRelatedTrans())
			result = OpResult.fail("科目有关联数据不能删除");
		else {
			if (item.isParentItem()) {
				List<String> child = caches.get(item.name);
				if (child != null && !child.isEmpty())
					return OpResult.fail("科目下有子科目不能删除");
			}
			try {
				item.remove();
			} catch (Exception e) {
				return OpResult.fail("失败，原因：" + e.getMessage());
			}
			if (item.isParentItem())
				caches.remove(item.name);
			else
				caches.get(item.parentName).remove(item.name);
			name2ItemMapper.remove(item.name);
			// check config.inItem and config.outItem
			try {
				// If the deleted name is the configured income or expense default, that default is
				// cleared; with else-if, only inItem is cleared when both match, and config errors
				// are printed without failing the delete.
				Config config = Config.load();
				if (config != null) {
					if (config.inItem != null
							&& config.inItem.equals(item.name)) {
						config.inItem = null;
						Config.update(config);
					} else if (config.outItem != null
							&& config.outItem.equals(item.name)) {
						config.outItem = null;
						Config.update(config);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = OpResult.OK;
		}
		return result;
	}

	public static HashMap<String, List<String>> create(Store[] datas)
			throws Exception {
		// Array form of the list overload below.
		return create(Arrays.asList(datas));
	}

	/**
	 * 科目是一对多的关系，caches以父科目为key，以子科目为value
	 */
	public static HashMap<String, List<String>> create(List<? extends Store> datas)
			throws Exception {
		// Builds the parent-to-children tree from a flat list, each element cast to BaseItem; a
		// parent gets an empty list unless one exists, and a child is appended to its parent's
		// list, created when the parent has not been seen yet, so input order does not matter: a
		// child x of P followed by parent P gives P mapped to [x].
		HashMap<String, List<String>> scaches = new HashMap<String, List<String>>();
		for (Store d : datas) {
			BaseItem item = (BaseItem) d;
			String name = item.getName();
			String pname = item.getParentName();
			if (item.isParentItem()) {
				if (!scaches.containsKey(name)) {
					scaches.put(name, new LinkedList<String>());
				}
			} else {
				if (scaches.containsKey(pname))
					scaches.get(pname).add(name);
				else {
					LinkedList<String> level2 = new LinkedList<String>();
					level2.add(name);
					scaches.put(pname, level2);
				}
			}
		}
		return scaches;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void load() throws Exception {
		// The name map is added to, not emptied; refresh calls clear first, while the tree is
		// replaced outright.
		List<BaseItem> data = StoreManager.findAll(this.dumy);
		for (BaseItem item : data) {
			this.name2ItemMapper.put(item.name, item);
		}
		this.caches = create(data);
	}

	@Override
	public void clear() throws Exception {
		// Empties only the in-memory maps; storage is untouched.
		this.caches.clear();
		this.name2ItemMapper.clear();
	}

	@Override
	public void refresh() throws Exception {
		clear();
		load();
	}

}
