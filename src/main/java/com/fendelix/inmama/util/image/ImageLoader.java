package com.fendelix.inmama.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片：内存缓存 -> 文件缓存(原图) -> 下载
 */
public class ImageLoader {

	/** 默认的解码尺寸(dp)，约一屏宽 */
	private static final int DEFAULT_SIZE = 360;

	private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	private static Handler handler = new Handler(Looper.getMainLooper());

	public AbstractFileCache fileCache;
	/** 每个ImageView最后请求的url，用于丢弃复用后的旧结果 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/** 解码后宽高不小于此值(px) */
	private int requiredSize;

	public ImageLoader(Context context) {
		this(context, DEFAULT_SIZE);
	}

	/**
	 * @param size 解码尺寸(dp)：图片按2的倍数缩小，直到再缩就小于此值
	 */
	public ImageLoader(Context context, int size) {
		fileCache = new FileCache(context);
		requiredSize = (int) (size * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * @param isLoadOnlyFromCache true 时只从缓存取，不下载
	 */
	public void DisplayImage(String url, ImageView imageView, boolean isLoadOnlyFromCache) {
		if (imageView == null) {
			return;
		}
		String old = imageViews.put(imageView, url);
		// 复用的View换了url：先清掉上一张图，没有url或还在加载时不显示别人的图
		if (old != null && !old.equals(url)) {
			imageView.setImageDrawable(null);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap bitmap = getMemoryBitmap(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			executorService.submit(new PhotosLoader(url, imageView, !isLoadOnlyFromCache));
		}
	}

	/**
	 * 同步取图，失败(包括在主线程下载)返回null
	 */
	public Bitmap getBitmap(String url) {
		try {
			Bitmap bitmap = getMemoryBitmap(url);
			if (bitmap == null) {
				bitmap = loadBitmap(url, true);
			}
			return bitmap;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap getMemoryBitmap(String url) {
		Bitmap bitmap = memoryCache.get(url);
		// 缓存文件被删掉(清除缓存、换头像)后重新加载
		if (bitmap != null && !fileCache.getFile(url).exists()) {
			memoryCache.remove(url);
			return null;
		}
		return bitmap;
	}

	private Bitmap loadBitmap(String url, boolean download) throws IOException {
		File f = fileCache.getFile(url);
		if (!f.exists() && download) {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			try {
				if (conn.getResponseCode() == 200) {
					File tmp = File.createTempFile("img", ".tmp", f.getParentFile());
					FileHelper.copy(conn.getInputStream(), tmp);
					tmp.renameTo(f);
				}
			} finally {
				conn.disconnect();
			}
		}
		if (!f.exists()) {
			return null;
		}
		Bitmap bitmap = decodeFile(f);
		if (bitmap != null) {
			memoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	private Bitmap decodeFile(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		int scale = 1;
		while (o.outWidth / scale / 2 >= requiredSize && o.outHeight / scale / 2 >= requiredSize) {
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), o2);
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		return !url.equals(imageViews.get(imageView));
	}

	class PhotosLoader implements Runnable {
		private String url;
		private ImageView imageView;
		private boolean download;

		PhotosLoader(String url, ImageView imageView, boolean download) {
			this.url = url;
			this.imageView = imageView;
			this.download = download;
		}

		@Override
		public void run() {
			if (imageViewReused(url, imageView)) {
				return;
			}
			try {
				final Bitmap bitmap = loadBitmap(url, download);
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						if (!imageViewReused(url, imageView)) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
