/*
 * Records a new bill entry or edits an existing one, as income, expense or transfer. onCreate
 * binds the views and listeners, then analyzeIntentData fills the c-prefixed state from the
 * intent's Trans or from stored Config defaults, and loadDataToUI pushes that state into the
 * wheels and text views. The type radio buttons call switchTransType, which rebuilds the item and
 * account wheels, and the wheel listeners write each pick back into the state fields. saveTrans
 * checks the shown text, copies the state into transObj, stores or updates it, removes a source
 * SMS, remembers defaults for new entries and closes the screen. In transfer mode the item slot
 * holds the outgoing account and the account slot holds the incoming one.
 */
package com.synenor.ydg;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.cache.ItemCache;
import com.synenor.store.Config;
import com.synenor.store.ISMS;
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

/**
 * 记录或则编辑单笔账目明细
 * 不管是新增还是编辑模式，都将初始化数据放入cType以及cXXXItemName, cAccountName, cMoney, cDesc, cDate中，方便统一处理
 */
public class RecordOrEditBillActivity extends BaseRecordActivity {
	/**
	 * Checking one of these from code fires typeSwitchListener when the group's checked state
	 * changes, so loadDataToUI can run switchTransType through them.
	 */
	private RadioButton inbillBtn;
	private RadioButton outbillBtn;
	private RadioButton transbillBtn;
	
	private TextView accView;
	private TextView itemView;
	private TextView itemLabel;
	
	private WheelView accWheel;
	private WheelView level1ItemWheel;
	private WheelView level2ItemWheel;

	ViewGroup accWheelPanel;
	ViewGroup itemWheelPanel;
	
	/**
	 * When true, saving uses store() even in edit mode, removes the intent's "sms" extra
	 * afterwards, and loading shows the CNY sign image.
	 */
	private boolean fromSMS;
	private Config config;
	
	/**
	 * Both listeners are created once and re-attached as wheels are rebuilt; setupAccWheel
	 * detaches its listener while replacing the adapter so the rebuild does not overwrite
	 * cAccountName.
	 */
	private ItemWheelChangedListener itemWhellChangedListener = new ItemWheelChangedListener();
	private AccWheelChangedListener accWheelChangedListener = new AccWheelChangedListener();
	
	/**
	 * Chosen account; in transfer mode this is the incoming account, and "无" means no account on
	 * that side.
	 */
	private String cAccountName = "";	
	
	//如果是转账的情况下，存储下转出的账户，方便界面重绘
	private String cOutAccountName = "";	
	
	/**
	 * Compared against Trans.TYPE_IN, TYPE_OUT and TYPE_TRANS to pick the mode; anything not in or
	 * out is treated as transfer when loading the radio buttons.
	 */
	private String cType = "out";
	//界面上显示的当前的itemName
	private String cItemName = "";
	
	//为了方便当从转账切换收入或则支出的类型的时候，之前选择的科目分类能够显示到界面上，就用这两个变量来中转下
	private String cInItemName = "";
	private String cOutItemName = "";
	
	/**
	 * 为true时账户wheel的选择写入账户，否则写入转出账户
	 */
	private boolean defaultAccWheelMode = true;
	
	private View.OnClickListener wheelSwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.moneyET:
				showWheel(moneyInputPanel);	
				break;
			case R.id.itemET:
			case R.id.itemLabel:
				// The first time, the outgoing account is taken from whatever the account wheel
				// currently shows; later clicks move the wheel back to the saved one. With
				// defaultAccWheelMode false, AccWheelChangedListener writes into cOutAccountName
				// and itemView instead.
				if(isTransferMode()){
					// In a transfer the item slot holds the outgoing account, picked on the account wheel.
					defaultAccWheelMode = false;
					if(StringUtils.isBlank(cOutAccountName)){
						cOutAccountName = accWheel.getCurrentItemObject();
						itemView.setText(cOutAccountName);
					}else{
						accWheel.setCurrentItemObject(cOutAccountName);
					}
					showWheel(accWheelPanel);
					break;
				}
				showWheel(itemWheelPanel);
				// Resolves cItemName from the per-type remembered name, picking a default when
				// that is blank.
				setupItemView();
				break;
				
