package com.fendelix.inmama.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

public class VersionUtil {

	public static String getAppVersionName(Context context) {
		return getAppVersionInfo(context).versionName;
	}

	/**
	 * 本应用的PackageInfo，不返回null
	 */
	public static PackageInfo getAppVersionInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return new PackageInfo();
		}
	}
}
