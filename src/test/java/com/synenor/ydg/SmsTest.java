/*
 * Robolectric tests of the incoming-SMS path. pdu builds a raw message, and receive broadcasts it
 * and waits until the stored ISMS count changes. The tests then check the stored amount, date and
 * sender, the notification, and the SMS manager screen. A text that matches no rule stores
 * nothing, so receive simply runs out its wait. day gives a date with its time cleared, so it can
 * be compared with stored dates passed through ignoreTime.
 */
package com.synenor.ydg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.store.ISMS;
import com.synenor.store.Trans;
import com.synenor.ydg.base.SmsReceiver;
import com.synenor.ydg.sms.SmsMgrActivity;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	/** A GSM SMS-DELIVER PDU of the text in UCS-2, from the sender 95588. */
	static byte[] pdu(String text) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		// UCS-2 uses two bytes per character, which UTF_16BE gives for these texts. The length
		// byte written below therefore counts bytes, not characters.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		p.write(0x00); // no SMSC
		p.write(0x04); // SMS-DELIVER
		p.write(5); // five address digits
		p.write(0x81);
		p.write(0x59); p.write(0x85); p.write(0xf8); // 95588, semi-octets
		p.write(0x00); // protocol
		p.write(0x08); // UCS-2
		for (byte b : new byte[] { 0x31, 0x30, 0x51, 0x21, 0x43, 0x00, 0x23 })
			p.write(b); // 2013-03-15 12:34:00 +08
		// write keeps only the low eight bits, so the text must fit one message: 140 bytes, or 70
		// characters.
		p.write(body.length);
		p.write(body, 0, body.length);
		return p.toByteArray();
	}

	/** Broadcasts the text as the phone does and waits for the receiver's handler. */
	static void receive(String text) throws Exception {
		// The count is read before sending because the receiver stores on another thread. Polling
		// stops when the count changes or after 40 rounds of 50 ms, about two seconds.
		int before = ISMS.count();
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu(text) });
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		// The broadcast is delivered only when the main looper runs.
		ShadowLooper.idleMainLooper();
		// receive does not fail when nothing is stored; the caller checks the count itself.
		for (int i = 0; i < 40 && ISMS.count() == before; i++)
			Thread.sleep(50);
	}

	private static ISMS last() throws Exception {
		// Returns the newest message by rid, descending. It throws when nothing is stored, because
		// get(0) fails on an empty list.
		return StoreManager.findByConditions(ISMS.DUMY, null, null, "rid desc").get(0);
	}

	/**
	 * month 0 keeps the current month. Calendar counts months from 0, hence month - 1, so day(3,
	 * 15) sets month index 2 and day 15 of the current year, at midnight.
	 */
	private static Date day(int month, int day) {
		Calendar c = Calendar.getInstance();
		if (month > 0)
			c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DAY_OF_MONTH, day);
		return TimeUtils.ignoreTime(c.getTime());
	}

	@Test
	public void bankSmsIsStoredAndNotified() throws Exception {
		// The amount and the day come from the text, while sFrom comes from the PDU's sender
		// address.
		receive("您尾号1234的卡3月15日消费人民币128.50元【某银行】");
		assertEquals(1, ISMS.count());
		ISMS sms = last();
		assertEquals(128.50, sms.money, 0.001);
		assertEquals(day(3, 15), TimeUtils.ignoreTime(new Date(sms.date)));
		assertEquals("95588", sms.sFrom);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification also arrives off the test thread, so it is polled in the same way as
		// the store.
		for (int i = 0; i < 40 && shadowOf(nm).size() == 0; i++)
			Thread.sleep(50);
		assertEquals("监测到新的记账短信", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());

		// A chat text matches no rule, so the count stays at one.
		receive("今晚一起吃饭吧");
		assertEquals(1, ISMS.count());
		// the system makes a receiver for each broadcast, and they share one handler thread
		new SmsReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		assertEquals(1, Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("SmsReceiver$SMSHandler")).count());
	}

	@Test
	public void datesAndAmountsOfTheRules() throws Exception {
		// Each text tests another format: a day only (current month), thousands separators, an
		// eight-digit compact date, a slash between month and day, and full-width commas.
		receive("您的账户15日支出1,234.50元【某银行】");
		assertEquals(day(0, 15), TimeUtils.ignoreTime(new Date(last().date)));
		assertEquals(1234.50, last().money, 0.001);
		receive("您尾号4417的账户12月9日转入人民币1,234,567.00元【某银行】");
		assertEquals(1234567.00, last().money, 0.001);
		receive("您的账户20120315转入人民币300元[某银行]");
		// The compact date is parsed with the matching pattern to get the expected midnight value.
		assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").parse("20120315"), TimeUtils.ignoreTime(new Date(last().date)));
		assertEquals(300, last().money, 0.001);
		receive("卡号1234于3/15日存入500【某银行】");
		assertEquals(day(3, 15), TimeUtils.ignoreTime(new Date(last().date)));
		receive("卡号1234于3/16日存入1，200，000【某银行】");
		assertEquals(1200000, last().money, 0.001);
		// Five texts give five stored messages, so none was dropped.
		assertEquals(5, ISMS.count());
	}

	@Test
	public void managerListsDraftsAnExpenseAndDeletes() throws Exception {
		receive("您尾号1234的卡3月15日消费人民币128.50元【某银行】");
		receive("您尾号1234的卡3月16日消费人民币20元【某银行】");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(home, R.id.navSMSBtn);
		SmsMgrActivity mgr = Screens.follow(home, SmsMgrActivity.class);
		// The SMS list reuses the accListView id.
		assertEquals(2, ((ListView) mgr.findViewById(R.id.accListView)).getAdapter().getCount());

		// The row is chosen by amount, not by position, so list order does not matter.
		android.view.View first = Screens.row(mgr, R.id.accListView, t -> t instanceof ISMS && ((ISMS) t).money == 128.5);
		assertEquals("号码： 95588", ((TextView) first.findViewById(R.id.smsFromView)).getText());
		// The arrow is expected to open a bill draft filled from the message: the amount with two
		// decimals, the text in the description, and the message's day.
		first.findViewById(R.id.smsArrowView).performClick();
		RecordOrEditBillActivity draft = Screens.follow(mgr, RecordOrEditBillActivity.class);
		assertEquals("128.50", ((TextView) draft.findViewById(R.id.moneyET)).getText().toString());
		assertTrue(((TextView) draft.findViewById(R.id.descET)).getText().toString().contains("128.50元"));
		assertEquals(TimeUtils.format(day(3, 15)), ((TextView) draft.findViewById(R.id.dateET)).getText());
		Screens.click(draft, R.id.accET);
		Screens.click(draft, R.id.okBtn);
		assertEquals("保存数据成功！", ShadowToast.getTextOfLatestToast());
		Trans bill = StoreManager.findAll(Trans.DUMY).get(0);
		assertEquals("out", bill.type);
		assertEquals(128.5, bill.money, 0.001);
		// Saving the draft is expected to remove its message: two were received and one is left.
		assertEquals(1, ISMS.count());

		// A new manager lists the remaining message. Deleting uses the same switch and two clicks
		// as the settings lists.
		SmsMgrActivity again = Robolectric.buildActivity(SmsMgrActivity.class).setup().get();
		Screens.click(again, R.id.switchBtn);
		android.view.View row = Screens.row(again, R.id.accListView, t -> t instanceof ISMS);
		row.findViewById(R.id.gotoDeleteBtn).performClick();
		row.findViewById(R.id.deleteBtn).performClick();
		assertEquals(0, ISMS.count());
	}
}
