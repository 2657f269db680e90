/*
 * Uploads locally stored bookkeeping data to a server in a fixed order of stages when the user
 * taps the upload button. The button starts an AsyncWorker, and doWork, the hook this activity
 * overrides from AsyncSupportActivity, runs upload. upload saves the entered credentials, hashes
 * the password with MD5, and then sends accounts, items, bills and finally the pictures of the
 * uploaded bills. It stops at the first stage that fails. Each stage builds a request, posts it
 * through the application object, parses the reply with Response.getResponse, and marks local data
 * as uploaded only when the reply is ok. Progress and failure reasons go to the message panel
 * through showProcessingMsg, whose views the two overridden getters supply.
 */
package com.synenor.ydg.datasync;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.message.base.Response;
import com.synenor.message.request.UAccoutRequest;
import com.synenor.message.request.UItemRequest;
import com.synenor.message.request.UPicRequest;
import com.synenor.message.request.UTransRequest;
import com.synenor.message.response.UAccountResponse;
import com.synenor.message.response.UItemResponse;
import com.synenor.message.response.UPicResponse;
import com.synenor.message.response.UTransResponse;
import com.synenor.store.Account;
import com.synenor.store.Config;
import com.synenor.store.InItem;
import com.synenor.store.OutItem;
import com.synenor.store.Trans;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.synenor.ydg.base.ApplicationEx;
import com.synenor.ydg.version.VersionControl;
import com.dravevex.common.AsyncSupportActivity;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.MD5;
import com.dravevex.utils.StringUtils;

import java.util.Iterator;
import java.util.List;

public class UploadActivity extends AsyncSupportActivity {
	/**
	 * Loaded in onCreate, or created empty when nothing is stored; upload writes the entered
	 * credentials into it before saving.
	 */
	private Config config;
	private EditText userNameView;
	private EditText passwordView;
	private RadioButton uploadNewRB;
	private Button uploadBtn;
	private TextView msgPanelView;
	
	
	/**
	 * Text shown in the panel before an upload starts; clearMsg in upload replaces it.
	 */
	private static final String BEFOR_MSG="1、本功能是将记账数据上传到银冬瓜服务器上。\n"
			+ "2、上传后，您可以通过银冬瓜PC版下载，在PC版上更好的浏览和分析。";
	
	
	@Override
	protected void doWork() {
		upload();
	}	
	
	/**
	 * Returns true only when the server answers ok, after the account cache's create type is
	 * updated; a blank reply, an error reply or an exception shows the reason in the panel and
	 * returns false, which makes upload stop.
	 */
	public boolean uploadAccounts(String uname,String md5pwd) {
		ApplicationEx exapp = (ApplicationEx) this.getApplication();
		try {
			List<Account> accounts = StoreManager.findAll(Account.DUMY);
			UAccoutRequest req = new UAccoutRequest();
			req.setName(uname);
			req.setPassword(md5pwd);
			req.setAccounts(accounts);
			String xml = req.getRequestXML();
			String respXML = exapp.postHttpMsg(xml);
			// Turning a blank reply into an exception routes it through the same catch and
			// network-error translation as connection failures.
			if (StringUtils.isBlank(respXML)) {
				throw new Exception("服务器返回为空。");
			}
			UAccountResponse resp = (UAccountResponse) Response.getResponse(respXML);
			
			if(resp.isOk()){
				CacheManager.accCache.updateCreateType();
				return true;
			} 
			showProcessingMsg("账户上传失败：\n失败原因："+resp.getDescription(), "记账数据上传准备中...");
		} catch (Exception e) {
			e.printStackTrace();
			showProcessingMsg("账户上传失败：\n失败原因："+YDGUtils.translateNetworkErrMsg(e.getMessage()), "记账数据上传准备中...");
		}
		return false;
	}
	
