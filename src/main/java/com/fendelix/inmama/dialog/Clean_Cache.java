package com.fendelix.inmama.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 显示调用者给出的View的对话框(按钮由调用者设置)
 */
public class Clean_Cache extends Dialog {

	public Clean_Cache(Context context, int theme, View view) {
		super(context, theme);
		setContentView(view);
	}
}
