/*
 * Fetches a user's data from the server and applies it locally: income and expense items,
 * accounts, reminder schedules and exchange rates, each chosen by a checkbox. The download button
 * starts an AsyncWorker whose doWork runs download. download validates the inputs, saves them into
 * config, hashes the password with MD5 and then runs the selected steps in a fixed order, stopping
 * at the first that returns false. Each step sends a request carrying the name and hashed password
 * through ApplicationEx.postHttpMsg, treats a blank reply as failure, parses it with
 * Response.getResponse and checks isOk before using the data.
 */
package com.synenor.ydg.datasync;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.message.base.Response;
import com.synenor.message.request.DAccountItemRequest;
import com.synenor.message.request.DRateRequest;
import com.synenor.message.request.DScheduleRequest;
import com.synenor.message.response.DAccountItemResponse;
import com.synenor.message.response.DRateResponse;
import com.synenor.message.response.DScheduleResponse;
import com.synenor.store.Account;
import com.synenor.store.Config;
import com.synenor.store.InItem;
import com.synenor.store.OutItem;
import com.synenor.store.Rate;
import com.synenor.store.ScheControl;
import com.synenor.store.Schedule;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.synenor.ydg.base.ApplicationEx;
import com.synenor.ydg.version.VersionControl;
import com.dravevex.common.AsyncSupportActivity;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.MD5;
import com.dravevex.utils.StringUtils;

import java.util.List;

public class DownloadActivity extends AsyncSupportActivity {
	private EditText userNameView;
	private EditText passwordView;
	private TextView msgPanelView;
	private Button downloadBtn;
	/**
	 * Loaded in onCreate to prefill the fields; when load returns null, a new Config is used
	 * instead, and download writes the entered name and password back into it.
	 */
	private Config config;
	
	@Override
	protected void doWork() {
		download();
	}
	
	/**
	 * Unlike the other steps, schedules are not merged: every local Schedule row is deleted and
	 * replaced by the downloaded list. A response that is not ok shows the server description and
	 * then throws, so the catch also shows a translated failure line and the method returns false.
	 */
	private boolean downloadSchedule(String userName, String md5pwd){
		String onGoingMsg = "提醒数据下载中...";

		showProcessingMsg(onGoingMsg);
		
		ApplicationEx exapp = ((ApplicationEx) getApplication());
		
		boolean success;
		try {
			DScheduleRequest req = new DScheduleRequest();
			req.setDescription("下载提醒");
			req.setName(userName);
			req.setPassword(md5pwd);
			String respXML = exapp.postHttpMsg(req.getRequestXML());
			if(StringUtils.isBlank(respXML)){
				throw new Exception("服务器返回为空");
			}
			DScheduleResponse resp = (DScheduleResponse)Response.getResponse(respXML);
			if(!resp.isOk()){
				showProcessingMsg("提醒数据下载失败！\n失败原因：服务端返回："+resp.getDescription(), onGoingMsg);
				throw new Exception(resp.getDescription());
			}
			List<Schedule> schedules = resp.getSchedules();
			StoreManager.deleteAll(Schedule.DUMY);
			StoreManager.insertAll(schedules);
			ScheControl.updateScheDate(-1L);
			
			showProcessingMsg("提醒数据下载完成(" +schedules.size()+")。",onGoingMsg);
			success = true;
		} catch(Exception e) {
			showProcessingMsg("提醒数据下载失败！\n失败原因："+YDGUtils.translateNetworkErrMsg(e.getMessage()), onGoingMsg);
			success = false;
		}
		return success;
	}
	/**
	 * Shared by the item and account steps because one DAccountItemRequest returns both. It throws
	 * on a blank reply or a response that is not ok, and leaves all progress messages to the
	 * caller.
	 */
	private DAccountItemResponse downloadItemAccInternal(String userName, String md5pwd) throws Exception{
		ApplicationEx exapp = ((ApplicationEx) getApplication());
		DAccountItemRequest req = new DAccountItemRequest();
		req.setName(userName);
		req.setPassword(md5pwd);
		String respXML = exapp.postHttpMsg(req.getRequestXML());
		if(StringUtils.isBlank(respXML)){
			throw new Exception("服务器返回为空。");
		}
		DAccountItemResponse resp = (DAccountItemResponse)Response.getResponse(respXML);
		if(!resp.isOk()){
			throw new Exception(resp.getDescription());
		}
		return resp;
	}
	/**
	 * Items and accounts come from one response, so when both boxes are checked only one request
	 * is sent. A failure in the item part returns false at once, which skips the account part and
	 * every later step.
	 */
	private boolean downloadItemAcc(String userName, String md5pwd){
		CheckBox itemCk = (CheckBox)findViewById(R.id.itemCk);
		CheckBox accCk = (CheckBox)findViewById(R.id.accCk);
		
		String itemOnGoingMsg = "科目数据下载中…";
		String accOnGoingMsg = "账户数据下载中…";
		
		DAccountItemResponse resp = null;
		
		if(itemCk.isChecked()){
			showProcessingMsg(itemOnGoingMsg);
			try{
				resp = downloadItemAccInternal(userName, md5pwd);
				List<InItem> iis = resp.getInItems();
				List<OutItem> ois = resp.getOutItems();
				CacheManager.inItemCache.merge(iis);
				CacheManager.outItemCache.merge(ois);
				showProcessingMsg("科目数据下载完成。收入科目(" +iis.size() + ") 支出科目("+ois.size()+")。", itemOnGoingMsg);
			}catch(Exception e){
				showProcessingMsg("科目数据下载失败：\n失败原因："+YDGUtils.translateNetworkErrMsg(e.getMessage()), itemOnGoingMsg);
				return false;
			}
		}
		if(accCk.isChecked()){
			showProcessingMsg(accOnGoingMsg);
			try{
				// reuse the response if the item download already fetched it
				if(resp == null){
					resp = downloadItemAccInternal(userName, md5pwd);
				}
				List<Account> accs = resp.getAccouts();
				CacheManager.accCache.merge(accs);
				// A null account list is shown as a count of zero.
				showProcessingMsg("账户数据下载完成(" + (accs == null ? 0 : accs.size()) + ")。", accOnGoingMsg);
			}catch(Exception e){
				showProcessingMsg("账户数据下载失败：\n失败原因："+YDGUtils.translateNetworkErrMsg(e.getMessage()), accOnGoingMsg);
				return false;
			}
		}
		return true;
	}