	/**
	 * Works like uploadAccounts, but sends income and expense items together in one request, and
	 * updates both item caches only when that single request succeeds.
	 */
	public boolean uploadItems(String uname,String md5pwd) {
		ApplicationEx exapp = (ApplicationEx) this.getApplication();
		try {
			List<InItem> initems = StoreManager.findAll(InItem.DUMY);
			List<OutItem> outitems = StoreManager.findAll(OutItem.DUMY);
			UItemRequest req = new UItemRequest();

			req.setName(uname);
			req.setPassword(md5pwd);
			req.setInItems(initems);
			req.setOutItems(outitems);
			String xml = req.getRequestXML();
			String respXML = exapp.postHttpMsg(xml);
			if (StringUtils.isBlank(respXML)) {
				throw new Exception("服务器返回为空。");
			}
			UItemResponse resp = (UItemResponse) Response.getResponse(respXML);

			if (resp.isOk()) {
				CacheManager.inItemCache.updateCreateType();
				CacheManager.outItemCache.updateCreateType();
				return true;
			}
			showProcessingMsg("科目上传失败：\n失败原因："+resp.getDescription(), "记账数据上传准备中...");
		} catch (Exception e) {
			e.printStackTrace();
			showProcessingMsg("科目上传失败：\n失败原因："+YDGUtils.translateNetworkErrMsg(e.getMessage()), "记账数据上传准备中...");
		}
		return false;
	}

	
	/**
	 * Returns the bills that were sent, so that their pictures can follow. Returns null when none
	 * match, and throws on any failure so that upload stops before pictures.
	 */
	private List<Trans> uploadTrans(String uname,String md5pwd) throws Exception{
		ApplicationEx exapp = (ApplicationEx) this.getApplication();
		String onGoingMsg="记账数据上传中...";
		showProcessingMsg(onGoingMsg);
		try {
			List<Trans> trans =null;
			// The radio button chooses the scope: only bills whose state equals Trans.STATE_NEW,
			// or every stored bill whatever its state.
			if(isUploadNew()){
				trans =  StoreManager.findByConditions(Trans.DUMY, "state=?", new String[]{""+Trans.STATE_NEW});
			}else{
				trans = StoreManager.findAll(Trans.DUMY);
			}
			
			
			if(trans==null||trans.isEmpty()){
				showProcessingMsg("当前条件下没有需要上传的记账数据。",onGoingMsg);
				return null;
			}else{
				UTransRequest req = new UTransRequest();
				req.setName(uname);
				req.setPassword(md5pwd);
				req.setDataList(trans);
				String xml = req.getRequestXML();
				String respXML = exapp.postHttpMsg(xml);
				if (StringUtils.isBlank(respXML)) {
					throw new Exception("服务器返回为空。");
				}
				UTransResponse resp = (UTransResponse) Response.getResponse(respXML);

				if (resp.isOk()) {
					showProcessingMsg("记账数据上传完成("+trans.size()+")。",onGoingMsg);
					// Bills are marked as uploaded only after the server has confirmed the
					// request.
					Trans.updateAll2UploadState(trans);
					return trans;
				}else{
					showProcessingMsg("记账数据上传失败：\n失败原因："+resp.getDescription(),onGoingMsg);
					// This throw lands in the catch below, which writes a second failure line and
					// rethrows to upload.
					throw new Exception("记账数据上传失");
				}
			}
		} catch (Exception e) {
			showProcessingMsg("记账数据上传失败:\n失败原因："+YDGUtils.translateNetworkErrMsg(e.getMessage()),onGoingMsg);
			throw e;
		}

	}
	/**
	 * Sends one request per bill that has a picture, and a failed picture does not stop the rest.
	 * Example: 5 bills, 3 with pictures, 1 rejected gives ok=2, fail=1, one line in failDesc and a
	 * result of false. A null list also returns false.
	 */
	private boolean uploadPic(List<Trans> trans,String uname, String md5pwd) {
		if (trans != null) {
			ApplicationEx exapp = (ApplicationEx) this.getApplication();

			String onGoingMsg = "记账图片上传中...";
			showProcessingMsg(onGoingMsg);
			int ok = 0;
			int fail = 0;
			StringBuffer failDesc = new StringBuffer();
			Iterator<Trans> it = trans.iterator();
			while (it.hasNext()) {
				Trans t = it.next();
				if (t.hasPic()) {
					try {
						
						UPicRequest req = new UPicRequest();
						req.setName(uname);
						req.setPassword(md5pwd);
						req.setPic(t.picFileName);
						// This stage posts through the request's own postToServer with the
						// application, not through postHttpMsg.
						String respXML = req.postToServer(exapp);

						if (StringUtils.isBlank(respXML)) {
							fail++;
							failDesc.append("\n图片"+t.picFileName+":服务器返回为空。");
							continue;
						}

						UPicResponse resp = (UPicResponse) Response.getResponse(respXML);


						if (!resp.isOk()) {
							fail++;
							failDesc.append("\n图片"+t.picFileName+":"+resp.getDescription());
							continue;
						}

						// Each bill is marked on its own success, so pictures that went through
						// are recorded even when others fail.
						t.updatePicUploadState();
						ok++;

					} catch (Exception e) {
						e.printStackTrace();
						failDesc.append("\n图片"+t.picFileName+":"+e.getMessage());
						fail++;
					}
				}
			}
			if(fail!=0){
				// All per-picture reasons go through the translation as one string, each on its
				// own line led by the file name.
				showProcessingMsg("记账图片上传失败：\n失败原因："+YDGUtils.translateNetworkErrMsg(failDesc.toString()),onGoingMsg);
				return false;
			}else{
				showProcessingMsg("记账图片上传完成("+ok+")。",onGoingMsg);
				return true;
			}

		}
		else{
			return false;
		}

	}
	
	

