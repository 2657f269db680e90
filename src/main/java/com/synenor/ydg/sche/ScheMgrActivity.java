/*
 * Builds the reminder list and its edit controls. onCreate wires the views and calls loadDataToUI,
 * which picks the reminders from the launching intent and sets a fresh DataListAdapter; onRestart
 * reloads the same way. One shared click listener routes the mode switch, the per-row toggle and
 * the delete button. List rows are recycled, so the open delete button is tracked by the
 * reminder's rid as a string, and getView rebuilds each row's toggle state from that rid instead
 * of trusting the view.
 */
package com.synenor.ydg.sche;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.store.Schedule;
import com.synenor.utils.BtnRef;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.adapter.CustomerListAdapter;
import com.dravevex.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists reminders. When opened from the notification it shows only the ids of its "rids" extra,
 * otherwise all. In edit mode each row has a toggle that reveals its delete button,
 * and at most one row shows it at a time.
 */
public class ScheMgrActivity extends Activity {

	protected boolean editMode;

	protected ListView dataListView;
	protected Button switchBtn;

	private int listViewItemLayoutID;
	protected DataListAdapter datalistdapter;

	private View.OnClickListener NavClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.switchBtn:
				// Either direction first closes any open delete button, then invalidateViews
				// redraws every row so getView applies the new mode.
				editMode = !editMode;
				switchBtn.setText(editMode ? "浏览" : "编辑");
				datalistdapter.switchToBrowseMode();
				dataListView.invalidateViews();
				break;
			case R.id.gotoDeleteBtn:
				// Outside edit mode the toggles are hidden and a click here is ignored.
				if (editMode)
					datalistdapter.handleToggleDeleteBtnClick(v);
				break;
			case R.id.deleteBtn:
				// getView tags each delete button with its row's Schedule.
				Object item = v.getTag();
				doDelete(item);
				break;
			}
		}
	};

	protected void loadDataToUI() {
		List<Schedule> schedules = null;
		try {
			String rids = getIntent().getStringExtra("rids");
			if (rids != null) {
				// The extra is consumed here, so a later reload from onRestart reads null and
				// lists all reminders.
				getIntent().removeExtra("rids");
				schedules = Schedule.getALLISches(rids);
			} else {
				schedules = Schedule.getALLISches();
			}
		} catch (Exception e) {
			e.printStackTrace();
			AndroidUtils.toast(this, "加载提醒数据出现异常，原因：" + e.getMessage());
			// On failure the previous adapter stays on the list view; a first load shows an empty
			// list.
			if (datalistdapter != null)
				return;
			schedules = new ArrayList<Schedule>();
		}

		datalistdapter = new DataListAdapter(this, listViewItemLayoutID, schedules);
		dataListView.setAdapter(datalistdapter);
	}

	protected void doDelete(Object item) {
		Schedule sche = (Schedule) item;
		try {
			// The store is changed first; if that throws, the list and the tracking are left
			// untouched.
			sche.remove();
		} catch (Exception e) {
			AndroidUtils.toast(this, "提醒删除失败，原因：" + e.getMessage());
			return;
		}

		datalistdapter.remove(sche);
		dataListView.invalidateViews();
		// Without this the tracking would still point at the removed row.
		datalistdapter.resetToggleStatus();
		AndroidUtils.toast(this, "提醒删除成功");
	}

	class DataListAdapter extends CustomerListAdapter<Schedule> {
		private LayoutInflater inflater;
		/**
		 * rid of the row whose delete button is open, kept as a string so it survives view
		 * recycling; getView compares each row against it.
		 */
		String lastShowDeleteItemName;
		// 上一次显示删除按钮的view对象
		View lastShowDeleteBtn;

		public DataListAdapter(Context context, int itemLayoutId, List<Schedule> mObjects) {
			super(context, itemLayoutId, mObjects);
			inflater = LayoutInflater.from(ScheMgrActivity.this);
		}

		/**
		 * Left empty because getView below does all the binding itself.
		 */
		@Override
		protected void render(Schedule data, View view) {
		}

		public void switchToBrowseMode() {
			if (lastShowDeleteBtn != null) {
				// Toggling the open row's button hides it and, through the else branch, clears the
				// tracking.
				handleToggleDeleteBtnClick(lastShowDeleteBtn);
			}
		}

		public void resetToggleStatus() {
			lastShowDeleteBtn = null;
			lastShowDeleteItemName = null;
		}

		public void handleToggleDeleteBtnClick(View v) {
			// v is a row's gotoDeleteBtn; its BtnRef, set in getView, links it to that row's
			// delete button.
			BtnRef ref = (BtnRef) v.getTag();
			ref.showDelete = !ref.showDelete;

			Button deleteBtn = ref.deleteBtn;
			Schedule item = (Schedule) deleteBtn.getTag();

			ImageView goDeleteBtn = (ImageView) v;
			if (ref.showDelete) {
				goDeleteBtn.setImageResource(R.drawable.ydg_edit);
				deleteBtn.setVisibility(View.VISIBLE);

				if (lastShowDeleteBtn != null && lastShowDeleteBtn != v) {
					// The recursive call hides the previously open row and clears the tracking,
					// which the next two lines then set to this row.
					handleToggleDeleteBtnClick(lastShowDeleteBtn);
				}

				lastShowDeleteBtn = v;
				lastShowDeleteItemName = item.rid + "";
			} else {
				goDeleteBtn.setImageResource(R.drawable.ydg_edit_not);
				deleteBtn.setVisibility(View.GONE);

				// Clears the tracking when the button being hidden is the tracked one, or now shows
				// the tracked row.
				if (lastShowDeleteBtn == v || (item.rid + "").equals(lastShowDeleteItemName)) {
					lastShowDeleteBtn = null;
					lastShowDeleteItemName = null;
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Schedule item = getItem(position);
			View view = convertView;
			if (view == null) {
				// Listeners and the BtnRef are attached once per inflated view; the binding below
				// runs on every call, since a recycled view may have shown another reminder.
				view = inflater.inflate(getItemLayoutId(), null);
				ImageView goToDeleteBtn = (ImageView) view.findViewById(R.id.gotoDeleteBtn);
				Button deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
				goToDeleteBtn.setOnClickListener(NavClickListener);
				deleteBtn.setOnClickListener(NavClickListener);
				BtnRef ref = new BtnRef();
				ref.deleteBtn = deleteBtn;
				goToDeleteBtn.setTag(ref);
			}

			View gotoDeleteBtnContainer = view.findViewById(R.id.gotoDeleteBtnContainer);
			gotoDeleteBtnContainer.setVisibility(editMode ? View.VISIBLE : View.GONE);
			
			ImageView goToDeleteBtn = (ImageView) view.findViewById(R.id.gotoDeleteBtn);
			Button deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
			goToDeleteBtn.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);

			BtnRef ref = (BtnRef) goToDeleteBtn.getTag();
			boolean showDeleteBtn = lastShowDeleteItemName != null && String.valueOf(item.rid).equals(lastShowDeleteItemName);
			// The toggle state is recomputed from the tracked rid, so a recycled view does not
			// carry another row's open state.
			ref.showDelete = showDeleteBtn;
			deleteBtn.setTag(item);
			deleteBtn.setVisibility(showDeleteBtn ? View.VISIBLE : View.GONE);
			view.setTag(item);
			goToDeleteBtn.setImageResource(showDeleteBtn ? R.drawable.ydg_edit : R.drawable.ydg_edit_not);

			View alarmIndicator = view.findViewById(R.id.alarmIndicator);
			alarmIndicator.setVisibility(editMode ? View.GONE : View.VISIBLE);

			TextView amountView = (TextView) view.findViewById(R.id.amountView);
			String amount = " ";
			// An amount of "0.0" is shown as a blank space.
			if (!"0.0".equals(item.amount))
				amount = item.amount;
			amountView.setText(amount);
			TextView scheContentView = (TextView) view.findViewById(R.id.scheContentView);
			scheContentView.setText(item.desc);
			return view;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The adapter exists here because loadDataToUI always sets one during onCreate, even when
		// loading fails.
		datalistdapter.resetToggleStatus();
		loadDataToUI();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.ydg_sche_mgr_activity);
		YDGUtils.setBackground(this);
		YDGUtils.defaultTitlebar(this, "提        醒");

		this.listViewItemLayoutID = R.layout.ydg_sche_list_item;

		dataListView = (ListView) findViewById(R.id.scheListView);

		switchBtn = (Button) findViewById(R.id.switchBtn);
		switchBtn.setOnClickListener(NavClickListener);

		// Runs last, as it needs dataListView and listViewItemLayoutID set above.
		loadDataToUI();
	}
}