	private boolean downloadRate(String userName, String md5pwd){
		String onGoingMsg = "汇率数据下载中...";
		showProcessingMsg(onGoingMsg);
		ApplicationEx exapp = ((ApplicationEx) getApplication());
		boolean success;
		try {
			DRateRequest req = new DRateRequest();
			req.setDescription("下载汇率");
			req.setName(userName);
			req.setPassword(md5pwd);
			String respXML = exapp.postHttpMsg(req.getRequestXML());
			if(StringUtils.isBlank(respXML)){
				throw new Exception("服务器返回为空");
			}
			
			DRateResponse resp = (DRateResponse)Response.getResponse(respXML);
			if(!resp.isOk()){
				// Here a response that is not ok does not throw; it only sets success to false, so
				// the catch below handles only transport and parsing errors.
				showProcessingMsg("汇率数据下载失败！\n失败原因："+YDGUtils.translateNetworkErrMsg(resp.getDescription()), onGoingMsg);
				success = false;
			}else{
				List<Rate> rates = resp.getRates();
				CacheManager.rateCache.merge(rates);
				// The number shown is the count of rate names held in rateCache after the merge,
				// not the size of the downloaded list, so it reflects the whole cache rather than
				// only this reply.
				showProcessingMsg("汇率数据下载完成(" +CacheManager.rateCache.getAllRateName().length+ ")。", onGoingMsg);
				success = true;
			}
		} catch(Exception e) {
			showProcessingMsg("汇率数据下载失败！\n失败原因："+YDGUtils.translateNetworkErrMsg(e.getMessage()), onGoingMsg);
			success = false;
		}
		return success;
	}
	
	/**
	 * Checks run in order: blank name, blank password, then no checkbox selected. Each failed
	 * check shows a toast and returns before anything is saved or sent.
	 */
	private void download(){
		String userName = userNameView.getText().toString();
		String password = passwordView.getText().toString();
		if(StringUtils.isBlank(userName)){
			toast("请输入用户名");
			return;
		}
		if(StringUtils.isBlank(password)){
			toast("请输入密码");
			return;
		}
		CheckBox itemCk = (CheckBox)findViewById(R.id.itemCk);
		CheckBox accCk = (CheckBox)findViewById(R.id.accCk);
		CheckBox scheduleCk = (CheckBox)findViewById(R.id.scheduleCk);
		CheckBox rateCk = (CheckBox)findViewById(R.id.rateCk);
		if(!itemCk.isChecked() && !accCk.isChecked() && !scheduleCk.isChecked() && !rateCk.isChecked()){
			toast("请至少选择一种下载类型。");
			return;
		}
		config.setUserName(userName);
		config.setPassword(password);
		try {
			// A failure to store the config is only printed, and the download still goes on.
			Config.storeOrUpdate(config);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The requests carry only this hash of the password.
		String md5pwd = MD5.toMD5(password);
		
		showTitle("数据下载");
		clearMsg();
		
		// stop at the first failed step
		if((itemCk.isChecked() || accCk.isChecked()) && !downloadItemAcc(userName, md5pwd)){
			return;
		}
		if(scheduleCk.isChecked() && !downloadSchedule(userName, md5pwd)){
			return;
		}
		if (rateCk.isChecked() && !downloadRate(userName, md5pwd)){
			return;
		}
		showProcessingMsg("下载已经完成，您可以进行其他操作！");
		
	}
	protected void showProcessingTitle(String title) {
		showTitle(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.noWindowTitle(this);// 隐藏标题
		AndroidUtils.noExplicityInputMethod(DownloadActivity.this);// 默认隐藏输入窗口

		setContentView(R.layout.ydg_download_activity);

		YDGUtils.setBackground(this);
		YDGUtils.defaultTitlebar(this, "数据下载");
		
		findViewById(R.id.switchBtn).setVisibility(View.GONE);
		
		userNameView = (EditText)findViewById(R.id.userName);
		passwordView = (EditText)findViewById(R.id.passowrd);
		
		msgPanelView = (TextView) findViewById(R.id.msgPanel);
		
		downloadBtn = (Button) findViewById(R.id.downloadBtn);
		try{
			config = Config.load();
			if(config != null){
				// Prefills both fields from the saved config so that a repeat download needs no
				// retyping.
				userNameView.setText(config.userName);
				passwordView.setText(config.password);
			}else{
				config = new Config();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isWorking is raised before the worker starts, so further taps while a download
				// runs are ignored.
				if (!isWorking) {
					isWorking = true;
					new AsyncWorker().start();
				}
			}
		});
		
		View regBtn = findViewById(R.id.regBtn);
		regBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidUtils.browse(VersionControl.CONFIG.REG_URL, DownloadActivity.this);
			}
		});
	}

	@Override
	public TextView getMsgPanelView() {
		return (TextView)findViewById(R.id.msgPanel);
	}
	@Override
	public TextView getMsgPanelTitleView() {
		return (TextView)findViewById(R.id.msgPanelTitle);
	}
}
