/*
 * Robolectric tests that drive the bill screens through their real views, using Screens to click,
 * press calculator keys and set wheels. Each test then checks the latest toast, the Trans rows
 * read back through StoreManager and, where a choice should be remembered, the saved Config.
 * Screens are built by following the intent a click started, or directly with an editMode extra
 * and, for edits, a transObj. Several tests read the first stored Trans, so they expect the store
 * to start empty.
 */
package com.synenor.ydg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.synenor.store.Config;
import com.synenor.store.Trans;
import com.synenor.ydg.setting.AccMgrActivity;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.TimeUtils;

import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	@Test
	public void recordAnExpenseFromHome() throws Exception {
		// Clicking recordBtn must start an activity, and follow fails unless that activity is the
		// record screen.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(home, R.id.recordBtn);
		RecordOrEditBillActivity rec = Screens.follow(home, RecordOrEditBillActivity.class);

		// OK with nothing typed must be refused with the enter-amount toast before any field is
		// filled.
		Screens.click(rec, R.id.okBtn);
		assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());

		// Clicking moneyET brings up the keypad grid that Screens.keys presses; the keys 1, 2, .,
		// 5 give the 12.5 asserted below.
		Screens.click(rec, R.id.moneyET);
		Screens.keys(rec, "1", "2", ".", "5");
		// An item is picked in two wheels, a category and then its child, and the saved itemName
		// is the child.
		Screens.click(rec, R.id.itemET);
		Screens.wheel(rec, R.id.level1Item, "交通");
		Screens.wheel(rec, R.id.level2Item, "打车");
		Screens.click(rec, R.id.accET);
		Screens.wheel(rec, R.id.accWheel, "工资卡");
		Screens.click(rec, R.id.dateET);
		// Picking day 1 dates the bill on the first of the current month, which is what the date
		// assertion compares against.
		Screens.wheel(rec, R.id.dayWheel, "1日");
		((TextView) rec.findViewById(R.id.descET)).setText("去机场");
		Screens.click(rec, R.id.okBtn);

		assertEquals("保存数据成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(rec.isFinishing());
		// Exactly one row proves that OK saved once and did not also save on the earlier refused
		// press.
		List<Trans> all = StoreManager.findAll(Trans.DUMY);
		assertEquals(1, all.size());
		Trans t = all.get(0);
		assertEquals("out", t.type);
		assertEquals("打车", t.itemName);
		assertEquals("工资卡", t.accountName);
		assertEquals(12.5, t.money, 0);
		assertEquals(1f, t.rate, 0);
		assertEquals("￥", t.rateSign);
		assertEquals("去机场", t.description);
		// Both sides are cut to midnight with getDay0Hour, so the time of day the bill got does
		// not matter.
		assertEquals(TimeUtils.getFirstDateOfMonth(new Date()).getTime(), TimeUtils.getDay0Hour(new Date(t.date)).getTime());
		assertEquals(Integer.valueOf(TimeUtils.getChineseMonth(new Date())), t.month);
		// The test expects the last expense item and account to be stored as defaults for the next
		// bill.
		Config config = Config.load();
		assertEquals("打车", config.outItem);
		assertEquals("工资卡", config.defAccount);
	}

	/**
	 * Opens the record screen directly as a new bill, with no starting intent from another screen.
	 */
	private static RecordOrEditBillActivity newBill() {
		return Robolectric.buildActivity(RecordOrEditBillActivity.class,
				new Intent().putExtra("editMode", false)).setup().get();
	}

	/**
	 * Reads the amount field, which is where the keypad writes both digits and pending operators.
	 */
	private static String money(android.app.Activity a) {
		return ((TextView) a.findViewById(R.id.moneyET)).getText().toString();
	}

	@Test
	public void calculatorEvaluatesLeftToRightDeletesAndClearsOnDivisionByZero() {
		RecordOrEditBillActivity rec = newBill();
		Screens.click(rec, R.id.moneyET);
		// Pressing × first evaluates 1+2, showing 3.00 with ×3 pending; leaving the field through
		// dateET completes 3×3, giving 9.
		Screens.keys(rec, "1", "+", "2", "×", "3");
		assertEquals("3.00×3", money(rec));
		Screens.click(rec, R.id.dateET);
		assertEquals("9", money(rec));

		Screens.click(rec, R.id.moneyET);
		// Trace: C deletes one character, turning 9 into an empty field; the second dot is
		// ignored; the C after 5 drops it, leaving 4.6.
		Screens.keys(rec, "C", "4", ".", ".", "5", "C", "6");
		assertEquals("4.6", money(rec));
		// - is typed and then deleted, and 4.6÷0 is completed by +; division by zero empties the
		// field.
		Screens.keys(rec, "-", "C", "÷", "0", "+");
		assertEquals("", money(rec));
	}

	@Test
	public void moneyFormatRule() {
		// Accepted: eight integer digits with one decimal, and a trailing point. Rejected: nine
		// integer digits, no integer part, three decimals.
		assertTrue(Trans.validateMoney("12345678.9"));
		assertTrue(Trans.validateMoney("12."));
		assertFalse(Trans.validateMoney("123456789"));
		assertFalse(Trans.validateMoney(".5"));
		assertFalse(Trans.validateMoney("1.234"));
		RecordOrEditBillActivity rec = newBill();
		Screens.click(rec, R.id.moneyET);
		// Nine nines go past the eight-digit integer limit, so OK shows the format-error toast.
		Screens.keys(rec, "9", "9", "9", "9", "9", "9", "9", "9", "9");
		Screens.click(rec, R.id.okBtn);
		assertEquals("您输入的金额格式不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void transferOnTheRecordTab() throws Exception {
		RecordOrEditBillActivity rec = newBill();
		// On the transfer tab, itemET picks the out account and accET the in account, as the saved
		// itemName and accountName show.
		Screens.click(rec, R.id.transbillBtn);
		Screens.click(rec, R.id.moneyET);
		Screens.keys(rec, "5", "0");
		Screens.click(rec, R.id.okBtn);
		assertEquals("请选择转出账户", ShadowToast.getTextOfLatestToast());

		// Both fields use the wheel with id accWheel, so the same wheel is set once for each side;
		// picking the same account for both is refused.
		Screens.click(rec, R.id.itemET);
		Screens.wheel(rec, R.id.accWheel, "现金");
		Screens.click(rec, R.id.accET);
		Screens.wheel(rec, R.id.accWheel, "现金");
		Screens.click(rec, R.id.okBtn);
		assertEquals("转入与转出不能是同一个账户", ShadowToast.getTextOfLatestToast());

		// The wheel now belongs to the in side, so 无 replaces only the in account.
		Screens.wheel(rec, R.id.accWheel, "无");
		Screens.click(rec, R.id.okBtn);
		assertEquals("保存数据成功！", ShadowToast.getTextOfLatestToast());
		Trans t = StoreManager.findAll(Trans.DUMY).get(0);
		assertEquals("trans", t.type);
		assertEquals("现金", t.itemName);
		assertEquals("无", t.accountName);
		assertEquals(50, t.money, 0);

		// after a transfer into 无, the next bill shows the account that it saves
		RecordOrEditBillActivity next = newBill();
		// The account shown on a new screen, read before saving, must be the one the saved expense
		// gets.
		String shown = ((TextView) next.findViewById(R.id.accET)).getText().toString();
		Screens.click(next, R.id.moneyET);
		Screens.keys(next, "7");
		Screens.click(next, R.id.okBtn);
		// Ordering by rid descending puts the expense just saved ahead of the earlier transfer.
		Trans saved = StoreManager.findByConditions(Trans.DUMY, null, null, "rid desc").get(0);
		assertEquals("out", saved.type);
		assertEquals(shown, saved.accountName);
	}

	@Test
	public void leapFebruaryOffers29Days() throws Exception {
		RecordOrEditBillActivity rec = newBill();
		Screens.click(rec, R.id.dateET);
		// Choosing 2024 and February must rebuild the day wheel with 29 entries.
		Screens.wheel(rec, R.id.yearWheel, "2024年");
		Screens.wheel(rec, R.id.monthWheel, "2月");
		assertEquals(29, ((WheelView) rec.findViewById(R.id.dayWheel)).getAdapter().getItemsCount());
		Screens.wheel(rec, R.id.dayWheel, "29日");
		assertEquals("2024-02-29", ((TextView) rec.findViewById(R.id.dateET)).getText().toString());
	}

	@Test
	public void transferScreenFromAccounts() throws Exception {
		// The accounts screen opens the separate transfer screen, which has its own out and in
		// wheels.
		AccMgrActivity accs = Robolectric.buildActivity(AccMgrActivity.class).setup().get();
		Screens.click(accs, R.id.gotoTransBtn);
		TransferRecordOrEditBillActivity tr = Screens.follow(accs, TransferRecordOrEditBillActivity.class);
		Screens.click(tr, R.id.moneyET);
		Screens.keys(tr, "8", "8");
		Screens.click(tr, R.id.accOutET);
		// Both sides set to 无 is refused.
		Screens.wheel(tr, R.id.accOutWheel, "无");
		Screens.click(tr, R.id.accInET);
		Screens.wheel(tr, R.id.accInWheel, "无");
		Screens.click(tr, R.id.okBtn);
		assertEquals("转出账户和转入账户不能全为“无”", ShadowToast.getTextOfLatestToast());

		// Only the in side changes; an out side of 无 with a real in account is saved, and both
		// choices are kept in Config.
		Screens.wheel(tr, R.id.accInWheel, "信用卡");
		Screens.click(tr, R.id.okBtn);
		assertEquals("保存数据成功！", ShadowToast.getTextOfLatestToast());
		Trans t = StoreManager.findAll(Trans.DUMY).get(0);
		assertEquals("trans", t.type);
		assertEquals("无", t.itemName);
		assertEquals("信用卡", t.accountName);
		assertEquals(88, t.money, 0);
		Config config = Config.load();
		assertEquals("无", config.tranOutAccount);
		assertEquals("信用卡", config.tranInAccount);
	}

	@Test
	public void editBillAndTransferFromTheWastebook() throws Exception {
		// An income and a transfer are stored; the note is set afterwards and written with update.
		Trans bill = Bills.store("in", "年终奖", "现金", 300, 1f, new Date());
		Trans tr = Bills.store("trans", "现金", "工资卡", 40, 1f, new Date());
		tr.description = "存钱";
		tr.update();

		// editMode true plus the stored Trans opens that bill with its fields and income tab
		// already filled in.
		RecordOrEditBillActivity rec = Robolectric.buildActivity(RecordOrEditBillActivity.class,
				new Intent().putExtra("editMode", true).putExtra("transObj", bill)).setup().get();
		assertEquals("300", money(rec));
		assertEquals("年终奖", ((TextView) rec.findViewById(R.id.itemET)).getText().toString());
		assertTrue(((android.widget.RadioButton) rec.findViewById(R.id.inbillBtn)).isChecked());
		Screens.click(rec, R.id.moneyET);
		// Three C presses delete 300 one digit at a time before 350 is typed.
		Screens.keys(rec, "C", "C", "C", "3", "5", "0");
		Screens.click(rec, R.id.okBtn);

		TransferRecordOrEditBillActivity trs = Robolectric.buildActivity(TransferRecordOrEditBillActivity.class,
				new Intent().putExtra("editMode", true).putExtra("transObj", tr)).setup().get();
		// The transfer screen shows the amount with two decimals, while the record screen above
		// showed 300.
		assertEquals("40.00", money(trs));
		assertEquals("现金", ((TextView) trs.findViewById(R.id.accOutET)).getText().toString());
		assertEquals("工资卡", ((TextView) trs.findViewById(R.id.accInET)).getText().toString());
		assertEquals("存钱", ((TextView) trs.findViewById(R.id.descET)).getText().toString());
		Screens.click(trs, R.id.accInET);
		Screens.wheel(trs, R.id.accInWheel, "信用卡");
		Screens.click(trs, R.id.okBtn);

		// Ascending rid puts the income first and the transfer second, and a count of two proves
		// both edits updated rows rather than adding new ones.
		List<Trans> all = StoreManager.findByConditions(Trans.DUMY, null, null, "rid");
		assertEquals(2, all.size());
		assertEquals(350, all.get(0).money, 0);
		assertEquals("信用卡", all.get(1).accountName);
	}

	@Test
	public void transferKeepsTypedAmountAndNoteOnReturn() {
		// The controller is kept so the test can drive the screen's lifecycle by hand.
		ActivityController<TransferRecordOrEditBillActivity> c = Robolectric.buildActivity(
				TransferRecordOrEditBillActivity.class, new Intent().putExtra("editMode", false)).setup();
		TransferRecordOrEditBillActivity tr = c.get();
		Screens.click(tr, R.id.moneyET);
		Screens.keys(tr, "1", "2");
		((TextView) tr.findViewById(R.id.descET)).setText("房租");
		// cameraBtn leaves the screen; the lifecycle calls that follow act out the return, and the
		// typed amount and note must survive it.
		Screens.click(tr, R.id.cameraBtn);
		c.pause().stop().restart().start().resume();
		assertEquals("12", money(tr));
		assertEquals("房租", ((TextView) tr.findViewById(R.id.descET)).getText().toString());
	}
}
