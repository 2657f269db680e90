/*
 * Owns the SQLite database behind Store records and runs their persistence through static methods
 * on the shared instance field. Store types must be registered with regStore before the helper
 * first creates the database, because onCreate builds one table per registered prototype and
 * onUpgrade drops and rebuilds those tables. Every static data method goes through instance.db, so
 * a StoreManager must be constructed and assigned to instance first; cleanup closes db and sets it
 * to null. Query rows become new instances of the prototype's class, filled by setValues.
 */
package com.dravevex.store;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.synenor.utils.YDGUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StoreManager {

	public static class DBOpenHelper extends SQLiteOpenHelper {
		private Context context;

		public DBOpenHelper(Context context, String name, int version) {
			// The name and version parameters are ignored in favour of the static DB_NAME and
			// DB_VERSION, so dbName and dbVersion must be called before construction to take
			// effect.
			super(context, StoreManager.DB_NAME, null,
					StoreManager.DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				for (Store s : regedStores) {
					db.execSQL(s.getCreateSQL());
				}
				// Runs after every registered table has been created.
				YDGUtils.initDB(context, this, db);
			} catch (SQLException e) {
				// The SQL error is logged and not rethrown, so opening the database carries on.
				Log.e(TAG, "appdb create error:", e);
			}
		}

		private void insert(Store store, SQLiteDatabase db) throws Exception // db已开启。
		{
			// Uses the database handed in rather than instance.db, so it also works inside
			// onCreate.
			store.rid = db
					.insert(store.getStoreName(), null, store.getValues());
		}

		public void insertAll(List<? extends Store> list, SQLiteDatabase db)
				throws Exception {
			for (Store s : list)
				insert(s, db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards all rows in the registered tables before recreating them.
			for (Store s : regedStores) {
				db.execSQL("DROP TABLE IF EXISTS " + s.getStoreName());
			}
			onCreate(db);
		}

	}

	public final static String TAG = "StoreManager";
	public static StoreManager instance;
	/**
	 * Holds one prototype per registration; registering the same class twice adds it twice, so
	 * onCreate would run its CREATE TABLE twice.
	 */
	static List<Store> regedStores = new ArrayList<Store>();

	public static String DB_NAME = "appdb";
	public static int DB_VERSION = 1;

	/**
	 * 
	 * 列名映射，以便实例化对象时
	 */
	static HashMap<String, String[]> COLS_MAPPER = new HashMap<String, String[]>();

	public static String[] getCOLS(String tableName) {
		return COLS_MAPPER.get(tableName);
	}

	/**
	 * 注册需要管理的数据对象
	 */
	public static void regStores(Store... stores) {
		for (Store s : stores) {
			regStore(s);
		}
	}

	public static void regStore(Store store) {
		// Column names are recorded per table name; a later registration with the same name
		// replaces them.
		COLS_MAPPER.put(store.getStoreName(), store.genCOLS());
		StoreManager.regedStores.add(store);
	}

	/**
	 * 修改数据库名称
	 */
	public static void dbName(String name) {
		DB_NAME = name;
	}

	/**
	 * 修改数据库版本号
	 */
	public static void dbVersion(int ver) {
		DB_VERSION = ver;
	}

	private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;

	/**
	 * 初始化数据库
	 */
	public StoreManager(Context context) {
		// getWritableDatabase opens the database and runs onCreate or onUpgrade when needed.
		this.dbOpenHelper = new DBOpenHelper(context, DB_NAME, DB_VERSION);
		establishDb();
	}

	private void establishDb() {
		if (this.db == null) {
			this.db = dbOpenHelper.getWritableDatabase();
		}
	}

	// 关闭当前打开的数据库
	public void cleanup() {
		if (this.db != null) {
			this.db.close();
			this.db = null;
		}
	}

	public static void insertAll(Store[] dd) throws Exception {
		for (Store d : dd) {
			insert(d);
		}

	}

	public static void insertAll(List<? extends Store> dd) throws Exception {
		for (Store d : dd) {
			insert(d);
		}
	}

	/**
	 * 数据持久化操作
	 */
	public static void insert(Store store) throws Exception {
		// rid receives the new row id, or -1 if the insert fails; getValues never includes rid.
		store.rid = instance.db.insert(store.getStoreName(), null,
				store.getValues());
	}

	/**
	 * 更新操作
	 */
	public static void update(Store store) throws Exception {
		// The rid is concatenated into the where clause; a rid of -1 matches no row, so updating
		// an unsaved record changes nothing.
		instance.db.update(store.getStoreName(), store.getValues(), "rid="
				+ store.rid, null);
	}

	/**
	 * 删除操作
	 */
	public static void delete(Store store) throws Exception {
		// Deletes only the row whose rid matches this record.
		instance.db.delete(store.getStoreName(), "rid=" + store.rid, null);
	}

	/**
	 * 删除所有记录
	 */
	public static void deleteAll(Store store) throws Exception {
		// The record only supplies the table name; every row of that table is removed.
		instance.db.delete(store.getStoreName(), null, null);
	}

	public static void execSQL(String sql, Object[] bindArgs) {
		instance.db.execSQL(sql, bindArgs);
	}

	/**
	 * 执行普通SQL语句查询, 不能执行非查询语句
	 */
	public static <T> List<Map<String, T>> rawQuery(String sql,
			String[] selectionArgs, int[] colTypes) {
		Cursor c = null;
		List<Map<String, T>> datas = new LinkedList<Map<String, T>>();
		try {
			c = instance.db.rawQuery(sql, selectionArgs);
			int numRows = c.getCount();
			// Each row becomes a map keyed by column name. With colTypes, colTypes[j] picks the
			// getter for column j, so it needs at least as many entries as there are columns. For
			// example, {INT, STRING} for "SELECT rid, name ..." yields Integer and String values.
			// The cast to T is unchecked.
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Map<String, T> data = new HashMap<String, T>();
				for (int j = 0; j < c.getColumnCount(); j++) {
					if (colTypes == null) {
						data.put(c.getColumnName(j), (T) c.getString(j));
					} else {
						data.put(c.getColumnName(j), (T) Store
								.getColFromCursor(c, j, colTypes[j]));
					}
				}
				datas.add(data);
				c.moveToNext();
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return datas;
	}

	public static List<Map<String, String>> rawQuery(String sql,
			String[] selectionArgs) {
		return StoreManager.rawQuery(sql, selectionArgs, null);
	}

	public static int count(String sql, String[] selectionArgs) {
		Cursor c = null;
		int count = 0;
		try {
			c = instance.db.rawQuery(sql, selectionArgs);
			// Reads the first column of the first row, so the query must return at least one row,
			// as SELECT COUNT(*) does.
			c.moveToFirst();
			count = c.getInt(0);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return count;
	}

	public static <T extends Store> T findUnique(T t, Long rid) throws Exception {
		// rid is turned into text for the bound ? placeholder; a null rid becomes "null".
		return findUniqueByCondition(t, "rid=?", new String[] { rid + "" });

	}

	public static <T extends Store> T findUniqueByCondition(T t,
			String selections, String[] selectionArgs) throws Exception {
		List<T> dl = findByConditions(t, selections, selectionArgs);
		// Returns the first match or null; any further matches are ignored.
		return dl.isEmpty() ? null : dl.get(0);
	}

	public static <T extends Store> List<T> findAll(T store) throws Exception {
		return findByConditions(store, null, null, null);
	}

	public static <T extends Store> List<T> findByConditions(T store,
			String selections, String[] selectionArgs) throws Exception {
		return findByConditions(store, selections, selectionArgs, null);
	}

	/**
	 * 根据selections、selectionArgs指定的条件从数据库中获取对应实例列表
	 */
	public static <T extends Store> List<T> findByConditions(T store,
			String selections, String[] selectionArgs, String orderBy)
			throws Exception {
		Cursor c = null;
		try {
			// Selects the registered columns from the prototype's table. The cursor is closed in
			// finally, after cursor2stores has copied every row. An SQLException is rethrown as a
			// plain Exception carrying its message.
			c = instance.db.query(store.getStoreName(), store.getCOLS(),
					selections, selectionArgs, null, null, orderBy);
			return cursor2stores(store, c);
		} catch (SQLException e) {
			Log.v(TAG, store.getStoreName(), e);
			throw new Exception("Query data error,caused:" + e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Store> List<T> cursor2stores(T store, Cursor c)
			throws Exception {
		LinkedList<T> ret = new LinkedList<T>();
		int numRows = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < numRows; ++i) {
			// newInstance needs an accessible no-argument constructor on the concrete class; the
			// prototype only supplies that class.
			T bean = (T) store.getClass().newInstance();
			bean.setValues(c);
			c.moveToNext();
			ret.add(bean);
		}
		return ret;
	}
}
