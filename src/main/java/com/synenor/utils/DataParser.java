package com.synenor.utils;

import java.lang.reflect.Array;

/**
 * Parses "[[a,b],[c,d]]" into {{"a","b"},{"c","d"}}. Values are not unescaped, so a comma inside a
 * value splits it.
 */
public class DataParser {
	/**
	 * Static, so it reflects only the most recent parse call on any thread.
	 */
	private static boolean empty;

	public static boolean isEmpty() {
		return empty;
	}

	public static String[][] parse(String data) {
		if (data == null || data.trim().length() == 0 || "[]".equals(data)) {
			empty = true;
			// Null, blank or "[]" input gives a 0x0 array.
			return (String[][]) Array.newInstance(String.class, new int[] { 0, 0 });
		}
		String[][] ret;
		int[] sz = new int[2];
		String[] raws = data.replace("[[", "").replace("]]", "").split("\\],\\[");
		String[] row0 = raws[0].split(",");
		sz[0] = raws.length;
		sz[1] = row0.length;
		ret = (String[][]) Array.newInstance(String.class, sz);
		for (int i = 0; i < raws.length; i++) {
			// Each row is replaced by its own split, so rows may differ in length from row 0.
			ret[i] = raws[i].split(",");
		}
		empty = false;
		return ret;
	}
}
