/*
 * Shows a fixed help text and three buttons that open the upload, download and clear-data screens.
 * One shared NavOnClickListener compares the clicked view by identity with the stored button
 * fields, so those fields must be set in onCreate before any click arrives.
 */
package com.synenor.ydg.datasync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.dravevex.utils.AndroidUtils;

public class DataSyncActivity extends Activity {
	
	private static String MSG = 
			"１、以上三个功能可以使手机版和PC版的数据互通。\n" +
			"２、银冬瓜PC版功能更为强大，可以协助您管理收支、投资理财、财产、债权债务、保险等更多的功能。\n" +
			"３、PC版下载网址为www.desktop-edition.example。";

	private View uploadBtn;
	private View downloadBtn;
	private View clearDataBtn;

	/**
	 * A single listener instance is shared by all three buttons.
	 */
	private View.OnClickListener listener = new NavOnClickListener();

	/**
	 * This overload builds an explicit Intent for the given activity class, and NavOnClickListener
	 * calls it for each button.
	 */
	private void startActivity(Class clazz) {
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.noWindowTitle(this);
		
		setContentView(R.layout.ydg_data_sync_activity);
		YDGUtils.setBackground(this);
		YDGUtils.defaultTitlebar(this, "与PC版银冬瓜同步");
		
		findViewById(R.id.switchBtn).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.msgPanel)).setText(MSG);
		
		uploadBtn = findViewById(R.id.uploadBtn);
		downloadBtn = findViewById(R.id.downloadBtn);
		clearDataBtn = findViewById(R.id.clearDataBtn);

		uploadBtn.setOnClickListener(listener);
		downloadBtn.setOnClickListener(listener);
		clearDataBtn.setOnClickListener(listener);

	}

	class NavOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A view that matches none of the three fields is ignored.
			if (v == uploadBtn) {
				startActivity(UploadActivity.class);
			} else if (v == downloadBtn) {
				startActivity(DownloadActivity.class);
			}else if (v == clearDataBtn) {
				startActivity(ClearDataActivity.class);
			}
		}
	}
}
