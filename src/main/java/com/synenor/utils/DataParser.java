/*
 * Splits text shaped like [[a,b],[c,d]] into rows of comma-separated cells. It records in a static
 * flag whether the last parse was empty.
 */
package com.synenor.utils;

public class DataParser {
	private static boolean empty;

	public static boolean isEmpty() {
		return empty;
	}

	public static String[][] parse(String data) {
		if (data == null || data.trim().length() == 0 || "[]".equals(data)) {
			empty = true;
			return new String[0][0];
		}
		// Each row's length comes from its own split, so rows can differ in width. Cells keep any
		// spaces that followed a comma.
		String[] raws = data.replace("[[", "").replace("]]", "").split("\\],\\[");
		String[] row0 = raws[0].split(",");
		String[][] ret = new String[raws.length][row0.length];
		for (int i = 0; i < raws.length; i++) {
			ret[i] = raws[i].split(",");
		}
		empty = false;
		return ret;
	}
}
