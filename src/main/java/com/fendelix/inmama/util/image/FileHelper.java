package com.fendelix.inmama.util.image;

import java.io.File;

public class FileHelper {

	/**
	 * 目录大小，单位M；目录不存在时为0
	 */
	public static double getDirSize(File dir) {
		return getSize(dir) / 1024.0 / 1024.0;
	}

	private static long getSize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : children) {
			size += getSize(child);
		}
		return size;
	}

	/**
	 * 删除目录及其中所有文件
	 */
	public static boolean deleteDirectory(String path) {
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
