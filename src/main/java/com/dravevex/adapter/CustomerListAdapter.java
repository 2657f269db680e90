/*
 * Backs an Android list view with a private list of items, leaving the drawing of each row to a
 * subclass through render. The constructor and reload copy the given list into a new LinkedList.
 * add, remove and removeAll change that copy and then call notifyDataSetChanged so the attached
 * view redraws. getView inflates a row from itemLayoutId and passes it, with the item at that
 * position, to render.
 */
package com.dravevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class CustomerListAdapter<T> extends BaseAdapter {
	private Context context;
	private List<T> mObjects;
	private int itemLayoutId;

	public List<T> getmObjects() {
		return mObjects;
	}

	public void setmObjects(List<T> mObjects) {
		this.mObjects = mObjects;
	}

	public int getItemLayoutId() {
		return itemLayoutId;
	}

	public void setItemLayoutId(int itemLayoutId) {
		this.itemLayoutId = itemLayoutId;
	}

	public CustomerListAdapter(Context context, int itemLayoutId,
			List<T> objects) {
		// The caller's list is copied, so later changes to it do not reach the adapter; a null
		// list throws here.
		this.mObjects = new LinkedList<T>(objects);
		this.context = context;
		this.itemLayoutId = itemLayoutId;
	}

	public void reload(List<T> objects) {
		this.mObjects = new LinkedList<T>(objects);
		this.notifyDataSetChanged();
	}

	public void add(T t) {
		mObjects.add(t);
		this.notifyDataSetChanged();
	}

	public void remove(T t) {
		mObjects.remove(t);
		this.notifyDataSetChanged();
	}

	public void removeAll(List<T> ls) {
		mObjects.removeAll(ls);
		this.notifyDataSetChanged();
	}

	protected abstract void render(T t, View v);

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so a row's id shifts when items ahead of it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T tt = getItem(position);
		LayoutInflater li = LayoutInflater.from(context);
		// convertView is ignored: every call inflates a new row rather than reusing a recycled
		// one.
		View view = li.inflate(itemLayoutId, null);
		render(tt, view);
		return view;
	}

}
