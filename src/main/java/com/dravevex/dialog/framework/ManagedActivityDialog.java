/*
 * Base for dialogs that a ManagedDialogsActivity shows by id. Each one registers itself with the
 * activity when it is built. The activity then calls create and prepare, and every button click
 * reaches onClickHook with the platform's which value.
 */
package com.dravevex.dialog.framework;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A dialog of a ManagedDialogsActivity, shown by activity.showDialog(dialogId). Its buttons are
 * handed to onClickHook.
 */
public abstract class ManagedActivityDialog implements DialogInterface.OnClickListener {

	protected ManagedDialogsActivity activity;
	protected int dialogId;

	public ManagedActivityDialog(ManagedDialogsActivity activity, int dialogId) {
		this.activity = activity;
		this.dialogId = dialogId;
		// Registering from the constructor is all it takes to make showDialog(dialogId) work. A
		// later dialog built with the same id replaces this one in the activity's table.
		activity.register(dialogId, this);
	}

	public abstract Dialog create();

	public abstract void prepare(Dialog dialog);

	public abstract void onClickHook(int buttonId);

	@Override
	public void onClick(DialogInterface dialog, int which) {
		onClickHook(which);
	}
}
