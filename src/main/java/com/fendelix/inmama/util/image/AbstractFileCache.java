package com.fendelix.inmama.util.image;

import android.content.Context;

import java.io.File;

/**
 * 按url保存文件的缓存目录
 */
public abstract class AbstractFileCache {

	protected Context context;

	public AbstractFileCache(Context context) {
		this.context = context;
	}

	/**
	 * url对应的缓存文件(文件不一定存在)
	 */
	public File getFile(String url) {
		return new File(getSavePath(url));
	}

	public abstract String getSavePath(String url);

	public abstract String getCacheDir();
}
