/*
 * Holds app settings loaded from a bundled properties file and runs the in-app upgrade.
 * loadConfigInfo fills the static CONFIG, whose version is later compared with the server's.
 * checkNewVersion queries the server in a progress task. When the versions differ it asks the
 * user, then downloadNewVersion saves the package to NEW_VERSION_PATH and updateVersion passes
 * that file on for installation. Results and errors reach the user as alerts posted through the
 * callbacks' handler.
 */
package com.synenor.ydg.version;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.synenor.message.base.Response;
import com.synenor.message.request.GetNewVersionRequest;
import com.synenor.message.response.GetNewVersionResponse;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.synenor.ydg.base.ApplicationEx;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class VersionControl {
	/**
	 * Shared static state, whose fields stay null or zero until loadConfigInfo fills them.
	 */
	public static Config CONFIG=new Config();
	

	public static class Config{
		public String version;
		
		public String DEFAULT_SRVER_URL;
		public int DB_VERSION;
		public String DB_NAME;
		
		public String YDG_PIC_DIR;
		public String REG_URL;
		
		/**
		 * Fixed target of the download, read by both downloadNewVersion and updateVersion.
		 */
		public String NEW_VERSION_PATH=FileUtils.SDPATH+"ydg.apk";
		
	}
	
	/**
	 * Returns false with a toast on any failure, and keys read before the failure keep their
	 * values. A missing string key yields null.
	 */
	public static boolean loadConfigInfo(Context ctx){
		InputStream is=null;
		try{
			is=ctx.getResources().openRawResource(R.raw.config);
			Properties prop=new Properties();
			prop.load(is);
			
			CONFIG.DEFAULT_SRVER_URL=prop.getProperty("ydg_server_url");
			
			// An absent or non-numeric ydg_db_version makes parseInt throw, which lands in the
			// catch below.
			CONFIG.DB_VERSION=Integer.parseInt(prop.getProperty("ydg_db_version"));
			
			CONFIG.DB_NAME=prop.getProperty("ydg_db_name");
			CONFIG.YDG_PIC_DIR=prop.getProperty("ydg_pic_dir");
			CONFIG.version=prop.getProperty("version");
			CONFIG.REG_URL=prop.getProperty("ydg_reg_url");
			
		}catch(Exception e){
			AndroidUtils.toast(ctx, "读取系统配置失败，原因："+e.getMessage()+" 软件处于不一致状态，可能无法使用。");
			return false;
		}finally{
			if(is!=null)
				try { 
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
		}

		return true;
	}
	
	public static void downloadNewVersion(Context app, String apkurl) throws Exception { 
		// Uses the application's shared HttpClient, so the context's application must be an
		// ApplicationEx.
		HttpClient httpclient =((ApplicationEx)(app.getApplicationContext())).getHttpClient();
		
		HttpGet httpget = new HttpGet(apkurl);
		HttpResponse response = null;
		
		FileOutputStream fileOutputStream=null;
		InputStream is = null;
		
		// Any exception reaches the caller after the finally block closes both streams.
		try { 
			 response = httpclient.execute(httpget);
			 HttpEntity entity = response.getEntity();
			 is = entity.getContent();
			 // An error status carries an error page, not the package.
			 if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				 throw new Exception("下载新版本失败：" + response.getStatusLine());
			 
			 if (is != null) {
				 // Writes over any existing file at this path.
				 fileOutputStream = new FileOutputStream(CONFIG.NEW_VERSION_PATH); 
				 IOUtils.copy(is, fileOutputStream);
			}
			 fileOutputStream.flush(); 
		} finally{
			// Closing the content also gives the connection back.
			IOUtils.closeQuietly(is);
			if(fileOutputStream!=null)
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	public static void updateVersion(Context ctx) {
		 Intent intent = new Intent(Intent.ACTION_VIEW);
		 // Viewing the file with the package-archive MIME type hands it to whatever handles APKs
		 // for installation.
		 intent.setDataAndType(Uri.fromFile(new File(CONFIG.NEW_VERSION_PATH)), "application/vnd.android.package-archive"); 
		 ctx.startActivity(intent);
	}	
	
	public static void checkNewVersion(final Context app){
		AndroidUtils.showProcessing(app, new AndroidUtils.ProcessCallback(){
			// Set in doit, then read in ok and in the download callbacks for the version, note and
			// URL.
			GetNewVersionResponse resp;
			
			@Override
			public void before(Handler handler) {}
			
			@Override
			public boolean doit(Handler handler) throws Exception {
				// doit returns true only when the server reply is ok and names a different
				// version, and each false path has already posted its own alert.
				GetNewVersionRequest req = new GetNewVersionRequest();
				resp = (GetNewVersionResponse)Response.getResponse(((ApplicationEx)(app.getApplicationContext())).postHttpMsg(req.getRequestXML()));
				if(!resp.isOk()){
					handler.post(new Runnable(){

						@Override
						public void run() {
							AndroidUtils.alert("银冬瓜提示您", "确定", "检测新版本失败,服务端没有返回", app);
						}
					});
					return false;
				}
				
				// Only exact string equality counts as current. A local "1.2" against a server
				// "1.10" is offered as new, and so is an older server version.
				if(VersionControl.CONFIG.version.equals(resp.getVersion())){
					handler.post(new Runnable(){
						@Override
						public void run() {
							AndroidUtils.alert("银冬瓜提示您", "确定", "当前已经是最新版本，不需要升级！", app);
						}
					});
					return false;
				}
				
				return true;
			}

			@Override
			public void ok(Handler handler) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						AndroidUtils.confirm("银冬瓜提示您", "检测到新版本,版本号："+resp.getVersion()+"\n"+resp.getNote(),
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										// Confirming starts a second progress task that downloads
										// and then installs, or alerts with the translated error.
										AndroidUtils.showProcessing(app, new AndroidUtils.ProcessCallback(){
											@Override
											public void before(Handler handler) {}

											@Override
											public boolean doit(Handler handler) throws Exception {
												downloadNewVersion(app, resp.getUrl());
												return true;
											}

											@Override
											public void ok(Handler handler) {
												updateVersion(app);
												
											}

											@Override
											public void fail(Handler handler, final Exception e) {
												e.printStackTrace();
												handler.post(new Runnable(){
													@Override
													public void run() {
														AndroidUtils.alert("银冬瓜提示您", "确定", "下载新版本失败，原因:"+YDGUtils.translateNetworkErrMsg(e.getMessage()), app);
													}
												});
											}});
									}},
								app);
					}});
			}

			@Override
			public void fail(Handler handler, final Exception e) {
				// Reports an exception from the version check with a translated network message.
				e.printStackTrace();
				handler.post(new Runnable(){
					@Override
					public void run() {
						AndroidUtils.alert("银冬瓜提示您", "确定", "检测新版本失败，"+YDGUtils.translateNetworkErrMsg(e
								.getMessage()), app);
					}});
			}});
	}
	

}
