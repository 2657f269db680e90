/*
 * Managed dialog that lists a CustomerListAdapter's rows in an AlertDialog with a back button.
 * create inflates contentViewId and finds its ListView by R.id.list. It attaches the adapter,
 * registers this object for item clicks and keeps the built dialog so onItemClick can dismiss it.
 * A click expects the row item to be a HashMap whose "data" entry is an Account; it logs the
 * account id and closes the dialog. prepare and onClickHook do nothing.
 */
package com.dravevex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.synenor.store.Account;
import com.synenor.ydg.R;
import com.dravevex.adapter.CustomerListAdapter;
import com.dravevex.dialog.framework.ManagedActivityDialog;
import com.dravevex.dialog.framework.ManagedDialogsActivity;

import java.util.HashMap;

public class GenericManagedListDialog extends ManagedActivityDialog implements
		AdapterView.OnItemClickListener {
	private CustomerListAdapter adapter;
	private int contentViewId;
	private Context ctx;
	private ListView listView;
	private String title;
	AlertDialog dialog;

	public GenericManagedListDialog(ManagedDialogsActivity activity,
			int dialogId, CustomerListAdapter adapter, int resId, String title) {
		super(activity, dialogId);
		this.adapter = adapter;
		this.contentViewId = resId;
		// The activity doubles as the Context for inflating the layout and building the dialog.
		this.ctx = activity;
		this.title = title;
	}

	@Override
	public void prepare(Dialog dialog) {
	}

	@Override
	public void onClickHook(int buttonId) {

	}

	@Override
	public Dialog create() {
		LayoutInflater li = LayoutInflater.from(ctx);
		ViewGroup viewGroup = (ViewGroup) li.inflate(contentViewId, null);
		// The layout must contain a view with id list; if none is found, setOnItemClickListener
		// throws on null.
		listView = (ListView) viewGroup.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setView(viewGroup);
		// This object is passed as the back button's click listener.
		builder.setNegativeButton("返回", this);
		dialog = builder.create();
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item comes from the adapter's getItem. If it is not a HashMap, or "data" is not an
		// Account, the casts throw ClassCastException.
		Object item = parent.getItemAtPosition(position);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> data = (HashMap<String, Object>) item;
		Account acc = (Account) data.get("data");
		Log.i("Tag", acc.id + " click");
		dialog.dismiss();

	}

}
