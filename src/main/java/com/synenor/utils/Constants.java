/*
 * Shared constants: income and expense colours, item-tree depth and root ids, image size and
 * storage path, a 2 MB gallery limit, and marker strings. Interface fields are implicitly public
 * static final.
 */
package com.synenor.utils;

import android.graphics.Color;

public interface Constants {
	int inColor = Color.parseColor("#ffff0000");
	int outColor = Color.parseColor("#007519");

	int MAX_ITEM_LEVEL = 3;

	String TOP_IN_ITEM_ID = "30";
	String TOP_OUT_ITEM_ID = "40";

	String PLACE_HOLDER = "::";// 用于parent为空的情况

	float SHOW_IMAGE_WIDTH = 36;
	float SHOW_IMAGE_HEIGHT = 36;

	String IMAGE_SUFFIX = "jpeg";
	String IMAGE_PATH = "ydg/img/";
	String DOT_IMAGE_SUFFIX = ".jpeg";

	long GALLAY_IMAGEZ_SIZE_LIMIT = 1024 * 1024 * 2;// 允许使用的最大的图片,2M
	String IMAGE_CLEAR_FLAG = "__CLEAR__";// 如果是删除，设置此标志

	String[] EMPTY_STRING_ARRAY = new String[0];
}
