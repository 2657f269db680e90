/*
 * Receives incoming SMS broadcasts, joins the parts of each message into one ISMS record and
 * passes it through a bounded static queue to one background thread. That thread keeps a message
 * only if the whole text fits the date-and-tag pattern and then one of the money patterns. It then
 * turns the captured date into a timestamp and the amount into a double, stores the record through
 * StoreManager and posts a notification showing ISMS.count(). The notification uses a context that
 * onReceive stores statically, and onReceive always runs before the record it queued is analysed.
 */
package com.synenor.ydg.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.synenor.store.ISMS;
import com.synenor.ydg.R;
import com.synenor.ydg.sms.SmsMgrActivity;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.StringUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {

	private static final String TAG = "SmsReceiver";

	/**
	 * Shared prefix whose group 1 is the first date-like token, so patterns built on it number
	 * their own groups from 2.
	 */
	private static String dateRegex = ".*?(1\\d{5}|2\\d{7}|\\d{1,2}日|\\d{1,2}月\\d{1,2}日|\\d{1,2}/\\d{1,2}|\\d{1,2}-\\d{1,2}\\d{0,2}\\:?|：? \\s+\\d{0,2})";

	/**
	 * Used with matches(), so the whole text must fit, and besides a date it needs a [..] or 【..】
	 * tag; without DOTALL, '.' does not cross line breaks.
	 */
	public static Pattern RULE_DATE_SQUARTOR = Pattern.compile(dateRegex + ".*(\\[.*\\]|\\【.*\\】$)",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

	/**
	 * Group 1 is the amount just before a currency character; it may have a sign and thousands
	 * commas, e.g. "1,234,567.50".
	 */
	public static Pattern RULE_MONEY = Pattern.compile(".*?[^\\d]+(\\-?(?:\\d*[,，])*\\d+\\.?\\d*)[元|美元|人民币|￥].*",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
	/**
	 * Fallback for when no currency sign follows a number: it takes the first number after the
	 * date, which is group 2 here.
	 */
	public static Pattern RULE_IMPLICITY_MONEY = Pattern.compile(dateRegex + ".*?(\\-?(?:\\d*[,，])*\\d+\\.?\\d*).*",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

	private static List<String> ADDRESS_LIST = Arrays.asList("95555", "10086");

	private static boolean FILTE_ADDRESS = false;

	/**
	 * Holds at most 100 records; put in onReceive blocks while it is full.
	 */
	private static BlockingQueue<ISMS> queue = new LinkedBlockingQueue<ISMS>(100);

	private static int SMS_NOTIFY = 1;

	/**
	 * Written by every onReceive and read by notifyUser on the handler thread.
	 */
	private static Context context;

	/**
	 * The system makes a receiver for each broadcast, so the first one starts the one handler
	 * thread that takes from the static queue.
	 */
	static SMSHandler smsHandler;

	public void notifyUser(int count) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.icon;
		CharSequence tickerText = "监测到新的记账短信";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = "银冬瓜提醒您";
		CharSequence contentText = "监测到记账短信【" + count + "】条，点击处理";
		Intent notificationIntent = new Intent(context, SmsMgrActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		nm.notify(SMS_NOTIFY, notification);
	}

	public SmsReceiver() {
		// The lock keeps two receivers created at once from both starting a thread.
		synchronized (queue) {
			if (smsHandler == null) {
				smsHandler = new SMSHandler(queue);
				smsHandler.start();
			}
		}
	}

	public void onReceive(Context context, Intent intent) {
		SmsReceiver.context = context;
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			Object[] smses = (Object[]) bundle.get("pdus");

			SmsMessage[] messages = new SmsMessage[smses.length];

			ISMS sms = new ISMS();
			sms.content = "";
			// Bodies are appended in part order; sFrom and createDate are overwritten on each
			// pass, so the last part's values remain.
			for (int i = 0, length = messages.length; i < length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[]) smses[i]);
				sms.content += messages[i].getMessageBody();
				sms.sFrom = messages[i].getOriginatingAddress();
				sms.createDate = System.currentTimeMillis();
			}
			try {
				if (!StringUtils.isBlank(sms.content)) {
					queue.put(sms);
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "拦截到的短信无法放入队列", e);
			}
		}
	}

	class SMSHandler extends Thread {
		private BlockingQueue<ISMS> queue;

		private boolean run = true;

		/**
		 * Interrupting makes a blocked take throw, so the loop ends even when the queue is empty.
		 */
		public void shutdown() {
			run = false;
			this.interrupt();
		}

		public SMSHandler(BlockingQueue<ISMS> queue) {
			this.queue = queue;
		}

		/**
		 * Drops ASCII and full-width commas, so 1,234.50 parses as 1234.50.
		 */
		private String normalizeMoney(String money) {
			return money.replace(",", "").replace("，", "");
		}

		/**
		 * After 月 and / become dashes and 年 and 日 are dropped, one part of at most two digits is a
		 * day in the current month, six digits are yyMMdd in the 2000s, longer ones yyyyMMdd, two
		 * parts month-day this year and three year-month-day; e.g. 3月15日 becomes 3-15, giving
		 * month 3, day 15.
		 */
		private Long normalizeDate(String date) {
			Calendar c = Calendar.getInstance();

			date = date.replace("月", "-").replace("年", "").replace("日", "").replace("/", "-");

			int year = -1, month = -1, day = -1;

			String[] arr = date.split("-");

			if (arr.length == 1) {
				if (arr[0].length() <= 2) {
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH) + 1;
					day = Integer.parseInt(arr[0]);
				} else if (arr[0].length() == 6) {
					year = Integer.parseInt("20" + arr[0].substring(0, 2));
					month = Integer.parseInt(arr[0].substring(2, 4));
					day = Integer.parseInt(arr[0].substring(4, 6));
				} else {
					year = Integer.parseInt(arr[0].substring(0, 4));
					month = Integer.parseInt(arr[0].substring(4, 6));
					day = Integer.parseInt(arr[0].substring(6, 8));
				}
			} else if (arr.length == 2) {
				year = c.get(Calendar.YEAR);
				month = Integer.parseInt(arr[0]);
				day = Integer.parseInt(arr[1]);
			} else {
				year = Integer.parseInt(arr[0]);
				month = Integer.parseInt(arr[1]);
				day = Integer.parseInt(arr[2]);
			}
			// Only year, month and day are replaced, so the current time of day is kept; MONTH is
			// zero-based, hence month - 1.
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month - 1);
			c.set(Calendar.DAY_OF_MONTH, day);
			return c.getTimeInMillis();
		}

		public void analyse(ISMS sms) {
			try {
				String content = sms.content;

				String money = null;
				String date = null;

				boolean match = false;

				Matcher dateMatcher = RULE_DATE_SQUARTOR.matcher(content);

				// A currency sign after the amount selects RULE_MONEY group 1, otherwise
				// RULE_IMPLICITY_MONEY group 2; any exception while parsing or storing is printed
				// and the message is dropped.
				if (dateMatcher.matches()) {
					Matcher matcher = RULE_MONEY.matcher(content);
					if (matcher.matches()) {
						money = matcher.group(1);
						match = true;
					} else {
						matcher = RULE_IMPLICITY_MONEY.matcher(content);
						if (matcher.matches()) {
							money = matcher.group(2);
							match = true;
						} else {
							match = false;
						}
					}
				}

				if (match) {
					date = dateMatcher.group(1);
					sms.date = normalizeDate(date);
					sms.money = Double.parseDouble(normalizeMoney(money));

					StoreManager.insert(sms);
					notifyUser(ISMS.count());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			while (run) {
				try {
					ISMS sms = queue.take();
					// a listed sender stops the handler when filtering is on
					if (FILTE_ADDRESS && ADDRESS_LIST.contains(sms.sFrom)) {
						break;
					}
					analyse(sms);
				} catch (InterruptedException e) {
					// The thread then ends, but smsHandler stays set, so later receivers never
					// start another one.
					break;
				}
			}
		}
	}
}
