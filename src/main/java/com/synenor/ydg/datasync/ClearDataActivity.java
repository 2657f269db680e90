/*
 * Deletes bookkeeping records (Trans rows) and their picture files in a background run. It removes
 * either only the records in the STATE_UPLOAD state or every record, depending on the clearAllRd
 * radio button. The clear button starts an AsyncWorker, and doWork calls clearData. clearData then
 * reports progress, the deleted count or the error text through the inherited message panel, whose
 * views the two getter overrides supply.
 */
package com.synenor.ydg.datasync;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synenor.store.Trans;
import com.synenor.utils.YDGUtils;
import com.synenor.ydg.R;
import com.synenor.ydg.version.VersionControl;
import com.dravevex.common.AsyncSupportActivity;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.AndroidUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ClearDataActivity extends AsyncSupportActivity {
	TextView msgView;
	private static final String BEFOR_CLEAR_MSG = "1、本功能仅会清空记账数据。\n2、已清空的数据将无法恢复。";
	private static final String AFTER_CLEAR_MSG = "";

	/**
	 * The count is taken before deleting, so the reported number matches what was removed: in the
	 * partial branch it is the size of the fetched list, otherwise a count(0) over the whole
	 * table. Any exception, such as cleanDirectory failing, skips the remaining steps and shows
	 * its message instead of the success line.
	 */
	private void clearData() {
		clearMsg();
		showTitle("清空提示");
		String onGoingMsg = "数据清空中，请稍候…";
		showProcessingMsg(onGoingMsg);
		
		try {
			int count;
			if(!((RadioButton)findViewById(R.id.clearAllRd)).isChecked()){
				// The state is turned into a string because this query takes String arguments,
				// while the later delete takes it as an Object.
				List<Trans> trans = StoreManager.findByConditions(Trans.DUMY, "state=?", new String[]{Trans.STATE_UPLOAD+""});
				count = trans.size();
				// delete the pictures attached to the removed records
				for(Trans tran : trans){
					if(tran.hasPic()){
						// deleteQuietly does not throw, so a missing picture file does not stop
						// the clear.
						FileUtils.deleteQuietly(new File("/sdcard/"+tran.getFullPicFileName()));
					}
				}
				StoreManager.execSQL("delete from Trans where state=?", new Object[]{Trans.STATE_UPLOAD});
			} else {
				count = StoreManager.count("select count(0) from Trans", new String[]{});
				File path = new File("/sdcard/ydg/img/");
				// The folder exists only once a picture was stored.
				if(path.isDirectory())
					FileUtils.cleanDirectory(path);
				StoreManager.deleteAll(Trans.DUMY);
			}
			clearMsg();
			showProcessingMsg("数据清空成功！\n本次操作清空记账数据"+count+"条。", onGoingMsg);
		} catch (Exception e) {
			showProcessingMsg("数据清空失败! \n"+e.getMessage(), onGoingMsg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AndroidUtils.noWindowTitle(this);// 隐藏标题

		setContentView(R.layout.ydg_clear_activity);

		YDGUtils.setBackground(this);
		YDGUtils.defaultTitlebar(this, "清空数据");
		
		findViewById(R.id.switchBtn).setVisibility(View.GONE);

		msgView = (TextView)findViewById(R.id.msgPanel);

		msgView.setText(BEFOR_CLEAR_MSG + AFTER_CLEAR_MSG);

		Button clearBtn = (Button) findViewById(R.id.clearBtn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isWorking is set before the worker starts, so taps during a running clear do not
				// start a second one.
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
				AndroidUtils.browse(VersionControl.CONFIG.REG_URL, ClearDataActivity.this);
			}
		});
	}

	@Override
	protected void doWork() {
		clearData();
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
