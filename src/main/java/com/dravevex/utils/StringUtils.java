/*
 * Null-tolerant string checks and defaults, plus a linear index lookup.
 */
package com.dravevex.utils;

public class StringUtils {

	public static boolean isBlank(String s) {
		// A string of only whitespace counts as blank: "  " gives true.
		return s == null || s.trim().length() == 0;
	}

	public static String safeTrim(String s) {
		return s == null ? null : s.trim();
	}

	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Callers may pass obj + "", so the text "null" also counts as no value.
	 */
	public static String setValueIfNull(String value, String def) {
		return value == null || "null".equals(value) ? def : value;
	}

	public static int findIndex(String[] arr, String value) {
		for (int i = 0; i < arr.length; i++) {
			// A null entry matches a null value and all other entries match by equals. The first
			// match wins, and -1 means there is none.
			if (arr[i] == null ? value == null : arr[i].equals(value))
				return i;
		}
		return -1;
	}
}
