/*
 * Screen for recording a new transfer between two accounts, or editing an existing one. onCreate
 * binds the views and listeners, then analyzeIntentData fills the selection fields either from the
 * Trans passed in the intent or from the last transfer's defaults in Config, and loadDataToUI
 * builds the account wheels and shows those values. Wheel changes and field taps keep cAccountName
 * and cOutAccountName in step with the text views. saveTrans validates them, stores or updates the
 * Trans, and then records both accounts in Config as the next defaults.
 */
package com.synenor.ydg;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Config;
import com.synenor.store.Rate;
import com.synenor.store.Trans;
import com.synenor.utils.Constants;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.FileUtils;
import com.dravevex.utils.StringUtils;
import com.dravevex.utils.TimeUtils;

import java.util.Date;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class TransferRecordOrEditBillActivity extends BaseRecordActivity {
	private WheelView accOutWheel;
	private WheelView accInWheel;
	private TextView accOutView;
	private TextView accInView;
	@Override
	public void saveTrans() {
		String money = moneyVeiw.getText().toString();
		if(StringUtils.isBlank(money)) {
			AndroidUtils.toast(this, "请输入金额");
			return;
		}
		
		if(!Trans.validateMoney(money)){
			AndroidUtils.toast(this, "您输入的金额格式不正确，请重新输入！");
			return;
		}		

		String itemName = accOutView.getText().toString();
		if(StringUtils.isBlank(itemName)) {
			AndroidUtils.toast(this, "请选择转出账户");
			return;
		}
		
		String accName = accInView.getText().toString();
		if(StringUtils.isBlank(accName)) {
			AndroidUtils.toast(this, "请选择转入账户");
			return;
		}
		
		if("无".equals(cAccountName) && "无".equals(cOutAccountName)) {
			AndroidUtils.toast(this, "转出账户和转入账户不能全为“无”");
			return;
		}
		
		if(cAccountName.equals(cOutAccountName)){
			AndroidUtils.toast(this, "转出账户和转入账户不能相同");
			return;
		}
		
		// The rates are compared only when both accounts have one, so a missing rate on either
		// side lets the transfer through.
		Rate outRate = CacheManager.accCache.getRate(cOutAccountName);
		Rate inRate = CacheManager.accCache.getRate(cAccountName);
		if(outRate != null && inRate != null && !(outRate.name.equals(inRate.name))) {
			AndroidUtils.toast(this, "两个账户币种不同，不能转账");
			return;
		}
			
		transObj.type = cType;
		// The outgoing account is kept in itemName and the incoming one in accountName;
		// analyzeIntentData reads them back the same way.
		transObj.itemName = cOutAccountName;
		transObj.accountName = cAccountName;
		transObj.money = Double.parseDouble(money);
		transObj.setDescription(descView.getText().toString());
		transObj.setDate(cDate.getTime());
		// The rate comes from the incoming account, unless that is "无", in which case the outgoing
		// account supplies it.
		Rate rate = CacheManager.accCache.getRate("无".equals(transObj.accountName) ? transObj.itemName : transObj.accountName);
		transObj.rate = rate.rate;
		transObj.rateSign = rate.sign;
		transObj.month = TimeUtils.getChineseMonth(cDate);
		transObj.setCreateDate(System.currentTimeMillis());
		// A non-null newPic means the picture was changed in this session: the old file is
		// deleted, then the clear flag stores no picture and any other value becomes the new file
		// name.
		if(null != newPic) {
			if(transObj.hasPic()) {
				FileUtils.delSDFile(transObj.getFullPicFileName());
			}
			transObj.picFileName = newPic.equals(Constants.IMAGE_CLEAR_FLAG) ? null : newPic;
		}
		
		try {
			if(!isEditMode) {
				transObj.store();
			} else {
				transObj.update();
			}
		} catch(Exception e) {
			AndroidUtils.toast(this, "保存数据失败，原因：" + e.getMessage());
			return;
		}
		
		// Saving the defaults is best effort: a failure is only printed, and the transfer still
		// counts as saved.
		try {
			Config config = Config.load();
			
			if(null == config) {
				config = new Config();
			}
			
			config.tranInAccount = cAccountName;  // 保存转账时的默认转入和转出账户
			config.tranOutAccount = cOutAccountName;
			Config.storeOrUpdate(config);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		AndroidUtils.toast(this, "保存数据成功！");
		finish();
	}
	
	/**
	 * Fills the incoming wheel with every account name, plus a trailing "无" entry when hasNull is
	 * set, then selects cAccountName. For example, accounts {A, B, C} give {A, B, C, 无}, with "无"
	 * at index 3. The listener is detached during the reset and attached again afterwards, so
	 * change events from the reset do not reach it.
	 */
	private void setupAccWheel(boolean hasNull) {
		accInWheel.removeChangingListener(accWheelChangedListener);
		String[] accs = CacheManager.accCache.getAllAccountNameByImplicityOrder();
		String[] accList = accs;
		if(hasNull) {
			accList = new String[accs.length + 1];	// 加一个“无”项
			System.arraycopy(accs, 0, accList, 0, accs.length);
			accList[accList.length - 1] = "无";
		}
		accInWheel.setAdapter(new ArrayWheelAdapter<String>(accList));
		accInWheel.setCurrentItemObject(cAccountName, true);
		accInWheel.addChangingListener(accWheelChangedListener);
	}
	
	/**
	 * Same as setupAccWheel, but for the outgoing wheel and cOutAccountName.
	 */
	private void setupOutAccWheel(boolean hasNull) {
		accOutWheel.removeChangingListener(accWheelChangedListener);
		String[] accs = CacheManager.accCache.getAllAccountNameByImplicityOrder();
		String[] accList = accs;
		if(hasNull) {
			accList = new String[accs.length + 1];	// 加一个“无”项
			System.arraycopy(accs, 0, accList, 0, accs.length);
			accList[accList.length - 1] = "无";
		}
		accOutWheel.setAdapter(new ArrayWheelAdapter<String>(accList));
		accOutWheel.setCurrentItemObject(cOutAccountName, true);
		accOutWheel.addChangingListener(accWheelChangedListener);
	}

	private void setupInOutAccountWheel() {
		setupAccWheel(true);
		setupOutAccWheel(true);
	}
	
	/**
	 * Must run after analyzeIntentData, because it shows the c-fields that method sets.
	 */
	private void loadDataToUI() {
		setupDateWheel();
		setupInOutAccountWheel();
		dateView.setText(TimeUtils.format(cDate));
		accOutView.setText(cOutAccountName);
		accInView.setText(cAccountName);	
		moneyInput.setInitValue(cMoney);	
		moneyVeiw.setText(cMoney);
		accInView.setText(cAccountName);
		descView.setText(cDesc); 
		if(isEditMode){
			// In edit mode the currency sign follows the same fallback as the rate in saveTrans:
			// the outgoing account is used when the incoming one is "无".
			ydgSignView.setBackgroundResource(CacheManager.accCache.getRateSignImage("无".equals(cAccountName) ? cOutAccountName : cAccountName));	
			handleEditPicOnInit();
		} else {
			ydgSignView.setBackgroundResource(CacheManager.accCache.getRateSignImage(cAccountName));	
		}
	}
	
	/**
	 * Expects intent extras with an "editMode" flag and, in edit mode, a Trans under "transObj".
	 * The amount is shown with 2 decimals.
	 */
	private void analyzeIntentData() {
		Bundle extras = this.getIntent().getExtras();
		isEditMode = extras.getBoolean("editMode");
		if(isEditMode){
			transObj = (Trans)extras.get("transObj");
			cType = transObj.type;
			cOutAccountName = transObj.itemName;
			cAccountName = transObj.accountName;
			cMoney = AndroidUtils.plainDescDouble(transObj.money, 2);
			cDesc = transObj.description;
			cDate = new Date(transObj.date);
		} else {
			transObj = new Trans();
			cDate = new Date();	// 初始账条日期为当前日期	
			
			try {
				// With no stored config, both account names stay empty, and tapping a field later
				// picks the wheel's first entry.
				Config config = Config.load();
				if(null != config) {
					cOutAccountName = config.tranOutAccount;
					cAccountName = config.tranInAccount;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * These fields hold the current selections. The wheel listener and the tap listener write
	 * them, and saveTrans reads them.
	 */
	private String cAccountName = "";	// 转入账户
	private String cOutAccountName = ""; // 转出账户
	private String cType = Trans.TYPE_TRANS; // 账条类别：转账
	/**
	 * Works out which wheel changed from its view id. Only the incoming wheel updates the currency
	 * sign image.
	 */
	class AccWheelChangedListener implements OnWheelChangedListener {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			String item = wheel.getAdapter().getItem(newValue);
			switch (wheel.getId()) {
			case R.id.accOutWheel:
				cOutAccountName = item;
				accOutView.setText(item);
				break;
			case R.id.accInWheel:
				cAccountName = item;
				accInView.setText(item);	
				ydgSignView.setBackgroundResource(CacheManager.accCache.getRateSignImage(item));	
				break;
			}
		}
	}
	
	private AccWheelChangedListener accWheelChangedListener = new AccWheelChangedListener();
	ViewGroup accOutWheelPanel;
	ViewGroup accInWheelPanel;
	
	@Override
	protected void onRestart() {
		super.onRestart();		
		// Rebuilds the wheels on return, so the account list and the selections are refreshed.
		// The amount and note typed so far are kept.
		cMoney = moneyVeiw.getText().toString();
		cDesc = descView.getText().toString();
		loadDataToUI();
	}
	@Override
	public int getContentId() {
		return R.layout.ydg_transfer_or_edit_bill_activity;
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accInView = (TextView)findViewById(R.id.accInET);
		accOutView = (TextView)findViewById(R.id.accOutET);
		// descView, dateView, moneyVeiw and the panels used here come from BaseRecordActivity,
		// presumably set up by super.onCreate.
		AndroidUtils.boldText(accInView, accOutView, descView, (TextView)findViewById(R.id.title));
		accInWheel = (WheelView)findViewById(R.id.accInWheel);
		accOutWheel = (WheelView)findViewById(R.id.accOutWheel);
		accInWheel.addChangingListener(accWheelChangedListener);
		accOutWheel.addChangingListener(accWheelChangedListener);		
		accInView.setOnClickListener(wheelSwitchListener);
		accOutView.setOnClickListener(wheelSwitchListener);
		dateView.setOnClickListener(wheelSwitchListener);
		findViewById(R.id.itemLabel).setOnClickListener(wheelSwitchListener);
		moneyVeiw.setOnClickListener(wheelSwitchListener);
		accInWheelPanel = (ViewGroup)findViewById(R.id.accInWheelPanel);
		accOutWheelPanel = (ViewGroup)findViewById(R.id.accOutWheelPanel);
		// These four panels are the ones showWheel chooses among.
		allWheels = new ViewGroup[] {accInWheelPanel, accOutWheelPanel, datePickPanel, moneyInputPanel};
		analyzeIntentData();
		loadDataToUI();
	}
	
	private View.OnClickListener wheelSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          switch (v.getId()) {
            case R.id.accOutET:
            // The item label also opens the outgoing account wheel.
            case R.id.itemLabel:
            	// Tapping with no account chosen commits the wheel's first entry right away, so
            	// the field never stays blank once opened. Otherwise the wheel is moved to the
            	// stored name.
            	if(StringUtils.isBlank(cOutAccountName)) {
            		accOutWheel.setCurrentItem(0);
            		cOutAccountName = accOutWheel.getCurrentItemObject();
            		accOutView.setText(cOutAccountName);
            	} else {
            		accOutWheel.setCurrentItemObject(cOutAccountName);
            	}
            	showWheel(accOutWheelPanel);
            	break;
            case R.id.accInET:
            	if(StringUtils.isBlank(cAccountName)) {
            		accInWheel.setCurrentItem(0);
            		cAccountName = accInWheel.getCurrentItemObject();
            		accInView.setText(cAccountName);
            	} else {
            		accInWheel.setCurrentItemObject(cAccountName);
            	}
            	showWheel(accInWheelPanel);
            	break;
            case R.id.dateET:
              showWheel(datePickPanel);
              break; 
            case R.id.moneyET:
              showWheel(moneyInputPanel);
              break;  
          }
        }
      };

    
}
