package com.fendelix.inmama.util.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 图片缓存：有SD卡时放在SD卡上(外部看图程序可以打开)，否则放在应用的缓存目录
 */
public class FileCache extends AbstractFileCache {

	private static final String DIR = "inmama/imgcache";

	public FileCache(Context context) {
		super(context);
	}

	@Override
	public String getSavePath(String url) {
		return getCacheDir() + File.separator + url.hashCode();
	}

	/**
	 * 缓存目录，不存在时创建(清除缓存会删掉它)
	 */
	@Override
	public String getCacheDir() {
		File dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory(), DIR);
		} else {
			dir = new File(context.getCacheDir(), DIR);
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
