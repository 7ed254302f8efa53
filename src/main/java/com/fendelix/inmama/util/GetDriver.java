package com.fendelix.inmama.util;

import android.content.Context;

/**
 * 关于页面显示的版本
 */
public class GetDriver {

	private Context context;

	public GetDriver(Context context) {
		this.context = context;
	}

	public String getVersion() {
		return "V" + VersionUtil.getAppVersionName(context);
	}
}
