/*
 * Robolectric tests that drive the settings screens through their views, then check both the toast
 * shown and the stored data, read back through the CacheManager caches and StoreManager queries.
 * Each test first seeds what it needs, often a bill through Bills.store. It then follows a fixed
 * order of actions, because later steps look up rows and records that earlier steps created,
 * renamed or deleted. The private helpers wrap the repeated row lookups, typing and clicks, and
 * the rest goes through the shared Screens helper.
 */
package com.synenor.ydg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Account;
import com.synenor.store.BaseItem;
import com.synenor.store.Config;
import com.synenor.store.Trans;
import com.synenor.ydg.setting.AboutActivity;
import com.synenor.ydg.setting.AccEditActivity;
import com.synenor.ydg.setting.AccMgrActivity;
import com.synenor.ydg.setting.ItemEditActivity;
import com.synenor.ydg.setting.Level1ItemMgrActivity;
import com.synenor.ydg.setting.Level2ItemMgrActivity;
import com.synenor.ydg.setting.SettingActivity;
import com.dravevex.store.StoreManager;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void hubOpensEachScreen() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the first click.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(home, R.id.navSettingBtn);
		SettingActivity set = Screens.follow(home, SettingActivity.class);
		// Every button is clicked on the same SettingActivity, and each follow call expects the
		// screen that the click just opened.
		Screens.click(set, R.id.accBtn);
		Screens.follow(set, AccMgrActivity.class);
		Screens.click(set, R.id.inItemBtn);
		// The income and expense buttons open the same Level1ItemMgrActivity class, so only the
		// title text shows which list was opened.
		assertEquals("收入科目管理", ((TextView) Screens.follow(set, Level1ItemMgrActivity.class).findViewById(R.id.title)).getText());
		Screens.click(set, R.id.outItemBtn);
		assertEquals("支出科目管理", ((TextView) Screens.follow(set, Level1ItemMgrActivity.class).findViewById(R.id.title)).getText());
		Screens.click(set, R.id.aboutBtn);
		Screens.follow(set, AboutActivity.class);
	}

	/**
	 * Reads the names in adapter order, so a test can compare the whole list, order included, as
	 * one string. Each item is cast to Account, so the adapter may hold only accounts.
	 */
	private static List<String> names(AccMgrActivity a) {
		ListView list = (ListView) a.findViewById(R.id.accListView);
		List<String> names = new LinkedList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Account) list.getAdapter().getItem(i)).name);
		return names;
	}

	/**
	 * Types the name and then presses switchBtn, which saves on this screen. The caller reads the
	 * toast to learn the outcome.
	 */
	private static void saveAccount(AccEditActivity edit, String name) {
		Screens.type(edit, R.id.accNameET, name);
		Screens.click(edit, R.id.switchBtn);
	}

	@Test
	public void accountsListAddRenameAndDelete() throws Exception {
		// This bill gives 工资卡 linked data, which is why deleting that account fails later while
		// deleting 现金 succeeds.
		Bills.store("out", "午餐", "工资卡", 10, 1f, new Date());
		// Making 工资卡 the default account lets the rename step check that the stored Config follows
		// the new name.
		Config config = new Config();
		config.defAccount = "工资卡";
		config.store();
		ActivityController<AccMgrActivity> c = Robolectric.buildActivity(AccMgrActivity.class).setup();
		AccMgrActivity mgr = c.get();
		// Only 工资卡 was touched above, so the three names and their order come from the data the
		// app already holds.
		assertEquals("[现金, 工资卡, 信用卡]", names(mgr).toString());
		// The predicate accepts any row, so this reads the first row, whose text is the name
		// followed by its currency symbol in brackets.
		assertEquals("现金(￥)", ((TextView) Screens.row(mgr, R.id.accListView, t -> true).findViewById(R.id.nameTV)).getText());

		Screens.click(mgr, R.id.gotoAddBtn);
		AccEditActivity add = Screens.follow(mgr, AccEditActivity.class);
		// The same edit screen is used for every attempt, and only the latest toast is read, so
		// each attempt must show its own toast. The attempts are a blank name, a forbidden
		// character, an existing name and then a valid name.
		saveAccount(add, " ");
		assertEquals("账户名称不能为空", ShadowToast.getTextOfLatestToast());
		saveAccount(add, "a_b");
		assertEquals("名称中不能包含“:”、“：”、“_”、“[”、“]”、“,”", ShadowToast.getTextOfLatestToast());
		saveAccount(add, "现金");
		assertEquals("保存账户失败，原因：账号名【现金】已经存在", ShadowToast.getTextOfLatestToast());
		// Each field is clicked before its wheel is set, as a user would. The assertions below
		// expect the shown names to be stored as codes.
		Screens.click(add, R.id.accTypeET);
		Screens.wheel(add, R.id.accTypeWheel, "活期");
		Screens.click(add, R.id.accCurrencyET);
		Screens.wheel(add, R.id.currencyWheel, "美元");
		saveAccount(add, "美元户");
		assertEquals("保存账户成功!", ShadowToast.getTextOfLatestToast());
		Account usd = CacheManager.accCache.getAccount("美元户");
		assertEquals("USD", usd.currency);
		assertEquals("17", usd.type);

		// Taking the controller back through restart and resume refreshes the list. The new
		// account is then expected third, before 信用卡, not at the end.
		c.pause().stop().restart().start().resume();
		assertEquals("[现金, 工资卡, 美元户, 信用卡]", names(mgr).toString());

		// The switch is pressed before the row click, and the test expects the click to open the
		// edit screen for 工资卡.
		Screens.click(mgr, R.id.switchBtn);
		Screens.row(mgr, R.id.accListView, t -> t instanceof Account && "工资卡".equals(((Account) t).name)).performClick();
		AccEditActivity edit = Screens.follow(mgr, AccEditActivity.class);
		assertEquals("活期", ((TextView) edit.findViewById(R.id.accTypeET)).getText());
		// The trailing space is expected to be trimmed, and the rename is expected to reach both
		// the stored bill and Config's default account.
		saveAccount(edit, "储蓄卡 ");
		assertEquals("储蓄卡", StoreManager.findAll(Trans.DUMY).get(0).accountName);
		assertEquals("储蓄卡", Config.load().defAccount);

		c.pause().stop().restart().start().resume();
		// Rows are looked up again after the reload rather than reused from before it. Deleting
		// takes two clicks on the same row: gotoDeleteBtn first, then deleteBtn.
		View card = Screens.row(mgr, R.id.accListView, t -> t instanceof Account && "储蓄卡".equals(((Account) t).name));
		card.findViewById(R.id.gotoDeleteBtn).performClick();
		card.findViewById(R.id.deleteBtn).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("下有记账数据，不能被删除"));
		// The refused delete must leave the default account unchanged.
		assertEquals("储蓄卡", Config.load().defAccount);
		View cash = Screens.row(mgr, R.id.accListView, t -> t instanceof Account && "现金".equals(((Account) t).name));
		cash.findViewById(R.id.gotoDeleteBtn).performClick();
		cash.findViewById(R.id.deleteBtn).performClick();
		assertEquals("账户【现金】删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(CacheManager.accCache.getAccount("现金"));
		// Four accounts existed after the add; removing 现金 leaves three.
		assertEquals(3, StoreManager.findAll(Account.DUMY).size());
	}

	/**
	 * type selects the list ("in" or "out"). itemName is put only when parent is non-null, so a
	 * null parent leaves the extra absent.
	 */
	private static Level1ItemMgrActivity items(Class<? extends Level1ItemMgrActivity> cls, String type, String parent) {
		Intent i = new Intent().putExtra("type", type);
		if (parent != null)
			i.putExtra("itemName", parent);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static View itemRow(Level1ItemMgrActivity a, String name) {
		// Matches the exact name. Rows whose item is not a BaseItem are skipped rather than cast.
		return Screens.row(a, R.id.itemListView, t -> t instanceof BaseItem && name.equals(((BaseItem) t).name));
	}

	private static void add(Level1ItemMgrActivity a, String name) {
		Screens.type(a, R.id.addItemET, name);
		Screens.click(a, R.id.addItemBtn);
	}

	/**
	 * The buttons act only after edit mode has been turned on with switchBtn. Both clicks go to
	 * the same row view.
	 */
	private static void delete(Level1ItemMgrActivity a, String name) {
		View row = itemRow(a, name);
		row.findViewById(R.id.gotoDeleteBtn).performClick();
		row.findViewById(R.id.deleteBtn).performClick();
	}

	@Test
	public void level1ItemsAddDeleteAndRename() throws Exception {
		// This bill gives 交通 linked data, so deleting it must fail further down.
		Bills.store("out", "交通", "现金", 10, 1f, new Date());
		Level1ItemMgrActivity out = items(Level1ItemMgrActivity.class, "out", null);
		// Four expense items are expected before the add and five after it.
		assertEquals(4, ((ListView) out.findViewById(R.id.itemListView)).getAdapter().getCount());
		assertNotNull(((android.widget.ImageView) itemRow(out, "餐饮").findViewById(R.id.indicateIV)).getDrawable());
		assertEquals("轻击添加", ((TextView) out.findViewById(R.id.addItemET)).getHint());

		add(out, "  ");
		assertEquals("科目名称不能为空", ShadowToast.getTextOfLatestToast());
		// 工资 already exists as an income item, and the expense list refuses the same name.
		add(out, "工资");
		assertEquals("有同名的收入或者支出科目【工资】存在", ShadowToast.getTextOfLatestToast());
		add(out, "医疗");
		assertNotNull(CacheManager.outItemCache.getItem("医疗"));
		assertEquals(5, ((ListView) out.findViewById(R.id.itemListView)).getAdapter().getCount());

		Screens.click(out, R.id.switchBtn);
		// The three deletes cover the three outcomes in turn: linked data, children, and success
		// for the item added above.
		delete(out, "交通");
		assertEquals("删除失败，科目有关联数据不能删除", ShadowToast.getTextOfLatestToast());
		delete(out, "餐饮");
		assertEquals("删除失败，科目下有子科目不能删除", ShadowToast.getTextOfLatestToast());
		delete(out, "医疗");
		assertEquals("科目【医疗】删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(CacheManager.outItemCache.getItem("医疗"));

		// Clicking the row itself, not its buttons, opens the rename screen.
		itemRow(out, "交通").performClick();
		ItemEditActivity edit = Screens.follow(out, ItemEditActivity.class);
		Screens.type(edit, R.id.newItemET, "出行");
		Screens.click(edit, R.id.okBtn);
		assertEquals("更新成功!", ShadowToast.getTextOfLatestToast());
		// The rename is checked in the stored bill and in the cache, where 出行 keeps both children
		// of 交通.
		assertEquals("出行", StoreManager.findAll(Trans.DUMY).get(0).itemName);
		assertEquals("[公交, 打车]", java.util.Arrays.toString(CacheManager.outItemCache.getLevel2("出行")));

		// a row with its delete button open is recycled for another item, whose toggle then opens it
		ListView list = (ListView) out.findViewById(R.id.itemListView);
		View recycled = list.getChildAt(0);
		recycled.findViewById(R.id.gotoDeleteBtn).performClick();
		// getView receives the open row as its convertView, as ListView does when it recycles a
		// row, so the row is rebound to item 1 while its delete button is still open.
		list.getAdapter().getView(1, recycled, list);
		recycled.findViewById(R.id.gotoDeleteBtn).performClick();
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.deleteBtn).getVisibility());
	}

	@Test
	public void level2ItemsUnderALevel1Item() throws Exception {
		Level1ItemMgrActivity in = items(Level1ItemMgrActivity.class, "in", null);
		// gotoLevel2IV, not the row, leads to the child list of 工资.
		itemRow(in, "工资").findViewById(R.id.gotoLevel2IV).performClick();
		Level1ItemMgrActivity level2 = Screens.follow(in, Level2ItemMgrActivity.class);
		// The title joins the kind and the parent name with a hyphen.
		assertEquals("收入-工资", ((TextView) level2.findViewById(R.id.title)).getText());
		assertEquals(2, ((ListView) level2.findViewById(R.id.itemListView)).getAdapter().getCount());
		add(level2, "津贴");
		// The new child is expected after the two existing ones.
		assertEquals("[基本工资, 加班费, 津贴]", java.util.Arrays.toString(CacheManager.inItemCache.getLevel2("工资")));
		Screens.click(level2, R.id.switchBtn);
		delete(level2, "加班费");
		itemRow(level2, "津贴").performClick();
		ItemEditActivity edit = Screens.follow(level2, ItemEditActivity.class);
		Screens.type(edit, R.id.newItemET, "补贴");
		Screens.click(edit, R.id.okBtn);
		// After 加班费 is deleted and 津贴 is renamed, one old child and the renamed one remain, and
		// the renamed child still reports 工资 as its parent.
		assertEquals("[基本工资, 补贴]", java.util.Arrays.toString(CacheManager.inItemCache.getLevel2("工资")));
		assertEquals("工资", CacheManager.inItemCache.getParentName("补贴"));
	}
}
