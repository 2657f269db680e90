/*
 * Mutable holder tying a delete button to its shown flag and a companion view.
 */
package com.synenor.utils;

import android.view.View;
import android.widget.Button;

public class BtnRef {

	public boolean showDelete;
	public Button deleteBtn;
	public View relativeView;// 为了让点击删除区域的其他区域也可以取消

}
