/*
 * Shows the given text as a short-duration toast in the given context.
 */
package com.fendelix.inmama.util;

import android.content.Context;
import android.widget.Toast;

public class ToastTools {

	/**
     * 显示Toast信息提示
     * 
     * @param text 消息
     */
	public static void show(Context context,String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
