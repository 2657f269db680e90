/*
 * Maps item names to icon file names, filled from the stored Icon records or by addIconIndicator,
 * and turns them into bitmaps on first request. getIconIndicator reads the PNG from the app assets
 * and caches the bitmap on the entry, so later calls reuse it.
 */
package com.synenor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.synenor.store.Icon;
import com.dravevex.store.StoreManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DefaultIconCache implements Cache {

	static class IconIndicator {
		String fileName;
		Bitmap data;
	}

	/**
	 * Insertion order is kept, so defaultItems lists names in load order; re-adding a name
	 * replaces its entry and drops any cached bitmap.
	 */
	private LinkedHashMap<String, IconIndicator> iconIndicatorMapper = new LinkedHashMap<String, IconIndicator>();

	/**
	 * @param itemName
	 *            记账项目名称
	 * @param icon
	 *            存储在assets目录下的图标的文件名称(不带后缀)
	 */
	public void addIconIndicator(String itemName, String icon) {
		IconIndicator indicator = new IconIndicator();
		indicator.fileName = icon;

		iconIndicatorMapper.put(itemName, indicator);
	}

	public Bitmap getIconIndicator(String itemName, Context ctx) {
		Bitmap bitmap;

		IconIndicator indicator = iconIndicatorMapper.get(itemName);
		if (indicator == null) {
			bitmap = null;
		} else {
			// If opening fails, or decoding returns null, data stays null and the next call tries
			// the asset again.
			if (indicator.data == null) {
				InputStream is = null;
				try {
					is = ctx.getAssets().open(
							"ydg_item_icon_" + indicator.fileName + ".png");
					indicator.data = BitmapFactory.decodeStream(is);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (is != null) {
							is.close();
							is = null;
						}
					} catch (IOException e) {
					}
				}
			}

			bitmap = indicator.data;
		}

		return bitmap;
	}

	public List<String> defaultItems() {
		return new ArrayList<String>(
				iconIndicatorMapper.keySet());
	}

	@Override
	public void load() throws Exception {
		// load does not clear first, so refresh clears before reloading.
		List<Icon> data = StoreManager.findAll(Icon.DUMY);
		for (Icon icon : data) {
			IconIndicator indicator = new IconIndicator();
			indicator.fileName = icon.icon;

			iconIndicatorMapper.put(icon.name, indicator);
		}
	}

	@Override
	public void refresh() throws Exception {
		clear();
		load();
	}

	@Override
	public void clear() throws Exception {
		iconIndicatorMapper.clear();
	}

}