			case R.id.dateET:				
				showWheel(datePickPanel);				
				break;
			case R.id.accET:
				// Switches the wheel back to writing the incoming account; setupAccView then reads
				// the wheel's current item back, so cAccountName matches what the wheel shows.
				defaultAccWheelMode = true;
				accWheel.setCurrentItemObject(cAccountName);
				showWheel(accWheelPanel);
				setupAccView();
				accView.setText(cAccountName);
				break;
			default:
				break;
			}
		}	
		
	};

	/**
	 * The remembered per-type item is copied into cItemName before switching so the wheels open on
	 * the previous pick; transfer leaves it, since its item slot shows cOutAccountName.
	 */
	private RadioGroup.OnCheckedChangeListener typeSwitchListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
				case R.id.inbillBtn:
					cItemName = cInItemName;
					switchTransType(Trans.TYPE_IN);
					break;
					
				case R.id.outbillBtn:
					cItemName = cOutItemName;
					switchTransType(Trans.TYPE_OUT);	
					break;
					
				case R.id.transbillBtn:
					switchTransType(Trans.TYPE_TRANS);	
					break;
					
				default :
					break;
			}
		}
	};	
	
	@Override
	public void saveTrans(){
		String money = moneyVeiw.getText().toString();
		if(StringUtils.isBlank(money)){
			AndroidUtils.toast(RecordOrEditBillActivity.this, "请输入金额");
			return;
		}
		if(!Trans.validateMoney(money)){
			AndroidUtils.toast(RecordOrEditBillActivity.this, "您输入的金额格式不正确，请重新输入！");				
			return;
		}
		
		String itemName = itemView.getText().toString();
		if(StringUtils.isBlank(itemName)){
			AndroidUtils.toast(RecordOrEditBillActivity.this, isTransferMode()?"请选择转出账户":"请选择科目分类");
			return;
		}

		String accName = accView.getText().toString();
		if(StringUtils.isBlank(accName)){
			AndroidUtils.toast(RecordOrEditBillActivity.this, isTransferMode()?"请选择转入账户":"请选择账户");
			return;
		}
		
		//转账的时候的一些检测
		if(isTransferMode()){
			// A transfer may have "无" on one side only; for example, "无" to an account is
			// accepted, but "无" on both sides is rejected.
			if("无".equals(cAccountName) 
					&& "无".equals(cOutAccountName)){
				AndroidUtils.toast(RecordOrEditBillActivity.this, "请选择一个转入或者转出账户");
				return;				
			}
			if(cAccountName.equals(cOutAccountName)){
				AndroidUtils.toast(RecordOrEditBillActivity.this, "转入与转出不能是同一个账户");
				return;
			}
			
			//必须是同一类型的账户
			Rate r1 = CacheManager.accCache.getRate(cOutAccountName);
			Rate r2 = CacheManager.accCache.getRate(cAccountName);
			// If either rate lookup returns null, the currency comparison is skipped.
			if(!(r1==null || r2==null)){
				if(!r1.name.equals(r2.name)){
					AndroidUtils.toast(RecordOrEditBillActivity.this, "转入与转出的账户必须是同一币种的账户");
					return;
				}
			}
			
		}
		
		transObj.type = cType;
		// A transfer keeps its outgoing account in itemName, which analyzeIntentData reads back
		// into cOutAccountName when editing.
		transObj.itemName = isTransferMode()?cOutAccountName: (cItemName);
		
		transObj.accountName = cAccountName;
		transObj.money = Double.parseDouble(money);
		
		transObj.setDescription(descView.getText().toString());
		transObj.setDate(cDate.getTime());
		
		// When the incoming account is "无", the rate comes from itemName, which is the outgoing
		// account in a transfer.
		Rate rate = CacheManager.accCache.getRate("无".equals(transObj.accountName)?transObj.itemName:transObj.accountName);
		transObj.rate = rate.rate;
		transObj.rateSign = rate.sign;
		transObj.month = TimeUtils.getChineseMonth(cDate);			
		transObj.setCreateDate(System.currentTimeMillis());
		
		//处理图片的问题
		if(newPic != null){
			// A non-null newPic means the picture changed: the old file is deleted, and
			// IMAGE_CLEAR_FLAG clears the reference instead of naming a new file.
			if(transObj.hasPic()){
				FileUtils.delSDFile(transObj.getFullPicFileName());
			}
			transObj.picFileName = newPic.equals(Constants.IMAGE_CLEAR_FLAG) ? null : newPic;
		}
		
		try{
			// An entry opened from an SMS is written as a new record even in edit mode.
			if(isEditMode && !fromSMS)
				transObj.update();
			else 
				transObj.store();			
		}catch(Exception e){
			AndroidUtils.toast(RecordOrEditBillActivity.this, "保存数据失败，原因：" + e.getMessage());
			return ;
		}
		
		// The SMS is removed only after a successful save; a removal failure is printed and the
		// saved entry stands.
		if(fromSMS){
			ISMS sms = (ISMS)getIntent().getExtras().get("sms");
			if(sms != null)
				try {
					sms.remove();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		//如果是新增模式，就记录下选择的账户和收钱科目，用于新的记账的时候设置默认值
		if(!isEditMode){			
			// Only the current type's item is remembered: income writes inItem, while expense and
			// transfer both write outItem from cOutItemName. Failures here are printed and do not
			// block closing.
			try{		
				if(config == null)
					config = new Config();
				if(Trans.TYPE_IN.equals(cType))
					config.inItem = cInItemName;
				else
					config.outItem = cOutItemName;
				
				config.defAccount = cAccountName;
				
				Config.storeOrUpdate(config);			
			}catch(Exception e){
				e.printStackTrace();
			}		
		}
		
		AndroidUtils.toast(RecordOrEditBillActivity.this, "保存数据成功！");
		
		RecordOrEditBillActivity.this.finish();
	}
	
	private boolean isTransferMode(){
		return Trans.TYPE_TRANS.equals(cType);
	}
	
	private boolean isInMode(){
		return Trans.TYPE_IN.equals(cType);
	}
	
	private boolean isOutMode(){
		return Trans.TYPE_OUT.equals(cType);
	}

	/**
	 * With includeNullItem, "无" is put first, e.g. accounts [A, B] become ["无", A, B]; the wheel
	 * is then positioned on cAccountName.
	 */
	private void setupAccWheel(boolean includeNullItem){
		accWheel.removeChangingListener(accWheelChangedListener);
		String[] accs = CacheManager.accCache.getAllAccountName();
		String[] accList = accs;
		if(includeNullItem){
			accList = new String[accs.length + 1];
			System.arraycopy(accs, 0, accList, 1, accs.length);
			accList[0] = "无";
		}
		
		accWheel.setAdapter(new ArrayWheelAdapter<String>(accList));
		accWheel.setCurrentItemObject(cAccountName, true);
		accWheel.addChangingListener(accWheelChangedListener);							
	}
	
	/**
	 * Income uses inItemCache; expense and transfer use outItemCache. Level-2 entries come from
	 * cItemName's parent, or from the first level-1 entry when no parent is found, and are empty
	 * when there are no level-1 entries.
	 */
	private void setupItemWheelData(){		
		ItemCache itemCache;
		if(isInMode()){
			itemCache = CacheManager.inItemCache;
		}else{
			itemCache = CacheManager.outItemCache;
		}
		String[] level1ItemData = itemCache.getLevel1ByImplicityOrder_Name();
		level1ItemWheel.setAdapter(new ArrayWheelAdapter<String>(level1ItemData));
		String parentName = itemCache.getParentName(cItemName);
		String[] level2ItemData = level1ItemData.length==0?Constants.EMPTY_STRING_ARRAY:
			itemCache.getLevel2(parentName==null?level1ItemData[0]:parentName);
		level2ItemWheel.setAdapter(new ArrayWheelAdapter<String>(level2ItemData));
		
		level1ItemWheel.setCurrentItemObject(parentName, true, true);
		level2ItemWheel.setCurrentItemObject(cItemName, true, true);
						
		// Listeners are added only after the wheels are positioned.
		level1ItemWheel.addChangingListener(itemWhellChangedListener);
		level2ItemWheel.addChangingListener(itemWhellChangedListener);
	}	
	
	/**
	 * A blank remembered item defaults to the first level-2 entry under the first level-1 entry,
	 * or to that level-1 entry if it has no children, or to null if there are none; the result is
	 * stored back for its type.
	 */
	private void setupItemView(){
		cItemName = isInMode()?cInItemName:cOutItemName;
		
		if(StringUtils.isBlank(cItemName)){
			ItemCache itemCache;
			if(isInMode()){
				itemCache = CacheManager.inItemCache;
			}else{
				itemCache = CacheManager.outItemCache;
			}
			String[] level1ItemData = itemCache.getLevel1ByImplicityOrder_Name();
			if(level1ItemData.length == 0)
				cItemName = null;				
			else{				
				String[] level2ItemData = level1ItemData.length==0?Constants.EMPTY_STRING_ARRAY:
				itemCache.getLevel2ByImplicityOrder_Name(level1ItemData[0]);
				if(level2ItemData.length != 0)
					cItemName = level2ItemData[0];
				else
					cItemName = level1ItemData[0];					
			}
			
			if(isInMode())
				cInItemName = cItemName;
			else
				cOutItemName = cItemName;
		}
		itemView.setText(isTransferMode()?cOutAccountName:cItemName);
	}

	/**
	 * Reads the account from the wheel, so the wheel must already be rebuilt for the current type.
	 */
	private void setupAccView(){
		cAccountName = accWheel.getCurrentItemObject();	
		accView.setText(cAccountName);
		
		//显示一下对应账户的标志
		ydgSignView.setBackgroundResource(CacheManager.accCache.getRateSignImage(cAccountName));		
	}
	
	private void setupAccountWheelAndHint(){
		if(isTransferMode()){
			accView.setHint("转入账户:");
			setupAccWheel(true);
		}else{
			accView.setHint("请选择账户");
			setupAccWheel(false);
		}		
	}
	
	/**
	 * Order matters: setupItemView sets cItemName before setupItemWheelData positions on it, and
	 * the account wheel is rebuilt, with or without "无", before setupAccView reads its selection.
	 */
	private void switchTransType(String type){
		cType = type;
		defaultAccWheelMode = true;
		
		setupItemView();
		setupItemWheelData();
		setupAccountWheelAndHint();
		setupAccView();
		
		hideAllWheel();
		showWheel(moneyInputPanel, true);
	}
	
	/**
	 * Needs analyzeIntentData to have filled the state first.
	 */
	private void loadDataToUI(){
		setupDateWheel();
		setupAccountWheelAndHint();
		setupItemWheelData();
				
		dateView.setText(TimeUtils.format(cDate));
		
		itemView.setText(cItemName);
		
		moneyInput.setInitValue(cMoney);
		moneyVeiw.setText(cMoney);	
		
		accView.setText(cAccountName);
		descView.setText(cDesc);
		
		if(isInMode()){
			inbillBtn.setChecked(true);
		}else if(isOutMode()){
			outbillBtn.setChecked(true);
		}else{
			transbillBtn.setChecked(true);
		}
		
		if(isEditMode){
			ydgSignView.setBackgroundResource(fromSMS? R.drawable.ydg_money_cny: CacheManager.accCache.getRateSignImage(cAccountName));			
			handleEditPicOnInit();	
		}else
			ydgSignView.setBackgroundResource(CacheManager.accCache.getRateSignImage(cAccountName));
	}
	
	/**
	 * If Config.load fails, config stays null and a new entry starts without remembered defaults.
	 */
	private void analyzeIntentData(){
		try{
			config = Config.load();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Bundle data = getIntent().getExtras();			
		isEditMode = data.getBoolean("editMode");
		fromSMS = data.getBoolean("fromSMS");
		
		// Edit mode takes the Trans from the "transObj" extra; its itemName goes to the income
		// item, the outgoing account or the expense item according to its type.
		if(isEditMode){
			transObj = (Trans) data.get("transObj");
				
			cType = transObj.type;
			cAccountName = transObj.accountName;
			cMoney = AndroidUtils.plainDescDouble(transObj.money, 2);
			cDesc = transObj.description;
			cDate = new Date(transObj.date);
			cItemName = transObj.itemName;
			
			// A transfer's itemName is its outgoing account.
			if(Trans.TYPE_IN.equals(cType))
				cInItemName = cItemName;
			else if(Trans.TYPE_TRANS.equals(cType))
				cOutAccountName = cItemName;
			else
				cOutItemName = cItemName;
			
		}else{	
			transObj = new Trans();
			transObj.setType(Trans.TYPE_OUT);
			cDate = new Date();
			
			try{				
				if(config != null){
					cItemName = config.outItem;
					cInItemName = config.inItem;
					cOutItemName = config.outItem;
					
					cAccountName = config.defAccount;
				}
			}catch(Exception e){
				e.printStackTrace();
			}		
		}
		
		// With exactly one account, that account is chosen regardless of the intent or the stored
		// default.
		if(CacheManager.accCache.size()==1){
			cAccountName = CacheManager.accCache.getAllAccountName()[0];
		}
	}
	
	@Override
	protected int getContentId() {
		return R.layout.ydg_record_or_edit_bill_activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inbillBtn = (RadioButton) findViewById(R.id.inbillBtn);
		outbillBtn = (RadioButton) findViewById(R.id.outbillBtn);
		transbillBtn = (RadioButton) findViewById(R.id.transbillBtn);
		
		accView = (TextView) findViewById(R.id.accET);
		itemView = (TextView) findViewById(R.id.itemET);
		itemLabel = (TextView) findViewById(R.id.itemLabel);
		
		AndroidUtils.boldText(accView, itemView, descView);
				
		accWheel = (WheelView) findViewById(R.id.accWheel);		
		
		level1ItemWheel = (WheelView) findViewById(R.id.level1Item);
		level2ItemWheel = (WheelView) findViewById(R.id.level2Item);
				
		RadioGroup rg = (RadioGroup) findViewById(R.id.trans_type_tab_rg);
		rg.setOnCheckedChangeListener(typeSwitchListener);	
		
		itemWheelPanel = (ViewGroup)findViewById(R.id.itemWheelPanel);
		accWheelPanel = (ViewGroup)findViewById(R.id.accWheelPanel);
		datePickPanel = (ViewGroup)findViewById(R.id.datePickPanel);
		
		accView.setOnClickListener(wheelSwitchListener);
		dateView.setOnClickListener(wheelSwitchListener);
		itemView.setOnClickListener(wheelSwitchListener);
		itemLabel.setOnClickListener(wheelSwitchListener);
		
		moneyVeiw.setOnClickListener(wheelSwitchListener);	
		moneyInput.setBindTextView(moneyVeiw);
		
		allWheels = new ViewGroup[]{itemWheelPanel, accWheelPanel, datePickPanel, moneyInputPanel};
		
		analyzeIntentData();
		loadDataToUI();		
	}
	
	//账户或科目切换页面
	class AccWheelChangedListener implements OnWheelChangedListener{
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			String accName = wheel.getAdapter().getItem(newValue);
			// In default mode the pick sets the account and its sign image; otherwise it sets the
			// transfer's outgoing account shown in the item slot.
			if(defaultAccWheelMode){
				cAccountName = accName;
				accView.setText(accName);
				
				//显示一下对应账户的标志
				ydgSignView.setBackgroundResource(CacheManager.accCache.getRateSignImage(accName));
			}else{
				itemView.setText(accName);
				
				cOutAccountName = accName;
			}
		}
	}
	
	/**
	 * A level-1 change reloads the level-2 wheel from the cache for cType and jumps to its first
	 * entry; then the current pair decides the item.
	 */
	class ItemWheelChangedListener implements OnWheelChangedListener{
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if(wheel == level1ItemWheel){
				String level1Item = wheel.getItem(newValue);
				
				ItemCache icache = CacheManager.getItemCache(cType);
				String[] level2 = icache.getLevel2(level1Item);
				
				level2ItemWheel.setAdapter(new ArrayWheelAdapter<String>(level2));
				level2ItemWheel.setCurrentItem(0, true, true);
			}
			
			String level1Item = level1ItemWheel.getCurrentItemObject();
			String level2Item = level2ItemWheel.getCurrentItemObject();
			
			// A level-2 value of null means the chosen parent has no children, so the level-1 name
			// itself becomes the item; non-income types write cOutItemName.
			if(level2Item != null){
				itemView.setText(level2Item);
				
				if( Trans.TYPE_IN.equals(cType))
					cInItemName = level2Item;
				else
					cOutItemName = level2Item;		
				
				cItemName = level2Item;
			}else{
				itemView.setText(level1Item);
				
				if( Trans.TYPE_IN.equals(cType))
					cInItemName = level1Item;
				else
					cOutItemName = level1Item;		
				
				cItemName = level1Item;
			}		
		}		
	}
}
