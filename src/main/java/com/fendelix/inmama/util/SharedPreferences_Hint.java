/*
 * Records numbered flags in the private preferences file hint: SaveNum(n) stores n under key
 * Number+n, so getNum(n) returns n once saved and 0 before.
 */
package com.fendelix.inmama.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferences_Hint {

	private Context mContext;

	public SharedPreferences_Hint(Context context) {
		this.mContext = context;
	}

	public void SaveNum(int num) {
		// 文件名字
		SharedPreferences settings = mContext.getSharedPreferences("hint", Context.MODE_PRIVATE);
		// 打开或创建文件
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("Number" + num, num);
		editor.commit(); // 存入文件
	}

	public int getNum(int id) {
		SharedPreferences settings = mContext.getSharedPreferences("hint", Context.MODE_PRIVATE);
		// For id 0 the result is 0 whether or not it was saved.
		return settings.getInt("Number" + id, 0);
	}

}
