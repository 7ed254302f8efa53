package com.fendelix.inmama.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.fendelix.inmama.R;

/**
 * 加载中对话框。showDialog/dismissDialog 管理一个当前对话框；createDialog 每次新建一个。
 */
public class CustomProgressDialog extends Dialog {

	private static CustomProgressDialog customProgressDialog = null;

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.custom_progress_dialog);
	}

	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context, R.style.mystyle);
	}

	public CustomProgressDialog setMessage(String strMessage) {
		((TextView) findViewById(R.id.custom_progress_dialog_msg)).setText(strMessage);
		return this;
	}

	public static void showDialog(Context context) {
		dismissDialog();
		customProgressDialog = createDialog(context);
		customProgressDialog.show();
	}

	public static void dismissDialog() {
		if (customProgressDialog != null) {
			try {
				customProgressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// 所在的Activity已经关闭
			}
			customProgressDialog = null;
		}
	}
}
