/*
 * Reads a named asset into one UTF-8 string with commons-io and closes the stream even when
 * reading throws.
 */
package com.dravevex.utils;

import android.content.Context;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class JSONUtils {

	/**
	 * The whole asset as UTF-8 text.
	 */
	public static String readAssetContent(String assetName, Context ctx) throws Exception {
		InputStream is = ctx.getAssets().open(assetName);
		try {
			return IOUtils.toString(is, "UTF-8");
		} finally {
			is.close();
		}
	}
}
