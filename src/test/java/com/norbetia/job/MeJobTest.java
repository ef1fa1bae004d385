/*
 * Robolectric tests of the Me tab and the screens it opens: profile edits and logout, a password
 * change on the school system, and the user's comments, love posts and feedback. They also cover
 * failures while the server is down, settings, and zooming the head image. Tests that change
 * seeded accounts read the old values first and write them back through SERVER.set at the end.
 * failing() switches the server off around an action, waits for the error toast and always
 * switches it back on.
 */
package com.norbetia.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norbetia.activity.AboutActivity;
import com.norbetia.activity.ImageActivity;
import com.norbetia.activity.LoadActivity;
import com.norbetia.activity.MainActivity;
import com.norbetia.activity.MyCommentActivity;
import com.norbetia.activity.MyLoveActivity;
import com.norbetia.activity.OpinionActivity;
import com.norbetia.activity.ReadNewsActivity;
import com.norbetia.activity.SettingActivity;
import com.norbetia.activity.UserActivity;
import com.norbetia.activity.UserModifyActivity;
import com.norbetia.activity.UserMoreActivity;
import com.norbetia.activity.UserMyActivity;
import com.norbetia.activity.UserPasswordActivity;
import com.norbetia.activity.UserVisibilityActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.FileManager;
import com.norbetia.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MeJobTest extends MainCase {

	/** Seeded students of stubs/standin/seed.txt whose data these tests change (and put back) */
	static final String NUMBER3 = "20150202003", PASSWORD3 = "pass2003", NUMBER4 = "20150303004", PASSWORD4 = "nnxy2004";

	static Map<String, String> row(String table, String field, String value) {
		// Returns the first row whose field equals value, or null; rows without the field never
		// match.
		return SERVER.rows(table).stream().filter(r -> value.equals(r.get(field))).findFirst().orElse(null);
	}

	static String unique(String word) {
		// Appends nanoTime in base 36, so 1296 becomes "100".
		return word + Long.toString(System.nanoTime(), 36);
	}

	static UserMyActivity openMy() {
		return open(UserActivity.activity, R.id.userTopRelativeLayout, UserMyActivity.class);
	}

	@Test
	public void j24OwnProfileEditedThenLogOut() throws Exception {
		main(NUMBER3, PASSWORD3);
		// A snapshot of the account, so the fields changed below can be put back.
		Map<String, String> before = row("account", "uid", NUMBER3);
		UserMyActivity my = openMy();
		assertEquals(Constant.sUserNickname, text(my, R.id.userMyNicknameTextView));

		UserModifyActivity modify = open(my, R.id.userMyNicknameRelativeLayout, UserModifyActivity.class);
		String nickname = unique("昵称");
		((EditText) modify.findViewById(R.id.userModifyEditText)).setText(nickname);
		modify.findViewById(R.id.userModifyButton).performClick();
		waitFor("the nickname stored", modify::isFinishing);
		assertEquals(nickname, row("account", "uid", NUMBER3).get("nickname"));
		// The edit screen has finished; pausing and resuming makes the profile show the stored
		// value.
		back(my);
		assertEquals(nickname, text(my, R.id.userMyNicknameTextView));

		UserVisibilityActivity visibility = open(my, R.id.userMyVisibilityRelativeLayout, UserVisibilityActivity.class);
		((RadioButton) visibility.findViewById(R.id.userVisibilityGoneRadioButton)).setChecked(true);
		visibility.findViewById(R.id.userVisibilityButton).performClick();
		waitFor("the visibility stored", visibility::isFinishing);
		assertEquals("隐藏", row("account", "uid", NUMBER3).get("visibility"));
		back(my);
		assertEquals("隐藏", text(my, R.id.userMyVisibilityTextView));

		UserMoreActivity more = open(my, R.id.userMyMoreRelativeLayout, UserMoreActivity.class);
		assertEquals("王强", text(more, R.id.userMoreNameTextView));
		assertEquals("会计1502", text(more, R.id.userMoreClassTextView));

		// a picture picked in the gallery (a file the system's media store knows)
		my.findViewById(R.id.userMyHeadRelativeLayout).performClick();
		Intent pick = shadowOf(my).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// Inserts a media-store row and writes a real 120 by 90 PNG at its DATA path, so the app
		// finds a file when it reads the picked URI.
		Uri uri = my.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor cursor = my.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		cursor.moveToFirst();
		File picture = new File(cursor.getString(0));
		cursor.close();
		picture.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// With the server down the upload fails and leaves no dialog and no upload.png. The second
		// delivery, with the server up, stores a new head.
		failing(() -> { shadowOf(my).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri)); return null; });
		assertFalse(Constant.dialog.isShowing() || new File(FileManager.getSaveFilePath(), "upload.png").exists());
		shadowOf(my).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		waitFor("the new head stored", () -> !row("account", "uid", NUMBER3).get("head").equals(before.get("head")));
		// The head table keeps the new url for this user with a positive size.
		Map<String, String> head = row("head", "url", row("account", "uid", NUMBER3).get("head"));
		assertEquals(NUMBER3, head.get("uid"));
		assertTrue(Integer.parseInt(head.get("size")) > 0);

		// Logging out clears the saved login, starts the start screen and finishes both this
		// screen and the main one.
		my.findViewById(R.id.userMyExitButton).performClick();
		yes();
		assertTrue(next(my, LoadActivity.class) != null);
		assertTrue(my.isFinishing() && MainActivity.activity.isFinishing());
		assertFalse(Constant.sharedPreferences.getBoolean("bUserLogin", false));
		assertEquals("null", Constant.sharedPreferences.getString("sUserUsername", "null"));
		// Puts back the three fields this test changed so other tests see the seeded values.
		for (String key : new String[]{"nickname", "visibility", "head"}) {
			SERVER.set("account", "uid", NUMBER3, key, before.get(key));
		}
	}

	@Test
	public void j25PasswordChangedOnTheSchoolThenLoginAgain() {
		main(NUMBER4, PASSWORD4);
		UserMyActivity my = openMy();
		UserPasswordActivity password = open(my, R.id.userMyPasswordRelativeLayout, UserPasswordActivity.class);
		String fresh = unique("pw");
		((EditText) password.findViewById(R.id.userPasswordEditText)).setText(PASSWORD4);
		((EditText) password.findViewById(R.id.userPasswordNewEditText)).setText(fresh);
		((EditText) password.findViewById(R.id.userPasswordTwoEditText)).setText(fresh);
		password.findViewById(R.id.userPasswordButton).performClick();
		waitFor("the school's answer", password::isFinishing);
		assertEquals("密码修改成功", toast());
		// The new password is stored in the school's student table, and the login below proves it
		// works.
		assertEquals(fresh, row("student", "number", NUMBER4).get("password"));
		assertTrue(next(password, LoadActivity.class) != null);
		assertTrue(my.isFinishing() && MainActivity.activity.isFinishing());
		assertFalse(Constant.sharedPreferences.getBoolean("bUserLogin", false));
		login(NUMBER4, fresh);
		assertEquals("赵敏", Constant.sUserName);
		// Restores the seeded password for later runs.
		SERVER.set("student", "number", NUMBER4, "password", PASSWORD4);
	}

	@Test
	public void j26MyCommentsOpenTheNewsAndDelete() {
		main(NUMBER, PASSWORD);
		String content = unique("评论");
		// A comment written straight through the server gives the list a known row.
		SERVER.call(NUMBER, "comment", "submit", "comment_write", "type", "news", "tid", "2", "aid", "-1", "content", content, "time", Android.getTimeAll());
		MyCommentActivity mine = open(UserActivity.activity, R.id.userCommentTextView, MyCommentActivity.class);
		final ListView list = (ListView) mine.findViewById(R.id.myCommentListView);
		waitFor("the comments", () -> list.getAdapter().getCount() > 0);
		View first = rowAt(list, 0);
		// The check on row 0 implies the list shows the newest comment first.
		assertEquals(content, ((TextView) first.findViewById(R.id.itemListMyCommentContentTextView)).getText().toString());
		first.findViewById(R.id.itemListMyCommentRelativeLayout).performClick();
		Intent read = next(mine, ReadNewsActivity.class);
		assertEquals("2", read.getStringExtra("Id"));
		assertEquals(row("news", "id", "2").get("title"), read.getStringExtra("Title"));
		// The count before deleting, which the wait below compares against.
		int count = list.getAdapter().getCount();
		first.findViewById(R.id.itemListMyCommentDelButton).performClick();
		yes();
		waitFor("the comment deleted", () -> list.getAdapter().getCount() == count - 1);
		assertEquals(null, row("comment", "content", content));
		assertTrue(toast().contains("成功"));
	}

	@Test
	public void j27MyLovePostsTapToDelete() throws Exception {
		main(NUMBER, PASSWORD);
		String content = unique("表白");
		SERVER.call(NUMBER, "love", "submit", "love_write", "to", "李娜", "content", content, "time", Android.getTimeAll());
		MyLoveActivity mine = open(UserActivity.activity, R.id.userLoveTextView, MyLoveActivity.class);
		final ListView list = (ListView) mine.findViewById(R.id.myLoveListView);
		waitFor("the love posts", () -> list.getAdapter().getCount() > 0);
		View first = rowAt(list, 0);
		assertEquals("Dear:李娜", ((TextView) first.findViewById(R.id.itemListLoveToTextView)).getText().toString());
		assertEquals(content, ((TextView) first.findViewById(R.id.itemListLoveContentTextView)).getText().toString().trim());
		int count = list.getAdapter().getCount();
		// A delete tapped with the server down closes the dialog and leaves the row; the same tap
		// with the server up removes it.
		failing(() -> { first.findViewById(R.id.itemListLoveRelativeLayout).performClick(); yes(); return null; });
		assertFalse(Constant.dialog.isShowing());
		first.findViewById(R.id.itemListLoveRelativeLayout).performClick();
		yes();
		waitFor("the post deleted", () -> list.getAdapter().getCount() == count - 1);
		assertEquals(null, row("love", "content", content));
	}

	@Test
	public void j28FeedbackDraftSendReplyDelete() throws Exception {
		main(NUMBER, PASSWORD);
		String content = unique("意见");
		OpinionActivity opinion = open(UserActivity.activity, R.id.userOpinionTextView, OpinionActivity.class);
		((EditText) opinion.findViewById(R.id.includeInputChatEditText)).setText(content);
		// Leaving with the back key keeps the typed text as a draft, which the reopened screen
		// shows.
		opinion.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(opinion.isFinishing());
		opinion = open(UserActivity.activity, R.id.userOpinionTextView, OpinionActivity.class);
		assertEquals(content, text(opinion, R.id.includeInputChatEditText));
		opinion.findViewById(R.id.includeInputChatButton).performClick();
		waitFor("the feedback stored", () -> row("opinion", "content", content) != null);
		final ListView sent = (ListView) opinion.findViewById(R.id.opinionListView);
		// The sent text must be the last row and the input must be cleared.
		waitFor("the list with it", () -> sent.getAdapter().getCount() > 0
				&& text(rowAt(sent, sent.getAdapter().getCount() - 1), R.id.itemListOpinionMyTextView).equals(content));
		assertEquals("", text(opinion, R.id.includeInputChatEditText));

		String reply = unique("已收到");
		// The reply is set on the server; reopening must show it on the same row as the feedback.
		SERVER.set("opinion", "content", content, "reply", reply);
		opinion = open(UserActivity.activity, R.id.userOpinionTextView, OpinionActivity.class);
		final ListView list = (ListView) opinion.findViewById(R.id.opinionListView);
		waitFor("the list", () -> list.getAdapter().getCount() > 0);
		int count = list.getAdapter().getCount();
		View last = rowAt(list, count - 1);
		assertEquals(content, text(last, R.id.itemListOpinionMyTextView));
		assertEquals(reply, text(last, R.id.itemListOpinionFriendTextView));
		failing(() -> { last.findViewById(R.id.itemListOpinionRelativeLayout).performClick(); yes(); return null; });
		assertFalse(Constant.dialog.isShowing());
		last.findViewById(R.id.itemListOpinionRelativeLayout).performClick();
		yes();
		waitFor("the feedback deleted", () -> list.getAdapter().getCount() == count - 1);
		assertEquals(null, row("opinion", "content", content));
	}

	@Test
	public void j26j27j28FailedReadsStopTheSpinnerAndAreNotRetried() throws Exception {
		main(NUMBER2, PASSWORD2);
		int reads = SERVER.requests("love/love_read_my");
		// Opening the love list with the server down sends exactly one read and no retry.
		failing(() -> open(UserActivity.activity, R.id.userLoveTextView, MyLoveActivity.class));
		assertEquals(reads + 1, SERVER.requests("love/love_read_my"));

		MyCommentActivity comments = open(UserActivity.activity, R.id.userCommentTextView, MyCommentActivity.class);
		waitFor("the comments", () -> shown(comments, R.id.myCommentSwipeRefreshLayout));
		// A pull that fails must stop the refresh spinner of the layout pull returns.
		assertFalse(failing(() -> pull(comments, R.id.myCommentSwipeRefreshLayout)).isRefreshing());

		SERVER.call(NUMBER2, "opinion", "submit", "opinion_write", "content", unique("意见"), "time", Android.getTimeAll());
		OpinionActivity opinion = open(UserActivity.activity, R.id.userOpinionTextView, OpinionActivity.class);
		final ListView list = (ListView) opinion.findViewById(R.id.opinionListView);
		waitFor("the feedback", () -> list.getCount() > 0);
		String content = unique("意见");
		((EditText) opinion.findViewById(R.id.includeInputChatEditText)).setText(content);
		opinion.findViewById(R.id.includeInputChatButton).performClick();
		// Polls every 10 ms for up to 15 seconds until the feedback row is stored.
		for (long end = System.currentTimeMillis() + 15000; row("opinion", "content", content) == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(10); // stored, its answer not yet run: the reload that follows fails
		}
		// A no-op failing call turns the server off and waits for the toast from the reload that
		// follows.
		failing(() -> null);
		// ListView.getCount is the item count the list last took from its adapter, so equality
		// shows the adapter's data did not change without the list being told.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		assertFalse(failing(() -> pull(opinion, R.id.opinionSwipeRefreshLayout)).isRefreshing());
	}

	/** Runs the action with the server down until the app tells of the failure; answers the action's result. */
	static <T> T failing(Callable<T> action) throws Exception {
		// Clearing toasts first keeps an earlier error toast from satisfying the wait.
		ShadowToast.reset();
		SERVER.setDown(true);
		try {
			T result = action.call();
			waitFor("the failure told", () -> Constant.resources.getString(R.string.android_unknown_error).equals(toast()));
			return result;
		} finally {
			SERVER.setDown(false);
		}
	}

	/** The screen comes to the front again (the one opened over it finished). */
	static void back(Activity activity) {
		// Pause then resume through instrumentation runs the screen's resume path again.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void j29SettingsSavedAndPagesOpen() {
		main(NUMBER, PASSWORD);
		SettingActivity setting = open(UserActivity.activity, R.id.userSettingTextView, SettingActivity.class);
		((CheckBox) setting.findViewById(R.id.settingNightCheckBox)).setChecked(true);
		((CheckBox) setting.findViewById(R.id.settingImageCheckBox)).setChecked(true);
		((CheckBox) setting.findViewById(R.id.settingFontCheckBox)).setChecked(true);
		((CheckBox) setting.findViewById(R.id.settingRefreshCheckBox)).setChecked(false);
		((CheckBox) setting.findViewById(R.id.settingUpdateCheckBox)).setChecked(false);
		assertTrue(shown(setting, R.id.settingNightTextView));
		// Each box takes effect at once in the Constant flags and in preferences, without a save
		// step.
		assertTrue(Constant.bSettingNight && Constant.bSettingImage && Constant.bSettingFont && !Constant.bSettingRefresh && !Constant.bSettingUpdate);
		assertTrue(Constant.sharedPreferences.getBoolean("bSettingNight", false) && Constant.sharedPreferences.getBoolean("bSettingImage", false)
				&& Constant.sharedPreferences.getBoolean("bSettingFont", false));
		assertFalse(Constant.sharedPreferences.getBoolean("bSettingRefresh", true) || Constant.sharedPreferences.getBoolean("bSettingUpdate", true));

		AboutActivity about = open(setting, R.id.settingAboutTextView, AboutActivity.class);
		// The about page loads bundled text as data, while help loads a url from the server's
		// host.
		String data = shadowOf((WebView) about.findViewById(R.id.aboutWebView)).getLastLoadData().data;
		assertTrue(data, data.contains("Nnxy校园是学校的校园应用"));
		assertTrue(shown(about, R.id.aboutNightTextView));

		AboutActivity help = open(setting, R.id.settingHelpTextView, AboutActivity.class);
		assertEquals("http://" + SERVER.host() + "/public/help_nnxy.html", shadowOf((WebView) help.findViewById(R.id.aboutWebView)).getLastLoadedUrl());
		setting.findViewById(R.id.settingWebSideTextView).performClick();
		// The website entry opens AboutActivity with the site link as an extra.
		assertEquals("http://" + SERVER.host() + "/app_emlog/", next(setting, AboutActivity.class).getStringExtra("Link"));
	}

	@Test
	public void j30HeadImageZoomsOnDoubleTap() {
		main(NUMBER2, PASSWORD2);
		ImageActivity image = open(UserActivity.activity, R.id.userHeadImageView, ImageActivity.class);
		final TouchImageView view = (TouchImageView) image.findViewById(R.id.imageImageView);
		// Waits for the 64-pixel-wide head bitmap and a laid-out view, so the fitted scale is
		// known before tapping.
		waitFor("the head from the stand-in", () -> shown(image, R.id.imageImageView) && view.getWidth() > 0
				&& view.getDrawable() instanceof BitmapDrawable && view.getDrawable().getIntrinsicWidth() == 64);
		float fit = scale(view);
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// Two taps 150 ms apart form a double tap, which must exactly double the fitted scale.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(fit * 2, scale(view), 0.01f);
	}

	static float scale(TouchImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// Reads only the horizontal scale of the image matrix.
		return values[Matrix.MSCALE_X];
	}
}
