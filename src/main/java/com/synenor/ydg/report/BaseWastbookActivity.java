/*
 * Shows a list of transactions grouped by calendar day, newest day first, with each day's group
 * expanded, and lets the user switch between browsing and editing. Subclasses supply the layout
 * and call loadDataToUI, which passes the transactions to WastebookAdapter.setTrans to rebuild the
 * groups. In edit mode, tapping a row opens the matching editor and a per-row toggle reveals a
 * delete button. The adapter allows only one row at a time to show that button. Deletion goes
 * through doDelete and deleteTrans, which subclasses can override to reload the list afterwards.
 */
package com.synenor.ydg.report;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Trans;
import com.synenor.utils.BtnRef;
import com.synenor.utils.Constants;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.synenor.ydg.RecordOrEditBillActivity;
import com.synenor.ydg.TransferRecordOrEditBillActivity;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.TimeUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 消费流水账
 * 
 */
public abstract class BaseWastbookActivity extends Activity {

	/**
	 * Created in onCreate, so no subclass may load data before super.onCreate has run.
	 */
	protected WastebookAdapter datalistdapter;
	protected ExpandableListView dataListView;
	protected TextView timeIndicationTV;
	/**
	 * Read by getChildView and handleItemClick, and flipped only by the switch button, so a change
	 * takes effect once the list views are invalidated.
	 */
	protected boolean editMode;
	protected Button switchBtn;

	/**
	 * Keeps two structures in step: groups holds midnight timestamps, and childMap maps each of
	 * those timestamps to its transactions in input order.
	 */
	public class WastebookAdapter extends BaseExpandableListAdapter {

		public void setTrans(List<Trans> trans) {
			// Empties every existing day list and both structures, so no day from an earlier load
			// survives.
			groups.clear();
			Collection<List<Trans>> transList = childMap.values();
			for (List<Trans> tl : transList) {
				tl.clear();
			}
			childMap.clear();

			for (Trans tran : trans) {
				// Dropping the time of day puts all transactions of one day under the same key;
				// for example, entries at 09:00 and 21:00 on one day both map to that day's
				// midnight in milliseconds.
				Long dateKey = TimeUtils.ignoreTime(new Date(tran.date)).getTime();
				List<Trans> childs = childMap.get(dateKey);
				if (childs == null) {
					childs = new LinkedList<Trans>();
					childMap.put(dateKey, childs);
				}
				childs.add(tran);
				// Keeps each day only once in groups, however many transactions it has.
				if (!groups.contains(dateKey)) {
					groups.add(dateKey);
				}
			}
			// Descending timestamps put the most recent day at group position 0.
			Collections.sort(groups, Collections.reverseOrder());
			notifyDataSetInvalidated();
			dataListView.invalidateViews();
			// Expands every group so each day's transactions are visible without a tap.
			for (int i = 0; i < datalistdapter.getGroupCount(); i++)
				dataListView.expandGroup(i);
			// The rows were rebuilt, so any remembered open delete toggle no longer applies.
			resetToggleStatus();
		}

