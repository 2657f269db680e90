/*
 * Lists the stored income and expense SMS messages and lets the user open one in the bill editor
 * or delete it. onCreate loads every ISMS into a DataListAdapter, and onRestart reloads them. One
 * click listener serves the mode switch button and every row view. It picks its action by view id
 * and reads the row's ISMS or BtnRef from view tags. In edit mode each row shows a toggle that
 * reveals its delete button. The adapter closes the previously opened delete button when another
 * opens, tracking that toggle and its item's rid.
 */
package com.synenor.ydg.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.store.ISMS;
import com.synenor.store.Trans;
import com.synenor.utils.BtnRef;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.synenor.ydg.RecordOrEditBillActivity;
import com.dravevex.adapter.CustomerListAdapter;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsMgrActivity extends Activity {
	
	/**
	 * Flips editMode, and its text shows the mode a tap will switch to.
	 */
	protected Button switchBtn;
	/* 标志是否进入编辑状态 */
	protected boolean editMode;
	
	protected ListView dataListView;
	/**
	 * Replaced by a new adapter on each successful load, so its remembered delete-toggle state
	 * starts empty again.
	 */
	protected DataListAdapter datalistdapter;
	/**
	 * Row layout passed to the adapter, so it must be set before the first loadDataToUI.
	 */
	private int listViewItemLayoutID;
	
	/**
	 * 启动编辑器
	 * 
	 * @param sms
	 * 	启动编辑器的收支短信对象
	 */
	protected void startEditor(ISMS sms) {
		// Builds an expense record from the message. The amount is taken as an absolute value, so
		// -25.5 is passed as 25.5, and the message text becomes the description.
		Trans tran = new Trans();
		tran.type="out";
		tran.money=Math.abs(sms.money);
		tran.description = sms.content;
		tran.date = sms.date;
		
		// The editor gets the original message and the prefilled Trans together, flagged as coming
		// from SMS and in edit mode.
		Intent intent = new Intent(this,RecordOrEditBillActivity.class);
		intent.putExtra("fromSMS",true);
		intent.putExtra("sms", sms);
		intent.putExtra("editMode", true);
		intent.putExtra("transObj", tran);
		startActivity(intent);
	}
	
	/**
	 * Shared by the mode switch button and the row views wired in getView. The arrow and delete
	 * button carry the row's ISMS as tag, while the delete toggle carries a BtnRef.
	 */
	private View.OnClickListener NavClickListener= new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.smsArrowView:
				ISMS sms = (ISMS)v.getTag();
				startEditor(sms);
				break;
			case R.id.switchBtn:
				// Switching in either direction closes any open delete button, then
				// invalidateViews reruns getView so every row picks up the new mode's visibility.
				editMode = !editMode;
				switchBtn.setText(editMode?"浏览":"编辑");
				datalistdapter.switchToBrowseMode();
				dataListView.invalidateViews();
				break;
			// Toggles are hidden outside edit mode, so a click there is ignored.
			case R.id.gotoDeleteBtn:
				if(editMode)
					datalistdapter.handleToggleDeleteBtnClick(v);
				break;
			case R.id.deleteBtn:
				Object obj = v.getTag();
				doDelete(obj);
				break;
			}
		}
	};
	
	protected void loadDataToUI() {
		Exception exception = null;
		List<ISMS> allSms= null;
		try{
			allSms= ISMS.getALLISMS();
		}catch(Exception e){
			exception = e;
		}
		
		// On a failed reload the current adapter and its rows stay unchanged, and only the error
		// toast appears.
		if(exception!=null){
			exception.printStackTrace();
			AndroidUtils.toast(this, "加载短信数据出现异常，原因："+exception.getMessage());
			// A first load that fails shows an empty list.
			if(datalistdapter!=null)
				return;
			allSms=new ArrayList<ISMS>();
		}
		
		// Each load builds a fresh adapter, which also drops the remembered open delete button.
		datalistdapter = new DataListAdapter(this,listViewItemLayoutID,allSms);
		dataListView.setAdapter(datalistdapter);
	}
	
	/**
	 * Deletes from storage first and touches the list only when that succeeds, so a failed removal
	 * leaves the row in place with an error toast.
	 */
	protected void doDelete(Object obj){
		ISMS sms = (ISMS)obj;
			
		try{
			sms.remove();
		}catch(Exception e){
			AndroidUtils.toast(this, "短信删除失败，原因："+e.getMessage());
			return;
		}
		
		// The delete button is visible only on the open row, so after removing it the remembered
		// toggle is cleared too.
		datalistdapter.remove(sms);
		dataListView.invalidateViews();
		
		//重置删除按钮状态
		datalistdapter.resetToggleStatus();
		AndroidUtils.toast(this, "短信删除成功");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Clearing before the reload matters when the reload fails and the old adapter stays in
		// use.
		datalistdapter.resetToggleStatus();
		loadDataToUI();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.noWindowTitle(this);
		this.setContentView(R.layout.ydg_sms_mgr_activity);
		YDGUtils.setBackground(this);
		
		// Set before loadDataToUI below, which hands it to the adapter.
		listViewItemLayoutID = R.layout.ydg_sms_list_item;
		
		dataListView=(ListView)findViewById(R.id.accListView);
		switchBtn=(Button)findViewById(R.id.switchBtn);
		switchBtn.setOnClickListener(NavClickListener);
		
		loadDataToUI();
		
		YDGUtils.defaultTitlebar(this, "收支短信");
		
	}
	
	class DataListAdapter extends CustomerListAdapter<ISMS>{
		/**
		 * Toggle view of the row whose delete button is open, or null.
		 */
		View lastShowDeleteBtn;
		/**
		 * That row's rid as text, which lets getView find the open row again after views are
		 * recycled.
		 */
		String lastShowDeleteItemName;
		
		private LayoutInflater inflater;
		public DataListAdapter(Context context, int itemLayoutId,List<ISMS> allSms) {
			super(context, itemLayoutId, allSms);
			inflater= LayoutInflater.from(SmsMgrActivity.this);
		}
		
		/**
		 * Left empty, since rows are bound in getView.
		 */
		protected void render(ISMS item, View view) {	
		}

		public void resetToggleStatus(){
			lastShowDeleteBtn=null;
			lastShowDeleteItemName=null;
		}
		
		/**
		 * Toggling the open button again hides it and clears both remembered fields.
		 */
		public void switchToBrowseMode(){
			if(lastShowDeleteBtn!=null)
				this.handleToggleDeleteBtnClick(lastShowDeleteBtn);
		}
		
		public void handleToggleDeleteBtnClick(View v){
			// The toggle's tag is the BtnRef made in getView, and the paired delete button's tag
			// is the bound ISMS.
			BtnRef ref=(BtnRef)v.getTag();
			ref.showDelete=!ref.showDelete;
			ISMS item = (ISMS)ref.deleteBtn.getTag();
			ImageView goDeleteBtn=(ImageView)v;
			
			if(ref.showDelete){//show
				goDeleteBtn.setImageResource(R.drawable.ydg_edit);
				ref.deleteBtn.setVisibility(View.VISIBLE);
				
				//如果有已显示的，则自动隐藏
				if(lastShowDeleteBtn!=null&&lastShowDeleteBtn!=v){
					// Toggling the previous button hides it and, because it matches
					// lastShowDeleteBtn, clears both fields before they are set to this row. For
					// example, with rid 7 open, tapping rid 9's toggle hides 7's button, then
					// records 9's toggle and "9".
					this.handleToggleDeleteBtnClick(lastShowDeleteBtn);
				}
				
				lastShowDeleteBtn=v;
				lastShowDeleteItemName=""+item.rid;
				
			}else{//hide
				goDeleteBtn.setImageResource(R.drawable.ydg_edit_not);
				// The row counts as the remembered one by view or by rid, because a recycled view
				// may now hold a different item.
				ref.deleteBtn.setVisibility(View.GONE);
				
				if(lastShowDeleteBtn==v||(""+item.rid).equals(lastShowDeleteItemName)){
					//case: 如果是最后修改的Item则重置状态
					lastShowDeleteBtn=null;
					lastShowDeleteItemName=null;
				}
				
			}	
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ISMS item = getItem(position);
			// A new row view gets its listeners and a BtnRef once, and recycled views keep them
			// and are rebound below.
			if (convertView == null) {
				view=inflater.inflate(getItemLayoutId(), null);
				
				ImageView goToDeleteBtn = (ImageView)view.findViewById(R.id.gotoDeleteBtn);
				Button deleteBtn = (Button)view.findViewById(R.id.deleteBtn);
				goToDeleteBtn.setOnClickListener(NavClickListener);
				deleteBtn.setOnClickListener(NavClickListener);
				View smsArrowView=view.findViewById(R.id.smsArrowView);
				smsArrowView.setOnClickListener(NavClickListener);
				smsArrowView.setTag(item);
				
				BtnRef ref = new BtnRef();
				ref.deleteBtn=deleteBtn;
				goToDeleteBtn.setTag(ref);
				
			}else
				view = convertView;
			
			View gotoDeleteBtnContainer=view.findViewById(R.id.gotoDeleteBtnContainer);
			// The toggle column appears only in edit mode, and the arrow only in browse mode.
			gotoDeleteBtnContainer.setVisibility(editMode?View.VISIBLE:View.GONE);
			
			ImageView goToDeleteBtn = (ImageView)view.findViewById(R.id.gotoDeleteBtn);
			Button deleteBtn = (Button)view.findViewById(R.id.deleteBtn);
			
			goToDeleteBtn.setVisibility(editMode?View.VISIBLE:View.INVISIBLE);
			goToDeleteBtn.setImageResource(R.drawable.ydg_edit_not);
			
			BtnRef ref = (BtnRef)goToDeleteBtn.getTag();
			// Open state comes from the remembered rid, not from the view, so a recycled view
			// shows a delete button only if it now holds the open item.
			ref.showDelete = (lastShowDeleteItemName!=null 
					&& String.valueOf(item.rid).equals(lastShowDeleteItemName));
			
			deleteBtn.setVisibility(ref.showDelete?View.VISIBLE:View.GONE);
			// doDelete and handleToggleDeleteBtnClick read the item from this tag.
			deleteBtn.setTag(item);
			view.setTag(item);
			goToDeleteBtn.setImageResource(ref.showDelete?R.drawable.ydg_edit:R.drawable.ydg_edit_not);
			
			View smsArrowView=view.findViewById(R.id.smsArrowView);
			smsArrowView.setTag(item);
			smsArrowView.setVisibility(editMode?View.GONE:View.VISIBLE);
						
			TextView smsFromView = (TextView)view.findViewById(R.id.smsFromView);
			TextView smsContentView = (TextView)view.findViewById(R.id.smsContentView);
			TextView dateView = (TextView)view.findViewById(R.id.dateView);
			TextView moneyView = (TextView)view.findViewById(R.id.moneyView);
			
			smsFromView.setText("号码： "+item.sFrom);
			smsContentView.setText(item.content);
			// item.date is read as epoch milliseconds by Date.
			dateView.setText(TimeUtils.descript(new Date(item.date)));
			moneyView.setText("￥:"+item.money);
			
			
			return view;
		}
		
	}
	
}
