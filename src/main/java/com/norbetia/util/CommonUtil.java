/*
 * Picks the storage root for saved files: external storage when it is mounted, otherwise a files
 * directory under the data partition.
 */
package com.norbetia.util;

import android.os.Environment;

/************************************************************
 ******** 存储路径工具
 ************************************************************/

public class CommonUtil {

	//是否有可用的 SD 存储卡
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	//存储根目录 (以 "/" 结尾): 有 SD 卡时为 SD 卡根目录, 否则为程序的 files 目录
	public static String getRootFilePath() {
		if (hasSDCard()) {
			// Both paths end with "/" so that callers can append a file name directly.
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		} else {
			return Environment.getDataDirectory().getAbsolutePath() + "/data/com.norbetia.nnxy/files/";
		}
	}
}
