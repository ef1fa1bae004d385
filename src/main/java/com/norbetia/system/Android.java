/*
 * Static helpers shared across screens, reading their settings and HTTP clients from Constant's
 * static fields. For the academic system, deCodeAjaxParams builds the login form from three
 * parallel lists in Constant. getEduPage either fetches a page with the logged-in client and
 * stores it in shared preferences, or replays the stored copy, and always reports through
 * onSuccess. The dialog helpers store the open dialog in Constant.dialog so that other code can
 * close it. The image helpers decode files at a reduced size before scaling, which keeps memory
 * use near the target size.
 */
package com.norbetia.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.norbetia.nnxy.R;
import com.norbetia.util.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/************************************************************
 ******** 系统常用方法的集合 (界面跳转, 提示, 时间, 网络, 图片)
 ************************************************************/

public class Android {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	//教务登录表单的标记: 0 原值提交, 1 填学号, 2 填密码, 其他不属于登录表单
	private static final String MARK_VALUE = "0", MARK_USERNAME = "1", MARK_PASSWORD = "2";

	/****** 网络 ******/

	//当前是否有网络连接
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// When there is no active network the manager gives null, which counts as not connected.
		return mNetworkInfo != null && mNetworkInfo.isConnected();
	}

	/****** 界面 ******/

	public static void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}

	public static void finishActivity(Activity activity) {
		activity.finish();
	}

	//退出程序: 记录日志后关闭界面
	public static void loginOut(Activity activity) {
		// The log request is only queued before the screen closes; its outcome is not awaited.
		writeLog("成功 - 退出程序");
		finishActivity(activity);
	}

	/****** 提示 ******/

	public static void showToast(Activity activity, String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	//没有网络
	public static void showToastNet(Activity activity) {
		showToast(activity, Constant.resources.getString(R.string.sentence_no_network));
	}

	//未知错误
	public static void showToastUnknown(Activity activity) {
		showToast(activity, Constant.resources.getString(R.string.android_unknown_error));
	}

	//询问对话框: 确定执行 listener, 取消关闭对话框; 对话框存于 Constant.dialog
	public static void showDialogQuery(Activity activity, String title, String content, View.OnClickListener listener) {
		final Dialog mDialog = new AlertDialog.Builder(activity).create();
		// Stored before showing so callers can dismiss the dialog through Constant.dialog; the yes
		// listener is one such caller, since the yes button does not close the dialog on its own.
		Constant.dialog = mDialog;
		mDialog.show();
		Window mWindow = mDialog.getWindow();
		// Set after show because AlertDialog installs its own layout when first shown, which would
		// replace a layout set earlier.
		mWindow.setContentView(R.layout.dialog_query);
		((TextView) mWindow.findViewById(R.id.dialogQueryTitleTextView)).setText(title);
		((TextView) mWindow.findViewById(R.id.dialogQueryContentTextView)).setText(content);
		mWindow.findViewById(R.id.dialogQueryYesButton).setOnClickListener(listener);
		mWindow.findViewById(R.id.dialogQueryNoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});
	}

	//等待对话框, 存于 Constant.dialog
	public static void showDialogProgress(Activity activity) {
		// Indeterminate and cancelable, so the back key can close it.
		Constant.dialog = ProgressDialog.show(activity, null, Constant.resources.getString(R.string.android_progress), true, true);
	}

	/****** 时间 ******/

	//当前时间 yyyy-MM-dd HH:mm:ss
	public static String getTimeAll() {
		// A new formatter is made on each call, since SimpleDateFormat keeps parse state and is
		// not thread-safe.
		return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).format(new Date());
	}

	//列表显示的时间: 今天 HH:mm, 今年 MM-dd, 往年 yyyy-MM-dd
	public static String deCodeTime(String time) {
		return deCodeTime(time, false);
	}

	//bShowTime 为真时日期后加上 HH:mm (今天只显示 HH:mm); 不是时间的文字原样返回
	public static String deCodeTime(String time, boolean bShowTime) {
		if (time == null) {
			return null;
		}
		SimpleDateFormat mFormat = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
		// Strict parsing plus the end-position check returns unchanged any text with trailing
		// characters or with impossible field values such as month 13, instead of shifting it into
		// another date.
		mFormat.setLenient(false);
		ParsePosition mPosition = new ParsePosition(0);
		Date mDate = mFormat.parse(time, mPosition);
		if (mDate == null || mPosition.getIndex() != time.length()) {
			return time;
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(mDate);
		String pattern;
		// The same year and the same day of the year mean today; the year comparison also chooses
		// between the MM-dd and yyyy-MM-dd forms.
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			pattern = "HH:mm";
		} else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			pattern = bShowTime ? "MM-dd HH:mm" : "MM-dd";
		} else {
			pattern = bShowTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(mDate);
	}

	/****** 文字 ******/

	//读取 assets 中的文本文件
	public static String getAssets(String name) {
		try {
			// Read in 4 KB chunks and decoded as UTF-8; any read error gives an empty string.
			InputStream mInputStream = Constant.resources.getAssets().open(name);
			ByteArrayOutputStream mOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = mInputStream.read(buffer)) != -1) {
				mOutputStream.write(buffer, 0, length);
			}
			mInputStream.close();
			return mOutputStream.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	//给 WebView.loadData 用的网页: 纯文字的换行显示为换行, 大号字体时放大文字, 转义 loadData 会截断的字符
	public static String encodeHtml(String content) {
		if (content == null) {
			content = "";
		}
		// Content that has anything looking like a tag is taken as HTML and left as it is; plain
		// text "a\r\nb" becomes "a<br/>b".
		if (!content.matches("(?s).*<[a-zA-Z/!][^>]*>.*")) {
			content = content.replace("\r\n", "\n").replace("\n", "<br/>");
		}
		String html = "<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<style>body{word-wrap:break-word;" + (Constant.bSettingFont ? "font-size:125%;line-height:160%;" : "") + "}"
				+ "img{max-width:100%;height:auto;}</style></head><body>"
				+ content + "</body></html>";
		// Percent is escaped first so that the later escapes, which themselves contain "%", are
		// not escaped a second time; "#" thus becomes "%23" and not "%2523".
		return html.replace("%", "%25").replace("#", "%23").replace("\\", "%5C").replace("?", "%3F");
	}

	/****** 教务系统 ******/

	//教务登录表单: 标记 0 的字段原值提交, 1 填学号, 2 填密码, 其余字段不提交
	public static AjaxParams deCodeAjaxParams() {
		AjaxParams mAjaxParams = new AjaxParams();
		for (int i = 0; i < Constant.vSchoolPostPara.size(); i++) {
			// The mark, parameter and value lists are read by the same index, so all three must be
			// the same length and in the same order; the mark is trimmed so that " 1" still counts
			// as the username.
			String mark = Constant.vSchoolPostMark.get(i).trim();
			if (mark.equals(MARK_VALUE)) {
				mAjaxParams.put(Constant.vSchoolPostPara.get(i), Constant.vSchoolPostValue.get(i));
			} else if (mark.equals(MARK_USERNAME)) {
				mAjaxParams.put(Constant.vSchoolPostPara.get(i), Constant.sUserUsername);
			} else if (mark.equals(MARK_PASSWORD)) {
				mAjaxParams.put(Constant.vSchoolPostPara.get(i), Constant.sUserPassword);
			}
		}
		return mAjaxParams;
	}

	//已登录教务系统则读取页面并以 key 保存, 否则或读取失败时用保存的页面; 两者都交给 callBack.onSuccess
	public static void getEduPage(String link, final String key, final AjaxCallBack<Object> callBack) {
		if (Constant.bUserLoginEdu) {
			// eduFinalHttp is the client used for the logged-in session.
			Constant.eduFinalHttp.get(link, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object o) {
					// Saved before the callback runs, so the copy is stored even if the callback
					// throws.
					Constant.sharedPreferencesEditor.putString(key, o.toString()).commit();
					callBack.onSuccess(o);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// A failure hands the saved page to onSuccess and never calls onFailure; with
					// nothing saved, the page is an empty string.
					callBack.onSuccess(Constant.sharedPreferences.getString(key, ""));
				}
			});
		} else {
			callBack.onSuccess(Constant.sharedPreferences.getString(key, ""));
		}
	}

	/****** 日志 ******/

	//把一行日志和时间发到服务器 (不等结果)
	public static void writeLog(String log) {
		AjaxParams mAjaxParams = new AjaxParams();
		mAjaxParams.put("submit", "log_write");
		mAjaxParams.put("log", log);
		mAjaxParams.put("time", getTimeAll());
		// The empty callback ignores both success and failure.
		Constant.finalHttp.post(Constant.LINK_API_LOG, mAjaxParams, new AjaxCallBack<Object>() {
		});
	}

	/****** 系统意图 ******/

	public static void openSettingWifi(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	public static void openURL(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void openShare(Activity activity, String text) {
		Intent mIntent = new Intent(Intent.ACTION_SEND);
		mIntent.setType("text/plain");
		mIntent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(mIntent);
	}

	public static void callPhone(Activity activity, String number) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public static void installApk(Activity activity, File file) {
		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets the package installer start as a task of its own.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(mIntent);
	}

	/****** 图片 ******/

	//从相册选择图片, 结果在 onActivityResult 的请求码 1
	public static void openPhoto(Activity activity) {
		Intent mIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		mIntent.setType("image/*");
		// Request code 1 is what onActivityResult must check for the picked image.
		activity.startActivityForResult(mIntent, 1);
	}

	//所选图片的文件路径
	public static String getPath(Activity activity, Uri uri) {
		// File URIs carry the path directly; content URIs are looked up in the media DATA column,
		// and a missing cursor or an empty result gives null.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor mCursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			mCursor.close();
		}
		return path;
	}

	//缩小图片用于上传 (长边不超过 640)
	public static Bitmap compressBitmap(String path) {
		Bitmap mBitmap = decodeBitmap(path, 640, 640);
		if (mBitmap == null) {
			return null;
		}
		// decodeBitmap keeps both sides at least 640, then this line scales the long side to
		// exactly 640: a 3000 x 2000 file decodes at sample 2 to 1500 x 1000, scale is 640/1500,
		// and the result is 640 x 427. An image no larger than 640 is returned as decoded.
		float scale = 640f / Math.max(mBitmap.getWidth(), mBitmap.getHeight());
		if (scale >= 1) {
			return mBitmap;
		}
		return Bitmap.createScaledBitmap(mBitmap, Math.round(mBitmap.getWidth() * scale), Math.round(mBitmap.getHeight() * scale), true);
	}

	//以 PNG 保存到图片目录, 返回文件路径
	public static String saveBitmap(Bitmap bitmap, String name) {
		File mDir = new File(FileManager.getSaveFilePath());
		// The directory is created if missing; the path is returned even when bitmap is null or
		// the write fails, so the file may not exist.
		mDir.mkdirs();
		File mFile = new File(mDir, name);
		if (bitmap != null) {
			try {
				FileOutputStream mOutputStream = new FileOutputStream(mFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);
				mOutputStream.flush();
				mOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mFile.getPath();
	}

	//width x height 的缩略图
	public static Bitmap getImageThumbnail(String path, int width, int height) {
		Bitmap mBitmap = decodeBitmap(path, width, height);
		if (mBitmap == null) {
			return null;
		}
		// extractThumbnail crops to exactly width x height and recycles the decoded input, which
		// is not used afterwards.
		return ThumbnailUtils.extractThumbnail(mBitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	//按比例缩小读取, 宽高不小于所给的值
	private static Bitmap decodeBitmap(String path, int width, int height) {
		BitmapFactory.Options mOptions = new BitmapFactory.Options();
		mOptions.inJustDecodeBounds = true;
		// A bounds-only pass reads the image size without allocating pixels.
		BitmapFactory.decodeFile(path, mOptions);
		int sample = 1;
		// Sample doubles only while the next halving would still leave both sides at least the
		// target, so the decoded image never falls below the requested size on either side.
		while (mOptions.outWidth / (sample * 2) >= width && mOptions.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		mOptions.inJustDecodeBounds = false;
		mOptions.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, mOptions);
	}
}