	/**
	 * Runs on the worker. Blank input ends with a toast and sends nothing; otherwise the stages
	 * run in order.
	 */
	private void upload() {
		String userName = userNameView.getText().toString();
		String password = passwordView.getText().toString();

		if(StringUtils.isBlank(userName)){
			toast("请输入用户名");
		}else if(StringUtils.isBlank(password)){
			toast("请输入密码");
		}else{
			clearMsg();
			showTitle("数据上传");
			config.setUserName(userName);
			config.setPassword(password);
			try{
				// A failure to save is only logged and the upload goes on.
				Config.storeOrUpdate(config);
			}catch(Exception e){
				e.printStackTrace();
			}
			// Requests carry only this MD5 hash, never the typed password.
			String md5pwd = MD5.toMD5(password);
			showProcessingMsg("记账数据上传准备中...");
			
			// Bills name their accounts and items, so they go only after both are uploaded.
			if(!uploadAccounts(userName, md5pwd) || !uploadItems(userName, md5pwd)){
				return;
			}
			// Clears the preparation messages so that the bill and picture messages replace them.
			clearMsg();
			List<Trans> trans = null;
			try{
				trans = uploadTrans(userName, md5pwd);
			}catch(Exception e){
				// uploadTrans has already shown the reason, so there is nothing left to report
				// here.
				return;
			}
			// When no bills matched, trans is null and uploadPic returns false, so the completion
			// message is not shown.
			if(uploadPic(trans, userName, md5pwd)){
				
				showProcessingMsg("上传已经完成，您可以进行其他操作！");
			}
				
			
		}		
	}
	
	private boolean isUploadNew(){
		// Reads the button from the view on every call; the uploadNewRB field is not used here.
		RadioButton rb =  (RadioButton)findViewById(R.id.uploadNewRB);
		return rb.isChecked();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.noWindowTitle(this);
        AndroidUtils.noExplicityInputMethod(this);
		setContentView(R.layout.ydg_upload_activity);
		YDGUtils.setBackground(this);
		YDGUtils.defaultTitlebar(this, "数据上传");
		findViewById(R.id.switchBtn).setVisibility(View.GONE);
		userNameView = (EditText)findViewById(R.id.userName);
		passwordView = (EditText)findViewById(R.id.passowrd);
		uploadNewRB = (RadioButton)findViewById(R.id.uploadNewRB);
		msgPanelView =(TextView)findViewById(R.id.msgPanel);
		msgPanelView.setText(BEFOR_MSG);
		
		
		try{
			// Stored credentials prefill the form; with none stored, a fresh Config is created for
			// upload to fill.
			config = Config.load();
			if(config!=null){
				userNameView.setText(config.userName);
				passwordView.setText(config.password);
			}else{
				config = new Config();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		uploadBtn = (Button)findViewById(R.id.uploadBtn);
		uploadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps while isWorking is true are ignored, so a second worker is not started on
				// top of a running one.
				if (!isWorking) {
					isWorking = true;
					new AsyncWorker().start();
				}
			}
		});
		
		View regBtn = findViewById(R.id.regBtn);
		regBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the registration address from the version configuration in a browser.
				AndroidUtils.browse(VersionControl.CONFIG.REG_URL, UploadActivity.this);
			}
		});
	}


	@Override
	public TextView getMsgPanelView() {
		// Looked up on every call instead of returning the cached msgPanelView field.
		return (TextView)this.findViewById(R.id.msgPanel);
	}

	@Override
	public TextView getMsgPanelTitleView() {
		return (TextView)this.findViewById(R.id.msgPanelTitle);
	}	
	
	
	
	
}
