/*
 * Base for records stored by reflection over their public fields. Each public non-static field
 * becomes a column in a table named after the class's simple name, with rid as the autoincrement
 * primary key. getCreateSQL, getValues and setValues map Integer, Long, Float, Double and String
 * fields to and from SQLite and skip fields of any other type, including primitives such as int.
 * store, update and remove hand the record to StoreManager, and getCOLS reads the column list that
 * StoreManager recorded from genCOLS at registration.
 */
package com.dravevex.store;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * 可持久化的RID。
 * 
 * 
 */
public abstract class Store implements Serializable {

	/**
	 * Type codes for getColFromCursor; STRING and any unknown code fall through to getString.
	 */
	public final static int INT = 0, DOUBLE = 1, FLOAT = 2, STRING = 3,
			SHORT = 4;

	public static Object getColFromCursor(Cursor c, int cIdx, int cType) {
		Object obj = null;
		switch (cType) {
		case INT:
			obj = c.getInt(cIdx);
			break;
		case DOUBLE:
			obj = c.getDouble(cIdx);
			break;
		case FLOAT:
			obj = c.getFloat(cIdx);
			break;
		case SHORT:
			obj = c.getShort(cIdx);
			break;
		default:
			obj = c.getString(cIdx);

		}
		return obj;
	}

	/**
	 * 记录实例在数据库中的主键
	 */
	public Long rid = -1l;

	// 空字符串数组，用于生成列字符串
	private final static String EMPTY_STRING_ARRAY[] = new String[0];

	/**
	 * 持久化的属性列表(利用了映射反词和内省)
	 */
	public String[] getCOLS() {
		// Returns null for a class never passed to StoreManager.regStore, and a null column list
		// makes a query select every column.
		return StoreManager.getCOLS(this.getStoreName());
	}

	public String[] genCOLS() {
		ArrayList<String> lcols = new ArrayList<String>();
		// Unlike getCreateSQL, this keeps rid because it is a public field, and it lists fields of
		// any type; the order follows getFields.
		Field fs[] = this.getClass().getFields();
		for (Field f : fs) {
			String name = f.getName();
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			lcols.add(name);

		}
		return lcols.toArray(EMPTY_STRING_ARRAY);
	}

	/**
	 * 创建数据表的SQL
	 */
	public String getCreateSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE " + this.getStoreName()
				+ "( rid INTEGER PRIMARY KEY AUTOINCREMENT ");
		Field fs[] = this.getClass().getFields();
		for (Field f : fs) {
			String name = f.getName();
			// rid is skipped because the prefix above already declares it. For example, public
			// fields String name and Integer age in a class Foo give "CREATE TABLE Foo( rid
			// INTEGER PRIMARY KEY AUTOINCREMENT ,name TEXT,age INTEGER)", in getFields order.
			if ("rid".equals(name) || Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			Class<?> clazz = f.getType();
			if (clazz.equals(Integer.class)) {
				sb.append("," + name + " INTEGER");
			} else if (clazz.equals(Long.class)) {
				sb.append("," + name + " LONG");
			} else if (clazz.equals(Float.class)) {
				sb.append("," + name + " FLOAT");
			} else if (clazz.equals(Double.class)) {
				sb.append("," + name + " DOUBLE");
			} else if (clazz.equals(String.class)) {
				sb.append("," + name + " TEXT");
			}
		}
		sb.append(")");
		return sb.toString();

	}

	/**
	 * 数据表名
	 */
	public String getStoreName() {
		// Two Store classes with the same simple name in different packages map to the same table.
		return this.getClass().getSimpleName();
	}

	/**
	 * 获取实例属性所对应的ContentValues（用于SQLite操作）实例
	 */
	public ContentValues getValues() throws Exception {
		ContentValues values = new ContentValues();
		Field fs[] = this.getClass().getFields();
		for (Field f : fs) {
			String name = f.getName();
			// rid is left out so that SQLite assigns it on insert and update never rewrites the
			// key.
			if ("rid".equals(name) || Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			Class<?> clazz = f.getType();
			// getFields returns only public fields, so this access succeeds; a null value is put
			// as a null column.
			Object v = f.get(this);
			if (clazz.equals(Integer.class)) {
				values.put(name, (Integer) v);
			} else if (clazz.equals(Long.class)) {
				values.put(name, (Long) v);
			} else if (clazz.equals(Float.class)) {
				values.put(name, (Float) v);
			} else if (clazz.equals(Double.class)) {
				values.put(name, (Double) v);
			} else if (clazz.equals(String.class)) {
				values.put(name, (String) v);
			}
		}
		return values;
	}

	/**
	 * 利用数据库的操作结果集设置相关属性
	 */
	public void setValues(Cursor c) throws Exception {
		Field fs[] = this.getClass().getFields();
		for (Field f : fs) {
			String name = f.getName();
			// Fields with no matching cursor column keep their current values; rid is filled when
			// the query's columns include it.
			int cindex = c.getColumnIndex(name);
			if (cindex == -1) {
				continue;
			}
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			Class<?> clazz = f.getType();
			if (clazz.equals(Integer.class)) {
				f.set(this, c.getInt(cindex));
			} else if (clazz.equals(Long.class)) {
				f.set(this, c.getLong(cindex));
			} else if (clazz.equals(Float.class)) {
				f.set(this, c.getFloat(cindex));
			} else if (clazz.equals(Double.class)) {
				f.set(this, c.getDouble(cindex));
			} else if (clazz.equals(String.class)) {
				f.set(this, c.getString(cindex));
			}
		}
	}

	public void setRid(Long rid) {
		this.rid = rid;
	}

	public Long getRid() {
		return this.rid;
	}

	public boolean isPersisted() {
		// -1 marks a record not yet inserted. SQLiteDatabase.insert returns -1 on failure, so a
		// failed insert also reads as not persisted.
		return this.rid != -1;
	}

	// 持久化操作
	public void store() throws Exception {
		StoreManager.insert(this);
	}

	/**
	 * 从数据库中删除相关记录
	 */
	public void remove() throws Exception {
		StoreManager.delete(this);
	}

	/**
	 * 更新数据库中相应记录
	 */
	public void update() throws Exception {
		StoreManager.update(this);
	}

}
