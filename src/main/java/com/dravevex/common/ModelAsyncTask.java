/*
 * AsyncTask base that shows a spinner progress dialog titled "任务" with the given message on the
 * bound activity before the background work starts, and dismisses it once the result is delivered.
 * Subclasses supply doInBackground. If they override onPreExecute or onPostExecute without calling
 * super, the dialog is not shown or not dismissed.
 */
package com.dravevex.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

public abstract class ModelAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	protected String msg; // 处理业务信息。
	protected Activity bindActivity;
	protected ProgressDialog dialog;

	public ModelAsyncTask(Activity binding, String msg) {
		this.bindActivity = binding;
		this.msg = msg;
	}

	// 默认的信息提示，未提供信息时使用
	public ModelAsyncTask(Activity binding) {
		this(binding, "正在处理中，请稍候...");
	}

	protected void prepareProgressDialog() {
		// ProgressDialog.show already displays the dialog; the style and the second show call are
		// applied after that.
		dialog = ProgressDialog.show(this.bindActivity, "任务", this.msg);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
	}

	protected void dismissProgressDialog() {
		dialog.dismiss();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		prepareProgressDialog();
	}

	@Override
	protected void onPostExecute(Result result) {
		dismissProgressDialog();
	}
}
