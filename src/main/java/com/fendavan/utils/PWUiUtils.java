package com.fendavan.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Platform and screen checks shared by the screens, the adapters and the widget.
 */
public class PWUiUtils {

	public static boolean atLeastHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean atLeastICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * A large or extra-large screen, the same screens that take the res/layout-large layouts.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isHoneycombTablet(Context context) {
		return atLeastHoneycomb() && isTablet(context);
	}
}
