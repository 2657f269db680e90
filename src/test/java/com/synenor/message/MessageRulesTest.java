/*
 * Robolectric tests of the sync message layer. They cover request XML from UAccoutRequest, how
 * Response.getResponse turns server replies into typed responses, the DataParser bracket format,
 * and merging downloaded out-items into the cache while bills still use the local ones.
 */
package com.synenor.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synenor.cache.CacheManager;
import com.synenor.message.base.Response;
import com.synenor.message.request.UAccoutRequest;
import com.synenor.message.response.DAccountItemResponse;
import com.synenor.message.response.UAccountResponse;
import com.synenor.store.Account;
import com.synenor.store.BaseItem;
import com.synenor.store.OutItem;
import com.synenor.store.Trans;
import com.synenor.utils.DataParser;
import com.synenor.ydg.Bills;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

	@Test
	public void requestXml() {
		Account a = new Account();
		a.name = "现金";
		a.cName = "人民币";
		a.currency = "CNY";
		a.typeName = "现金";
		UAccoutRequest req = new UAccoutRequest();
		req.setName("u");
		req.setPassword("p5");
		req.setAccounts(Arrays.asList(a, a));
		// Properties appear as description, name, password, data. Each account becomes a bracketed
		// list of name, cName, currency and typeName, and the unset description is empty.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><messages><msg type=\"uaccount\">"
				+ "<property name=\"description\"><value></value></property>"
				+ "<property name=\"name\"><value>u</value></property>"
				+ "<property name=\"password\"><value>p5</value></property>"
				+ "<property name=\"data\"><value>[[现金,人民币,CNY,现金],[现金,人民币,CNY,现金]]</value></property>"
				+ "</msg></messages>", req.getRequestXML());
		// An empty list still gives a data property, holding [].
		req.setAccounts(new LinkedList<Account>());
		assertTrue(req.getRequestXML().contains("<value>[]</value>"));
	}

	/**
	 * Builds a reply from name/value pairs with no XML declaration: reply("t", "a", "1") gives
	 * <messages><msg type="t"><property name="a"><value>1</value></property></msg></messages>.
	 */
	private static String reply(String type, String... props) {
		StringBuilder sb = new StringBuilder("<messages><msg type=\"" + type + "\">");
		for (int i = 0; i < props.length; i += 2)
			sb.append("<property name=\"" + props[i] + "\"><value>" + props[i + 1] + "</value></property>");
		return sb.append("</msg></messages>").toString();
	}

	@Test
	public void responseReadsDescriptionBeforeResultAndStopsAtFalse() throws Exception {
		// The msg type picks the response class: "uaccount" gives a UAccountResponse.
		Response bad = Response.getResponse(reply("uaccount", "description", "用户名或密码错误", "result", "false"));
		assertTrue(bad instanceof UAccountResponse);
		assertFalse(bad.isOk());
		// The description comes before result in the reply, so it is kept even though result is
		// false.
		assertEquals("用户名或密码错误", bad.getDescription());

		DAccountItemResponse ok = (DAccountItemResponse) Response.getResponse(reply("downloadaccountitem", "description",
				"ok", "result", "true", "accdata", "[[a_12_CNY,12,a,CNY,0,1,人民币,现金]]", "initemdata",
				"[[1,工资,0,::],[2,津贴,1,工资]]", "outitemdata", "[]"));
		assertTrue(ok.isOk());
		// The first accdata field becomes id and the last becomes typeName.
		assertEquals("a_12_CNY", ok.getAccouts().get(0).id);
		assertEquals("现金", ok.getAccouts().get(0).typeName);
		// The second in-item, 津贴, names 工资 as its parent in its fourth field.
		assertEquals("工资", ok.getInItems().get(1).parentName);
		assertEquals(0, ok.getOutItems().size());

		DAccountItemResponse stopped = (DAccountItemResponse) Response.getResponse(reply("downloadaccountitem", "result",
				"false", "accdata", "[[x]]"));
		// result false comes before accdata, so parsing stops and accdata stays null.
		assertNull(stopped.getAccdata());
		try {
			// An unregistered msg type must throw UnknownTypeExcption; reaching the next line
			// fails the test.
			Response.getResponse(reply("nosuchtype", "result", "true"));
			throw new AssertionError("unknown type accepted");
		} catch (com.synenor.message.exception.UnknownTypeExcption expected) {
		}
	}

	@Test
	public void dataParser() {
		// Rows may differ in length: [[a,b,c],[d,e]] gives rows of 3 and 2 fields.
		String[][] rows = DataParser.parse("[[a,b,c],[d,e]]");
		assertEquals(2, rows.length);
		assertEquals("c", rows[0][2]);
		assertEquals(2, rows[1].length);
		// isEmpty is static and reports on the latest parse: false after two rows, true after [].
		assertFalse(DataParser.isEmpty());
		assertEquals(0, DataParser.parse("[]").length);
		assertTrue(DataParser.isEmpty());
		// null parses to an empty array instead of throwing.
		assertEquals(0, DataParser.parse(null).length);
	}

	@Test
	public void mergeKeepsEveryLocalItemInUse() throws Exception {
		// Three local mobile-created children of 餐饮, each at seq 50, are cached before the merge.
		for (String name : new String[] { "宵夜", "零食", "饮料" }) {
			OutItem item = new OutItem("餐饮", name);
			item.createType = BaseItem.TYPE_MOBILE;
			item.seq = 50;
			CacheManager.outItemCache.addItem(item);
		}
		// A stored out bill puts 零食 in use.
		Bills.store("out", "零食", "现金", 5, 1f, new Date());
		List<OutItem> incoming = new LinkedList<OutItem>();
		// incoming holds 餐饮 built from one argument and a new 早餐 child, both at seq 0.
		incoming.add(new OutItem("餐饮"));
		incoming.add(new OutItem("餐饮", "早餐"));
		for (OutItem i : incoming)
			i.seq = 0;
		CacheManager.outItemCache.merge(incoming);
		List<String> kids = Arrays.asList(CacheManager.outItemCache.getLevel2("餐饮"));
		// After the merge, all three local children are still under 餐饮 next to 早餐. The list itself
		// is the failure message.
		assertTrue(kids.toString(), kids.containsAll(Arrays.asList("早餐", "宵夜", "零食", "饮料")));
		assertEquals("餐饮", CacheManager.outItemCache.getParentName("零食"));
		// The merge leaves the 零食 bill as exactly one Trans row, and its "out" type reads back as
		// Trans.TYPE_OUT.
		assertEquals(1, com.dravevex.store.StoreManager.count("select count(0) from Trans where itemName=?",
				new String[] { "零食" }));
		assertEquals(Trans.TYPE_OUT, com.dravevex.store.StoreManager.findAll(Trans.DUMY).get(0).type);
	}
}
