package com.fendelix.inmama.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ViewUtil {

	/**
	 * 屏幕尺寸
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