		public List<Long> groups = new LinkedList<Long>();
		public Map<Long, List<Trans>> childMap = new HashMap<Long, List<Trans>>();
		View lastShowDeleteBtn;
		String lastShowDeleteItemName;

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Depends on setTrans having created a list for every key in groups; a group with no
			// entry would throw here.
			return childMap.get(groups.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childMap.get(groups.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			Trans tran = (Trans) getChild(groupPosition, childPosition);
			// Uses the record's rid as the child id rather than its position.
			return tran.rid;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Inflates a new header for every call and shows the group's midnight timestamp as a
			// Chinese date string.
			ViewGroup vg = (ViewGroup) getInflator().inflate(R.layout.ydg_report_group_item, null);
			TextView tv = (TextView) vg.findViewById(R.id.timeTV);
			String dateDesc = TimeUtils.toChineseDateString(new Date((Long) getGroup(groupPosition)));
			tv.setText(dateDesc);
			return vg;
		}

		/**
		 * Forgets which row had its delete button open; this is called after reloads, on mode
		 * switches and on restart.
		 */
		public void resetToggleStatus() {
			lastShowDeleteBtn = null;
			lastShowDeleteItemName = null;
		}

		/**
		 * Shared by every row: its view id picks between the delete toggle, the delete button
		 * itself, and a tap on the whole row.
		 */
		View.OnClickListener navBtnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.gotoDeleteBtn:
					handleToggleDeleteBtnClick(v);
					break;
				case R.id.deleteBtn:
					handleDeleteClick(v);
					break;
				default:
					handleItemClick(v);
					break;
				}
			}
		};

		/**
		 * Flips the row's delete state and keeps only one row open. For example, with row A open,
		 * tapping B's toggle opens B and then calls this method again on A, which closes A and
		 * clears the record, after which B is recorded as the open row.
		 */
		private void handleToggleDeleteBtnClick(View v) {
			BtnRef ref = (BtnRef) v.getTag();
			ref.showDelete = !ref.showDelete;
			Trans item = (Trans) ref.deleteBtn.getTag();

			ImageView goDeleteBtn = (ImageView) v;
			if (ref.showDelete) {
				goDeleteBtn.setImageResource(R.drawable.ydg_edit);
				ref.deleteBtn.setVisibility(View.VISIBLE);
				if (lastShowDeleteBtn != null && lastShowDeleteBtn != v) {
					handleToggleDeleteBtnClick(lastShowDeleteBtn);
				}
				lastShowDeleteBtn = v;
				// Stored as text so that getChildView can compare it with the rid of each row it
				// binds.
				lastShowDeleteItemName = String.valueOf(item.rid);
			} else {
				goDeleteBtn.setImageResource(R.drawable.ydg_edit_not);
				ref.deleteBtn.setVisibility(View.GONE);

				if (lastShowDeleteBtn == v) {
					lastShowDeleteBtn = null;
					lastShowDeleteItemName = null;
				}
			}
			// The amount and the delete button take turns, so the amount is hidden while the
			// delete button is visible.
			ref.relativeView.setVisibility(ref.showDelete ? View.GONE : View.VISIBLE);
		}

		protected void handleDeleteClick(View v) {
			Trans trans = (Trans) v.getTag();
			doDelete(trans);
		}

		/**
		 * In browse mode a row tap does nothing; only edit mode opens the editor.
		 */
		protected void handleItemClick(View v) {
			if (editMode) {
				Trans trans = (Trans) v.getTag();
				startEditor(trans);
			}
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			Trans item = (Trans) getChild(groupPosition, childPosition);

			LayoutInflater inflator = getInflator();
			View view = null;
			// Listeners and the BtnRef holder are attached only when the view is first inflated;
			// recycled views keep them and are rebound below.
			if (convertView == null) {
				view = inflator.inflate(R.layout.ydg_report_item, null);

				ImageView gotoDeleteBtn = (ImageView) view.findViewById(R.id.gotoDeleteBtn);
				Button deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
				deleteBtn.setOnClickListener(navBtnClickListener);
				view.setOnClickListener(navBtnClickListener);
				gotoDeleteBtn.setOnClickListener(navBtnClickListener);

				BtnRef ref = new BtnRef();
				ref.deleteBtn = deleteBtn;
				ref.relativeView = view.findViewById(R.id.amountTV);
				gotoDeleteBtn.setTag(ref);
				deleteBtn.setTag(item);
			} else {
				view = convertView;
			}

			// Every binding reapplies the mode-dependent background and visibility, because a
			// recycled view may have been drawn in the other mode.
			view.setBackgroundResource(editMode ? R.drawable.ydg_item_edit_selector : R.drawable.ydg_item_bg);
			View gotoDeleteBtnContainer = view.findViewById(R.id.gotoDeleteBtnContainer);
			gotoDeleteBtnContainer.setVisibility(editMode ? View.VISIBLE : View.GONE);
			View placeHolder = view.findViewById(R.id.placeHolder);
			placeHolder.setVisibility(editMode ? View.GONE : View.VISIBLE);

			// The row's tag is the transaction that handleItemClick reads when the row is tapped.
			view.setTag(item);
			TextView tv = (TextView) view.findViewById(R.id.nameTV);
			String dName = item.itemName;
			// A transfer shows its account name when its item name is the literal "无", and
			// otherwise its item name; either way the name is wrapped in 【】 brackets.
			if (item.isTransfer()) {
				if ("无".equals(item.itemName)) {
					dName = item.accountName;
				} else {
					dName = item.itemName;
				}
				dName = new StringBuilder().append("【").append(dName).append("】").toString();
			}
			tv.setText(YDGUtils.keepLenOfName(dName));

			ImageView gotoDeleteBtn = (ImageView) view.findViewById(R.id.gotoDeleteBtn);
			gotoDeleteBtn.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
			BtnRef ref = (BtnRef) gotoDeleteBtn.getTag();
			// The toggle icon shows the open state only for the row recorded as open; the flag is
			// then reset, matching the delete button being hidden just below.
			ref.showDelete = lastShowDeleteItemName != null && item.rid.equals(lastShowDeleteItemName);
			gotoDeleteBtn.setImageResource(ref.showDelete ? R.drawable.ydg_edit : R.drawable.ydg_edit_not);
			ref.showDelete = false;

			Button deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
			deleteBtn.setVisibility(View.GONE);
			// Rebinds the delete button's tag on every call so a recycled view deletes the
			// transaction it now shows.
			deleteBtn.setTag(item);

			TextView amountTV = (TextView) view.findViewById(R.id.amountTV);
			String sMoney = YDGUtils.formatMoney(item.money);
			String sign = CacheManager.accCache.getRateSign(item.accountName);
			// Shows the account's rate sign, a colon and the formatted amount; the colour depends
			// on whether the type is "in".
			amountTV.setText(new StringBuilder().append(sign).append(":").append(sMoney).toString());
			amountTV.setVisibility(View.VISIBLE);
			amountTV.setTextColor("in".equals(item.type) ? Constants.inColor : Constants.outColor);

			ImageView indicator = (ImageView) view.findViewById(R.id.indicateIV);
			setIndicator(item.itemName, item.type, indicator);
			AndroidUtils.boldText(amountTV, tv);

			return view;
		}
	}

	public LayoutInflater getInflator() {
		return LayoutInflater.from(this);
	}

	public void setIndicator(String itemName, String type, ImageView indicator) {
		YDGUtils.setupItemIconIndicator(itemName, type, indicator, this);
	}

	public void loadDataToUI(List<Trans> data, String dateDesc) {
		datalistdapter.setTrans(data);
		timeIndicationTV.setText(dateDesc);
	}

	/**
	 * Deletes any attached picture file first and then removes the record; failures propagate to
	 * doDelete.
	 */
	public void deleteTrans(Trans tran) throws Exception {
		if (tran.hasPic()) {
			FileUtils.deleteQuietly(new File("/sdcard/" + tran.getFullPicFileName()));
		}
		tran.remove();
	}

	/**
	 * On any exception, shows the message in a toast and returns before the success toast.
	 */
	protected void doDelete(Object item) {
		Trans trans = (Trans) item;
		try {
			deleteTrans(trans);
		} catch (Exception e) {
			AndroidUtils.toast(this, "删除交易记录失败，原因：" + e.getMessage());
			return;
		}
		AndroidUtils.toast(this, "交易记录删除成功");
	}

	protected void startEditor(Trans tran) {
		// A transfer opens the transfer editor and any other record opens the bill editor; both
		// receive editMode=true and the transaction itself.
		Intent intent = new Intent(this, tran.isTransfer() ? TransferRecordOrEditBillActivity.class : RecordOrEditBillActivity.class);
		intent.putExtra("editMode", true);
		intent.putExtra("transObj", tran);
		startActivity(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from another screen, such as an editor, clears the remembered open delete row.
		datalistdapter.resetToggleStatus();
	}

	/**
	 * Used for the switch button; its delete toggle case acts only in edit mode and does not close
	 * other open rows.
	 */
	protected View.OnClickListener NavClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.gotoDeleteBtn:
				if (editMode) {
					BtnRef ref = (BtnRef) v.getTag();
					ImageView goDeleteBtn = (ImageView) v;
					ref.showDelete = !ref.showDelete;
					goDeleteBtn.setImageResource(ref.showDelete ? R.drawable.ydg_edit : R.drawable.ydg_edit_not);
					ref.deleteBtn.setVisibility(ref.showDelete ? View.VISIBLE : View.GONE);
					ref.relativeView.setVisibility(ref.showDelete ? View.GONE : View.VISIBLE);
				}
				break;
			case R.id.deleteBtn:
				Object tag = v.getTag();
				doDelete(tag);
				break;
			case R.id.switchBtn:
				// Flipping the mode relabels the button, clears the open delete row and redraws
				// visible rows so getChildView applies the new mode.
				editMode = !editMode;
				switchBtn.setText(editMode ? "浏览" : "编辑");
				datalistdapter.resetToggleStatus();
				dataListView.invalidateViews();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.noWindowTitle(this);
		// The subclass layout has to be set before the findViewById calls below, which look up
		// dataListView, timeIndicationTV and switchBtn in it.
		setContentView(getContentViewLayoutId());

		YDGUtils.setBackground(this);
		YDGUtils.defaultTitlebar(this);
		dataListView = (ExpandableListView) findViewById(R.id.dataListView);
		datalistdapter = new WastebookAdapter();
		dataListView.setAdapter(datalistdapter);

		timeIndicationTV = (TextView) findViewById(R.id.timeIndicationTV);

		switchBtn = (Button) findViewById(R.id.switchBtn);
		switchBtn.setText("编辑");
		switchBtn.setOnClickListener(NavClickListener);
	}

	/**
	 * The returned layout must contain the dataListView, timeIndicationTV and switchBtn views that
	 * onCreate looks up.
	 */
	public abstract int getContentViewLayoutId();

}
