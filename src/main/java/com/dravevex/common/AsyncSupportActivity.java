/*
 * Base activity that lets a background thread update a message panel, a title view and toasts by
 * posting messages to a Handler. The Handler is created with the activity, so it handles messages
 * on the thread that constructs the activity. toast, clearMsg, showProcessingMsg and showTitle
 * only build and send messages. MyHandler then does the view work through showMsg,
 * getMsgPanelTitleView or AndroidUtils.toast. AsyncWorker runs the subclass's doWork on its own
 * thread and sets isWorking to false when doWork returns or throws.
 */
package com.dravevex.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.StringUtils;

public abstract class AsyncSupportActivity extends Activity {
	/**
	 * In this class only AsyncWorker writes this flag, and only to clear it; setting it to true is
	 * left to subclasses.
	 */
	protected boolean isWorking;
	protected static final int TOAST = 1;
	protected static final int CLEAR = 2;
	protected static final int TITLE = 3;
	protected MyHandler handler = new MyHandler();

	public void toast(String s) {
		Message m = handler.obtainMessage();
		m.what = TOAST;
		m.obj = s;
		handler.sendMessage(m);
	}

	public void clearMsg() {
		Message m = handler.obtainMessage();
		m.what = CLEAR;
		handler.sendMessage(m);
	}

	protected void showProcessingMsg(String sMsg, boolean bClear,
			String replaceMsg) {
		if (bClear)
			clearMsg();
		// This message keeps what at 0, which matches none of TOAST, CLEAR or TITLE, so the
		// handler's default branch reads "msg" and "replaceMsg" from the bundle.
		Message mObj = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("msg", sMsg);
		if (!StringUtils.isBlank(replaceMsg)) {
			data.putString("replaceMsg", replaceMsg);
		}
		mObj.setData(data);
		handler.sendMessage(mObj);
	}

	protected void showProcessingMsg(String sMsg) {
		showProcessingMsg(sMsg, false, null);
	}

	protected void showProcessingMsg(String sMsg, String replaceMsg) {
		showProcessingMsg(sMsg, false, replaceMsg);
	}

	protected void showTitle(String sMsg) {
		Message mObj = handler.obtainMessage();
		mObj.what = TITLE;
		Bundle data = new Bundle();
		data.putString("title", sMsg);
		mObj.setData(data);
		handler.sendMessage(mObj);
	}

	/**
	 * It touches the TextView directly, so it must run on the view's thread, as it does from
	 * MyHandler. With a replaceMsg and a non-empty panel, every occurrence of replaceMsg is
	 * swapped for sMsg and no newline is added. For example, "step1...\n" with sMsg "step1 ok" and
	 * replaceMsg "step1..." becomes "step1 ok\n". Otherwise sMsg plus a newline is appended, and a
	 * blank sMsg leaves the text as it is apart from the optional clear.
	 */
	protected void showMsg(String sMsg, boolean bClear, String replaceMsg) {
		TextView msgView = getMsgPanelView();
		if (bClear)
			msgView.setText("");
		if (!StringUtils.isBlank(sMsg)) {
			if (!StringUtils.isBlank(replaceMsg)) {
				String cMsg = msgView.getText().toString();
				if (StringUtils.isBlank(cMsg)) {
					msgView.append(sMsg + "\n");
				} else {
					String newMsg = cMsg.replace(replaceMsg, sMsg);
					msgView.setText(newMsg);
				}
			} else {
				msgView.append(sMsg + "\n");
			}

		}
	}

	protected abstract void doWork();

	public abstract TextView getMsgPanelView();

	public abstract TextView getMsgPanelTitleView();

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TOAST:
				// Concatenating with "" turns a null obj into the text "null" rather than
				// throwing.
				AndroidUtils.toast(AsyncSupportActivity.this, msg.obj + "");
				break;
			case CLEAR:
				// A blank message with bClear true only empties the panel.
				showMsg("", true, null);
				break;
			case TITLE:
				Bundle data = msg.getData();
				if (data != null) {
					String sMsg = data.getString("title");
					TextView tView = getMsgPanelTitleView();
					tView.setText(sMsg);
				}
				break;
			default:
				Bundle data2 = msg.getData();
				if (data2 != null) {
					String sMsg = data2.getString("msg");
					String replaceMsg = data2.getString("replaceMsg");
					showMsg(sMsg, false, replaceMsg);
				}
				break;
			}

		}
	}

	public class AsyncWorker extends Thread {
		@Override
		public void run() {
			try {
				doWork();
			} finally {
				isWorking = false;
			}
		}
	}
}
