/*
 * Navigation helper whose createNavView has an empty body, so calling it leaves the view
 * untouched.
 */
package com.synenor.utils;

import android.view.View;

public final class NavHelper {

	public static void createNavView(View mainView) {
	}
}
