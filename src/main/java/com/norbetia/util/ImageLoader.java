/*
 * Loads images into ImageViews through a shared in-memory LRU cache, a file cache named by the MD5
 * of each link, and downloads run on three background threads. displayImage answers from memory on
 * the calling thread; otherwise it shows the placeholder and queues loadBitmap. loadBitmap tries
 * the file cache, then the network, and writes only downloads that decode to disk. Results are
 * posted back to the main thread and applied only if the view's tag still equals the link, so
 * reused list rows do not show another row's image.
 */
package com.norbetia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.norbetia.nnxy.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/************************************************************
 ******** 图片加载器 (内存缓存 + 文件缓存 + 后台下载)
 ************************************************************/

public class ImageLoader {

	private static final int PLACEHOLDER = R.drawable.ic_launcher; //加载失败时的占位图
	private static final int MAX_SIZE = 1024; //读取时长边的上限

	//所有加载器共用的内存缓存和下载线程
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		// Sizes are counted in kilobytes to match the capacity, which is one eighth of the heap
		// limit in kilobytes (8192 for a 64 MB limit); a bitmap with 3000 bytes per row and 500
		// rows counts as 1464.
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}
	};
	private static final ExecutorService executorService = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread mThread = new Thread(runnable, "ImageLoader");
			// Daemon threads do not keep the process alive on their own.
			mThread.setDaemon(true);
			return mThread;
		}
	});

	/**
	 * Bound to the main looper because ImageViews may only be changed on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	//缓存都在共用的内存和文件目录中, 不需要 context
	public ImageLoader(Context context) {
	}

	/**
	 * 显示图片: 先查内存缓存, 再在后台查文件缓存, 最后下载 (onlyFromCache 时不下载)
	 */
	public void displayImage(final String url, final ImageView imageView, final boolean onlyFromCache) {
		// The tag is set before any early return, so a pending load for an older link sees the
		// change and drops its result.
		imageView.setTag(url);
		// The literal text "null" is treated like a missing link.
		if (url == null || url.isEmpty() || url.equals("null")) {
			imageView.setImageResource(PLACEHOLDER);
			return;
		}
		Bitmap mBitmap = memoryCache.get(url);
		if (mBitmap != null) {
			imageView.setImageBitmap(mBitmap);
			return;
		}
		// The placeholder replaces any earlier image while the load runs.
		imageView.setImageResource(PLACEHOLDER);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url, onlyFromCache);
				if (bitmap != null) {
					// The cache is filled even if the view has moved on, so the next request for
					// this link is answered from memory.
					memoryCache.put(url, bitmap);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							//列表复用的控件已换成别的图片时不再设置
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		});
	}

	//文件缓存有则读取, 否则下载并存入文件缓存
	private Bitmap loadBitmap(String url, boolean onlyFromCache) {
		File mFile = new File(FileManager.getSaveFilePath(), getFileName(url));
		// A cached file that no longer decodes falls through to the download, or to null when
		// onlyFromCache is set.
		if (mFile.isFile()) {
			Bitmap mBitmap = decode(readFile(mFile));
			if (mBitmap != null) {
				return mBitmap;
			}
		}
		if (onlyFromCache) {
			return null;
		}
		byte[] data = download(url);
		Bitmap mBitmap = decode(data);
		if (mBitmap != null) {
			// Only data that decoded is written, so error pages and broken downloads never enter
			// the file cache.
			writeFile(mFile, data);
		}
		return mBitmap;
	}

	private byte[] download(String url) {
		HttpURLConnection mConnection = null;
		try {
			mConnection = (HttpURLConnection) new URL(url).openConnection();
			mConnection.setConnectTimeout(10000);
			mConnection.setReadTimeout(10000);
			mConnection.setInstanceFollowRedirects(true);
			// Any status outside 200 to 299 gives null; redirects are followed before the status
			// is checked.
			if (mConnection.getResponseCode() / 100 != 2) {
				return null;
			}
			return readStream(mConnection.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
	}

	//按比例缩小读取, 长边不超过 MAX_SIZE
	private Bitmap decode(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options mOptions = new BitmapFactory.Options();
		mOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, mOptions);
		int sample = 1;
		// Sample doubles until the long side fits: for a 3000 x 2000 image the long side goes
		// 3000, 1500, 750, so it decodes at sample 4 as 750 x 500.
		while (Math.max(mOptions.outWidth, mOptions.outHeight) / sample > MAX_SIZE) {
			sample *= 2;
		}
		mOptions.inJustDecodeBounds = false;
		mOptions.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, mOptions);
	}

	private byte[] readFile(File file) {
		try {
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void writeFile(File file, byte[] data) {
		try {
			// The cache directory is created on the first write.
			file.getParentFile().mkdirs();
			FileOutputStream mOutputStream = new FileOutputStream(file);
			mOutputStream.write(data);
			mOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] readStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream mOutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		try {
			while ((length = inputStream.read(buffer)) != -1) {
				mOutputStream.write(buffer, 0, length);
			}
		} finally {
			// The stream is closed in finally, so readFile and download need no close of their
			// own.
			inputStream.close();
		}
		return mOutputStream.toByteArray();
	}

	//缓存文件名: 链接的 MD5
	private static String getFileName(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder mBuilder = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into its unsigned value, so every byte
				// gives exactly two hex digits and the name is 32 characters long.
				mBuilder.append(String.format("%02x", b & 0xff));
			}
			return mBuilder.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			// If MD5 or UTF-8 is unavailable, the link's hashCode is used, and different links can
			// share that value.
			return String.valueOf(url.hashCode());
		}
	}
}
