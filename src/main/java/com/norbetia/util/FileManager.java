/*
 * Builds folder paths under CommonUtil.getRootFilePath(). The image folder is the download folder
 * plus "Image/".
 */
package com.norbetia.util;

/************************************************************
 ******** 文件管理
 ************************************************************/

public class FileManager {

	/**
	 * Both branches return the same string, so the SD-card check does not change the result.
	 */
	public static String getSaveFilePath() {
		//有SD存储卡
		if (CommonUtil.hasSDCard())
			return CommonUtil.getRootFilePath() + "Android/Norbetia/Nnxy/Image/";
		else
			return CommonUtil.getRootFilePath() + "Android/Norbetia/Nnxy/Image/";
	}

	//返回目录路径
	public static String getDownFilePath() {
		// The path ends with a slash, so callers can append a file name directly.
		return CommonUtil.getRootFilePath() + "Android/Norbetia/Nnxy/";
	}
}
