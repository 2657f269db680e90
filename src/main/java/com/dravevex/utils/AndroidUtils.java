/*
 * Static Android helpers: toasts, launching activities and the browser, window and keyboard
 * settings, number and size conversion, alert, confirm and picture dialogs, and a progress dialog
 * around background work. onUi and MAIN let toast and showKeyboard be called from any thread.
 * showProcessing shows a progress dialog and runs ProcessCallback.before on the calling thread. It
 * then runs doit on a new thread and, through a main-looper Handler, dismisses the dialog and
 * calls ok or fail.
 */
package com.dravevex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class AndroidUtils {

	/**
	 * Handler bound to the main looper; onUi posts to it when it is called from another thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/**
	 * Callback of showProcessing: before runs on the UI thread, doit on a worker thread, then ok
	 * when doit returned true, or fail when it threw.
	 */
	public interface ProcessCallback {
		void before(Handler handler);

		boolean doit(Handler handler) throws Exception;

		void ok(Handler handler);

		void fail(Handler handler, Exception e);
	}

	/**
	 * On the main looper r runs at once, so calls made from the UI thread keep their order;
	 * otherwise r is queued to run there later.
	 */
	private static void onUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			MAIN.post(r);
	}

	public static void toast(final Context ctx, final String msg) {
		onUi(new Runnable() {
			public void run() {
				Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void startActivity(Context ctx, Class<?> cls) {
		ctx.startActivity(new Intent(ctx, cls));
	}

	public static boolean isServiceRunning(Context ctx, String className) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. endsWith lets a caller pass a short
		// name, so "MyService" matches "com.x.MyService".
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			String name = info.service.getClassName();
			if (name.equals(className) || name.endsWith(className))
				return true;
		}
		return false;
	}

	public static void noWindowTitle(Activity a) {
		// The platform only accepts requestWindowFeature before the activity sets its content
		// view.
		a.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static void fullScreen(Activity a) {
		a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void noExplicityInputMethod(Activity a) {
		a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public static void hideKeyboard(Activity a) {
		View v = a.getCurrentFocus();
		// When nothing has focus, the decor view's token is used so that the call still names this
		// window.
		if (v == null)
			v = a.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showKeyboard(final Activity a, final View v) {
		onUi(new Runnable() {
			public void run() {
				v.requestFocus();
				InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	public static void browse(String url, Context ctx) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void boldText(TextView... views) {
		for (TextView v : views) {
			if (v != null)
				v.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	/**
	 * Exactly scale decimals, no grouping: 12.5 with scale 2 gives "12.50".
	 */
	public static String plainDescDouble(double d, int scale) {
		// BigDecimal.valueOf goes through Double.toString, so 2.675 at scale 2 rounds HALF_UP to
		// "2.68" from the decimal text "2.675". toPlainString avoids exponent form: at scale -2,
		// 1250 gives "1300", not "1.3E+3".
		return BigDecimal.valueOf(d).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	public static int dp2pix(float dp, Context ctx) {
		// applyDimension scales dp by the screen density. Any result that rounds below 1,
		// including zero dp, becomes 1: 0.4dp at density 1.0 gives 1.
		return Math.max(1, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics())));
	}

	public static AlertDialog showPicChooser(String[] items, DialogInterface.OnClickListener listener, Context ctx) {
		return new AlertDialog.Builder(ctx).setItems(items, listener).show();
	}

	public static void alert(String msg, Context ctx) {
		// Default title and button label.
		alert("提示", "确定", msg, ctx);
	}

	public static void alert(String title, String button, String msg, Context ctx) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setPositiveButton(button, null).show();
	}

	public static void confirm(String title, String msg, DialogInterface.OnClickListener ok, Context ctx) {
		// The negative button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setPositiveButton("确定", ok)
				.setNegativeButton("取消", null).show();
	}

	public static void showConfirm(String title, String msg, DialogInterface.OnClickListener ok, Context ctx) {
		confirm(title, msg, ok, ctx);
	}

	public static String getImageFormatFromMIME(String mime, String def) {
		// The length check keeps a bare "image/" from giving an empty format: "image/png" gives
		// "png", "image/" gives def.
		if (mime != null && mime.startsWith("image/") && mime.length() > 6)
			return mime.substring(6);
		return def;
	}

	/**
	 * Shows the picked picture, decoded to about size pixels, with OK and cancel.
	 */
	public static void showPicConfim(Uri uri, int size, DialogInterface.OnClickListener ok, Context ctx) {
		Bitmap bitmap = null;
		try {
			InputStream is = ctx.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.Options op = new BitmapFactory.Options();
				// available() stands in for the encoded size and is divided by size*size*4, the
				// ARGB byte count of a size-by-size bitmap. For example, a 4,000,000-byte stream
				// with size 500 gives inSampleSize 4, while a smaller stream gives at least 1. A
				// size of 0 throws ArithmeticException, which the catch below takes.
				op.inSampleSize = Math.max(1, is.available() / (size * size * 4));
				bitmap = BitmapFactory.decodeStream(is, null, op);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// Any failure while opening, sampling or decoding is only printed, and the dialog
			// below still opens with a null bitmap.
			e.printStackTrace();
		}
		showPicConfim(bitmap, ok, ctx);
	}

	public static void showPicConfim(Bitmap bitmap, DialogInterface.OnClickListener ok, Context ctx) {
		ImageView iv = new ImageView(ctx);
		iv.setImageBitmap(bitmap);
		new AlertDialog.Builder(ctx).setTitle("使用这张图片？").setView(iv).setPositiveButton("确定", ok)
				.setNegativeButton("取消", null).show();
	}

	public static void showProcessing(final Context ctx, final ProcessCallback callback) {
		// A new main-looper Handler is passed to every callback so that each of them can post UI
		// work.
		final Handler handler = new Handler(Looper.getMainLooper());
		final ProgressDialog dialog = ProgressDialog.show(ctx, "", "正在处理中，请稍候...");
		// before runs on whichever thread called showProcessing, after the progress dialog is
		// shown and before the worker starts.
		callback.before(handler);
		new Thread() {
			public void run() {
				try {
					final boolean ok = callback.doit(handler);
					// Dismissal always happens on the main thread. When doit returns false, the
					// dialog closes and neither ok nor fail is called.
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							if (ok)
								callback.ok(handler);
						}
					});
				} catch (final Exception e) {
					// Only Exception subclasses thrown by doit reach fail, and they reach it on
					// the main thread.
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							callback.fail(handler, e);
						}
					});
				}
			}
		}.start();
	}
}
