/*
 * Gathers app-wide static state in one place. It holds fixed server and web links built from a
 * single host string. It also holds mutable fields for the logged-in user, school-system links,
 * settings flags, shared HTTP clients, preferences, drawables and animations. Nothing here assigns
 * the mutable fields, so other code must fill them before they are read. Because they are static,
 * every activity shares the same values.
 */
package com.norbetia.system;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.norbetia.util.ImageLoader;

import java.util.Vector;

import net.tsz.afinal.FinalHttp;

/************************************************************
 ******** 成员变量的集合
 ************************************************************/

@SuppressWarnings("ALL")

public class Constant {

	public static final String
			HOST = System.getProperty("nnxy.host", "203.0.113.10"), //服务器地址
			LINK_API_MAIN = "http://" + HOST + "/app_nnxy/api/",
			LINK_API_COMMENT = LINK_API_MAIN + "comment.php",
			LINK_API_DORK = LINK_API_MAIN + "dork.php",
			LINK_API_FRIEND = LINK_API_MAIN + "friend.php",
			LINK_API_GRADE = LINK_API_MAIN + "grade.php",
			LINK_API_IMAGE = LINK_API_MAIN + "image.php",
			LINK_API_LOG = LINK_API_MAIN + "log.php",
			LINK_API_LOVE = LINK_API_MAIN + "love.php",
			LINK_API_MESSAGE = LINK_API_MAIN + "message.php",
			LINK_API_NEWS = LINK_API_MAIN + "news.php",
			LINK_API_OPINION = LINK_API_MAIN + "opinion.php",
			LINK_API_PHONE = LINK_API_MAIN + "phone.php",
			LINK_API_POST = LINK_API_MAIN + "post.php",
			LINK_API_SHAKE = LINK_API_MAIN + "shake.php",
			LINK_API_SYSTEM = LINK_API_MAIN + "system.php",
			LINK_API_USER = LINK_API_MAIN + "user.php",
			SYSTEM_VERSION = "V4.0",
			SYSTEM_NAME_SHARED = "Shared_Norbetia_Nnxy",
			LINK_WEB_SIDE = "http://" + HOST + "/app_emlog/",
			LINK_WEB_HELP = "http://" + HOST + "/public/help_nnxy.html",
			LINK_WEB_SYSTEM = "http://" + HOST + "/public/system_nnxy.txt",
			SYSTEM_TAG = "SystemTag",
			SYSTEM_TYPE = "Android"; //系统类型为安卓
	public static final int SYSTEM_QUERY = 25; //只查询最新X条数据

	public static String
			sLinkDownServer,
			sLinkDownBaiDu,
			sSystemVersion,
			sUpdateContent,
			sPhoneModel,
			sUserNickname,
			sUserUsername,
			sUserName,
			sUserStatus,
			sUserCollege,
			sUserProfessional,
			sUserCity,
			sUserClass,
			sUserBirthday,
			sUserSex,
			sUserEmail,
			sUserPhone,
			sUserPassword,
			sUserHead,
			sUserProvince,
			sUserProfile,
			sUserVisibility,
			sCommentType,
			sSchoolLinkLogin,
			sSchoolLinkInfo,
			sSchoolLinkGrade,
			sSchoolLinkModify,
			sSchoolLinkSchedule;

	/**
	 * These are Boolean wrappers, so they start as null. Unboxing one in a condition before it is
	 * assigned throws NullPointerException.
	 */
	public static Boolean
			bUserLogin,
			bUserLoginEdu;

	/**
	 * These are primitive flags, so each one reads false until it is set.
	 */
	public static boolean
			bSettingUpdate, //检测更新
			bSettingRefresh, //刷新
			bSettingImage, //不加载图片
			bSettingNight, //夜间模式
			bSettingFont; //设置字体

	public static ImageLoader imageLoader; //图片加载器

	public static FinalHttp finalHttp; //网络请求
	public static FinalHttp eduFinalHttp; //访问教务系统

	public static Dialog dialog; //提示等待

	/**
	 * Each Vector method is synchronized on its own. A sequence of calls across the three vectors
	 * is not atomic.
	 */
	public static Vector<String>
			vSchoolPostValue,
			vSchoolPostPara,
			vSchoolPostMark;

	public static SharedPreferences sharedPreferences;
	/**
	 * The editor only stages changes. Nothing reaches the stored preferences until commit() or
	 * apply() is called on it.
	 */
	public static SharedPreferences.Editor sharedPreferencesEditor;

	public static Drawable[] drawableBorder;
	public static Animation alphaShowAnimation;
	public static Animation alphaGoneAnimation;
	public static TranslateAnimation topTranslateAnimation;
	public static TranslateAnimation bottomTranslateAnimation;

	public static Resources resources;
}
