/*
 * Robolectric test for a GenericManagedListDialog built for a ManagedDialogsActivity under id 7.
 * It checks that the dialog opens through showDialog, lists one row per cached account, and closes
 * after an item is clicked.
 */
package com.dravevex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Account;
import com.synenor.ydg.R;
import com.dravevex.adapter.CustomerListAdapter;
import com.dravevex.dialog.framework.ManagedDialogsActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GenericManagedListDialogTest {

	@Test
	public void listsTheAccountsAndATapCloses() {
		ManagedDialogsActivity activity = Robolectric.buildActivity(ManagedDialogsActivity.class).setup().get();
		List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
		// Each account goes into its row under the "data" key, which render reads back to set the
		// text.
		for (Account acc : CacheManager.accCache.getAllAccountByImplicityOrder()) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("data", acc);
			rows.add(row);
		}
		CustomerListAdapter<HashMap<String, Object>> adapter = new CustomerListAdapter<HashMap<String, Object>>(
				activity, R.layout.ydg_report_group_item, rows) {
			@Override
			protected void render(HashMap<String, Object> row, View v) {
				((TextView) v.findViewById(R.id.timeTV)).setText(((Account) row.get("data")).name);
			}
		};
		// Building the dialog registers it in the activity's table, which is what showDialog(7)
		// looks up.
		new GenericManagedListDialog(activity, 7, adapter, R.layout.widget_list_content, "账户");
		activity.showDialog(7);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = (ListView) dialog.findViewById(R.id.list);
		// The count expects the account cache to give three accounts.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		// Runs the main-looper work the click queued before the dismissal is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}
}
