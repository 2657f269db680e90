/*
 * Static helpers for screens and first-run data: name checks, money formatting, Chinese network
 * error text, item icons, title bars, tiled backgrounds and database seeding. initDB builds its
 * rows from JSON assets through the build methods. It inserts them in this order: top-level items
 * with their icons, then second-level items, accounts, rates and one ScheControl row. The
 * formatter fields are static and shared by all callers.
 */
package com.synenor.utils;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenor.cache.CacheManager;
import com.synenor.store.Account;
import com.synenor.store.BaseItem;
import com.synenor.store.InItem;
import com.synenor.store.OutItem;
import com.synenor.store.Rate;
import com.synenor.store.Trans;
import com.synenor.ydg.R;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.AndroidUtils;
import com.dravevex.utils.JSONUtils;
import com.dravevex.utils.StringUtils;
import com.dravevex.utils.TimeUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class YDGUtils {

	/**
	 * Includes the brackets and comma that DataParser splits on. Both ASCII and full-width colons
	 * are listed.
	 */
	static String[] SPECIAL_CHARS = new String[] { ":", "：", "_", "[", "]", "," };
	static DecimalFormat moneyFormatter = new DecimalFormat("0.00");
	public static int MILLION = 1000000;
	static DecimalFormat shortMoneyFormatter = new DecimalFormat("0");

	/**
	 * Returns true as soon as any listed character occurs, so "a_b" is rejected. A null name
	 * throws at indexOf.
	 */
	public static boolean isContainSpecialChars(String name) {
		for (int i = 0; i < SPECIAL_CHARS.length; i++) {
			if (name.indexOf(SPECIAL_CHARS[i]) != -1)
				return true;
		}
		return false;
	}

	/**
	 * Swaps the ASCII brackets and comma for full-width forms, so a description cannot add
	 * delimiters to bracket-and-comma text.
	 */
	public static String translateTransDescription(String desc) {
		if (StringUtils.isBlank(desc))
			return "";
		return desc.replace("[", "【").replace("]", "】").replace(",", "，");
	}

	/**
	 * Substrings are tested in this order and the first hit wins. For example "connect timed out"
	 * maps to the timeout message. Null and unmatched messages are returned unchanged.
	 */
	public static String translateNetworkErrMsg(String msg) {
		if (msg == null) {
			return msg;
		} else if (msg.indexOf("unresolved") != -1) {
			return "没有找到网络，请检查您的网络是否联接正常，谢谢！";
		} else if (msg.indexOf("timed out") != -1) {
			return "网络联接超时，请检查您的网络是否联接速度过慢，谢谢！";
		} else if (msg.indexOf("route") != -1) {
			return "无法访问服务器，请检查您的网络是否联接正常，谢谢！";
		} else if (msg.indexOf("unreachable") != -1) {
			return "无法访问网络";
		} else {
			return msg;
		}
	}

	/**
	 * Keeps the first keepNum characters, so "abcdefghij" with 8 gives "abcdefgh". A negative
	 * keepNum makes substring throw.
	 */
	public static String keepLenOfName(String name, int keepNum) {
		return name.length() <= keepNum ? name : name.substring(0, keepNum);
	}

	public static String keepLenOfName(String name) {
		return keepLenOfName(name, 8);
	}

	/**
	 * new BigDecimal(double) uses the exact binary value before rounding half-up to two places.
	 * 12.0 prints "12" and 12.5 prints "12.50". A null money throws on unboxing.
	 */
	public static String formatMoney(Double money) {
		String sMoney = new BigDecimal(money).setScale(2, RoundingMode.HALF_UP).toString();
		if (sMoney.endsWith(".00"))
			sMoney = sMoney.substring(0, sMoney.length() - 3);
		return sMoney;
	}

	/**
	 * DecimalFormat "0" rounds half-even to whole numbers. So 9999.6 gives "10000" without the
	 * suffix, and 25000 becomes 2.5, which gives "2万".
	 */
	public static String shortDescMoney(Double money) {
		String s;
		if (money < 10000) {
			s = shortMoneyFormatter.format(money);
		} else {
			Double m = money / 10000;
			s = shortMoneyFormatter.format(m) + "万";
		}
		return s;
	}

	/**
	 * Blank input gives "". Non-numeric text throws NumberFormatException from parseDouble.
	 */
	public static String formatMoney(String money) {
		String s;
		if (StringUtils.isBlank(money)) {
			s = "";// 绝对不可能是null
		} else {
			Double m = Double.parseDouble(money);
			s = formatMoney(m);
		}
		return s;
	}

	public static String getChineseDateDesc(Date bDate, Date eDate) {
		return TimeUtils.toChineseDateString(bDate) + "-" + TimeUtils.toChineseShortDateString(eDate);
	}

	/**
	 * When the cache has no bitmap, any type other than "in" gets the expense drawable, including
	 * null. Transfers and null types still get an image but are made INVISIBLE, which keeps their
	 * layout space.
	 */
	public static void setupItemIconIndicator(String itemName, String type, ImageView indicator, Activity ctx) {
		Bitmap img = CacheManager.iconCache.getIconIndicator(itemName, ctx);
		if (img == null) {
			indicator.setImageResource(Trans.TYPE_IN.equals(type) ? R.drawable.ydg_item_icon_otherincome
					: R.drawable.ydg_item_icon_otherexpenses);
		} else {
			indicator.setImageBitmap(img);
		}

		if (type == null || Trans.TYPE_TRANS.equals(type)) {
			indicator.setVisibility(View.INVISIBLE);// 转账或无类型时隐藏图标
		} else {
			indicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Calls setText without a null check, so R.id.title must exist here, unlike in
	 * defaultTitlebarWithResult. The back button is wired afterwards.
	 */
	public static void defaultTitlebar(final Activity ctx, String title) {
		TextView titleTV = (TextView) ctx.findViewById(R.id.title);
		AndroidUtils.boldText(titleTV);
		titleTV.setText(title);
		defaultTitlebar(ctx);
	}

	/**
	 * The title view is optional, but R.id.cancelBtn must exist or setOnClickListener throws. On
	 * click, the callback runs before finish.
	 */
	public static void defaultTitlebarWithResult(final Activity ctx, final Runnable beforeFinish) {
		Button back = (Button) ctx.findViewById(R.id.cancelBtn);
		View title = ctx.findViewById(R.id.title);
		if (title != null) {
			TextView titleTV = (TextView) title;
			AndroidUtils.boldText(titleTV);
		}
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (beforeFinish != null)
					beforeFinish.run();
				ctx.finish();
			}
		});
	}

	public static void defaultTitlebar(final Activity ctx) {
		defaultTitlebarWithResult(ctx, null);
	}

	/**
	 * Each array entry must carry cName, name and typeName. A missing key makes getString throw,
	 * and no list is returned.
	 */
	public static List<Account> buildDefaultAccount(Context ctx) throws Exception {
		List<Account> accs = new LinkedList<Account>();
		String json = JSONUtils.readAssetContent("ydg_account.js", ctx);
		JSONArray obj = new JSONArray(json);
		for (int i = 0; i < obj.length(); i++) {
			JSONObject item = obj.getJSONObject(i);
			Account acc = new Account();
			acc.cName = item.getString("cName");
			acc.name = item.getString("name");
			acc.typeName = item.getString("typeName");
			accs.add(acc);
		}
		return accs;
	}

	/**
	 * The rate arrives as a string and is parsed to float. seq is the entry's position in the
	 * array.
	 */
	public static List<Rate> buildDefaultRate(Context ctx) throws Exception {
		List<Rate> rates = new LinkedList<Rate>();
		String json = JSONUtils.readAssetContent("ydg_rate.js", ctx);
		JSONArray obj = new JSONArray(json);
		for (int i = 0; i < obj.length(); i++) {
			JSONObject item = obj.getJSONObject(i);
			Rate rate = new Rate();
			rate.name = item.getString("name");
			rate.code = item.getString("code");
			rate.sign = item.getString("sign");
			rate.rate = Float.parseFloat(item.getString("rate"));
			rate.seq = i;
			rates.add(rate);
		}
		return rates;
	}

	/**
	 * Index 0 holds "in" items and index 1 holds every other type. seq is the position in the
	 * whole array, so types in, out, in give the two in items seq 0 and 2.
	 */
	public static List<BaseItem>[] buildDefaultLevel2Item(Context ctx) throws Exception {
		@SuppressWarnings("unchecked")
		List<BaseItem>[] datas = new List[2];
		datas[0] = new LinkedList<BaseItem>();
		datas[1] = new LinkedList<BaseItem>();

		String json = JSONUtils.readAssetContent("ydg_item.js", ctx);
		JSONArray obj = new JSONArray(json);
		int len = obj.length();
		for (int i = 0; i < len; i++) {
			JSONObject item = obj.getJSONObject(i);
			String type = item.getString("type");
			BaseItem bItem;
			if ("in".equals(type)) {
				bItem = new InItem();
			} else {
				bItem = new OutItem();
			}
			bItem.parentName = item.getString("parentName");
			bItem.name = item.getString("name");
			bItem.seq = i;
			("in".equals(type) ? datas[0] : datas[1]).add(bItem);
		}
		return datas;
	}

	/**
	 * The asset is decoded as GBK. Each object's "type" key is removed, and every remaining key
	 * maps an item name to its icon, going to map 0 for "in" and map 1 otherwise. A name repeated
	 * under the same type keeps the later icon. LinkedHashMap keeps insertion order for the seq
	 * numbering in initDB.
	 */
	public static HashMap<String, String>[] buildDefaultLevel1ItemList(Context ctx) throws Exception {
		@SuppressWarnings("unchecked")
		HashMap<String, String>[] datas = new HashMap[2];
		datas[0] = new LinkedHashMap<String, String>();
		datas[1] = new LinkedHashMap<String, String>();

		InputStream is = null;
		String json;
		try {
			is = ctx.getAssets().open("ydg_item_icon.js");

			byte[] buffer = new byte[is.available()];
			while ((is.read(buffer)) != -1) {
			}
			json = new String(buffer, "GBK");

			JSONArray obj = new JSONArray(json);
			for (int i = 0; i < obj.length(); i++) {
				JSONObject item = obj.getJSONObject(i);
				String type = item.getString("type");
				item.remove("type");
				Iterator<String> it = item.keys();
				while (it.hasNext()) {
					String key = it.next();
					datas["in".equals(type) ? 0 : 1].put(key, item.getString(key));
				}

			}
		} finally {
			if (is != null)
				is.close();
		}
		return datas;
	}

	/**
	 * Any exception stops the remaining steps and is only printed. The caller gets no signal, and
	 * rows inserted before the failure stay in place.
	 */
	public static void initDB(Context context, StoreManager.DBOpenHelper dbhelper, SQLiteDatabase db) {
		try {
			// 一级目录项
			HashMap<String, String>[] defaultLevel1Items = buildDefaultLevel1ItemList(context);
			// seq restarts at 0 for each type, so in and out items are numbered separately.
			// createDate is read for each row.
			int seq = 0;
			Set<String> inItems = defaultLevel1Items[0].keySet();
			for (String item : inItems) {
				// Top-level items store PLACE_HOLDER as their parent. Each item name also gets an
				// Icon row tagged with its type.
				db.execSQL("insert into InItem (parentName,name,createType,createDate,seq) values(?,?,?,?,?)", new Object[] {
						Constants.PLACE_HOLDER, item, BaseItem.TYPE_PC, System.currentTimeMillis(), seq++ });
				db.execSQL("insert into Icon (name,icon,type) values(?,?,?)", new Object[] { item,
						defaultLevel1Items[0].get(item), "in" });
			}

			seq = 0;
			Set<String> outItems = defaultLevel1Items[1].keySet();
			for (String item : outItems) {
				db.execSQL("insert into OutItem (parentName,name,createType,createDate,seq) values(?,?,?,?,?)", new Object[] {
						Constants.PLACE_HOLDER, item, BaseItem.TYPE_PC, System.currentTimeMillis(), seq++ });
				db.execSQL("insert into Icon (name,icon,type) values(?,?,?)", new Object[] { item,
						defaultLevel1Items[1].get(item), "out" });
			}

			// 二级目录
			List<BaseItem>[] level2Items = buildDefaultLevel2Item(context);
			dbhelper.insertAll(level2Items[0], db);
			dbhelper.insertAll(level2Items[1], db);

			// default account and convert-rates
			List<Account> accounts = buildDefaultAccount(context);
			dbhelper.insertAll(accounts, db);

			List<Rate> rates = buildDefaultRate(context);
			dbhelper.insertAll(rates, db);

			// the one row of the reminder control, no reminders posted yet
			db.execSQL("insert into ScheControl (scheDate) values(?)", new Object[] { -1L });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the resource, then tiles it on both axes with dithering. The activity layout must
	 * contain R.id.appbg.
	 */
	public static void setBackground(Activity ctx, int drawableID) {
		Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), drawableID);
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bd.setDither(true);
		ctx.findViewById(R.id.appbg).setBackgroundDrawable(bd);
	}

	public static void setBackground(Activity ctx) {
		setBackground(ctx, R.drawable.ydg_app_bg);
	}
}
