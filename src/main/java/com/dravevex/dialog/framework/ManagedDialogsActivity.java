/*
 * Sends the platform's onCreateDialog and onPrepareDialog callbacks to the ManagedActivityDialog
 * that register stored under that id. Ids with no entry fall back to Activity's default handling.
 */
package com.dravevex.dialog.framework;

import android.app.Activity;
import android.app.Dialog;
import android.util.SparseArray;

/**
 * An Activity that shows ManagedActivityDialogs by their ids through showDialog.
 */
public class ManagedDialogsActivity extends Activity {

	private SparseArray<ManagedActivityDialog> dialogs = new SparseArray<ManagedActivityDialog>();

	void register(int id, ManagedActivityDialog dialog) {
		// put replaces any dialog already held for this id.
		dialogs.put(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ManagedActivityDialog d = dialogs.get(id);
		return d == null ? super.onCreateDialog(id) : d.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		ManagedActivityDialog d = dialogs.get(id);
		if (d != null)
			d.prepare(dialog);
	}
}
