/*
 * Exercises each entry of the Find tab against the test server. It covers the screens the entries
 * open; the phone book's search, refresh and dial; the Dork consent and ranking; the love wall's
 * draft and post; and the shake match. Every test starts from FindCase.find, so the app is logged
 * in and the tab is built on its own. Server outages are made with SERVER.setDown inside
 * try/finally so later tests still see a working server. failed and refreshFails wrap the check
 * that a failed request shows the unknown-error toast.
 */
package com.norbetia.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norbetia.activity.ChatOnlyActivity;
import com.norbetia.activity.DorkActivity;
import com.norbetia.activity.EduActivity;
import com.norbetia.activity.FindActivity;
import com.norbetia.activity.LoveActivity;
import com.norbetia.activity.NewsActivity;
import com.norbetia.activity.PhoneActivity;
import com.norbetia.activity.ReadDorkActivity;
import com.norbetia.activity.SendLoveActivity;
import com.norbetia.activity.ShakeActivity;
import com.norbetia.activity.UserFriendActivity;
import com.norbetia.nnxy.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class FindJobTest extends FindCase {

	@Test
	public void j12FindRoutes() {
		FindActivity find = find();
		int[] ids = {R.id.findPhoneTextView, R.id.findNewsTextView, R.id.findLoveTextView, R.id.findEduShakeTextView, R.id.findEduTextView};
		Class<?>[] screens = {PhoneActivity.class, NewsActivity.class, LoveActivity.class, ShakeActivity.class, EduActivity.class};
		for (int i = 0; i < ids.length; i++) {
			// Each click must start exactly its screen. startedIntent removes the intent, so a
			// stray start would shift every later check.
			find.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), startedIntent().getComponent().getClassName());
		}
		// Without a school login the timetable entry answers with the sentence_no_login_edu toast
		// and does not start a screen.
		find.findViewById(R.id.findEduScheduleTextView).performClick();
		assertEquals(find.getString(R.string.sentence_no_login_edu), toast());
		find.findViewById(R.id.findMoreTextView).performClick();
		assertEquals("敬请期待", toast());
		// Neither toast-only entry may leave a start in the queue.
		assertNull(shadowOf(find).peekNextStartedActivity());
	}

	@Test
	public void j13PhoneBookSearchAndDial() {
		final PhoneActivity phone = open(find(), R.id.findPhoneTextView, PhoneActivity.class);
		final ListView list = (ListView) phone.findViewById(R.id.phoneListView);
		// The full list has one row for every phone row at the server.
		waitFor("the phone book", () -> list.getCount() == SERVER.rows("phone").size());
		assertTrue(shown(phone, R.id.phoneSwipeRefreshLayout));
		((EditText) phone.findViewById(R.id.includeInputEditText)).setText("学院办公室");
		phone.findViewById(R.id.includeInputButton).performClick();
		ListView found = (ListView) phone.findViewById(R.id.phoneSearchListView);
		waitFor("the search results", () -> shown(phone, R.id.phoneSearchSwipeRefreshLayout));
		assertFalse(shown(phone, R.id.phoneSwipeRefreshLayout));
		assertEquals(3, found.getCount());
		row(found, R.id.itemListPhoneNameTextView, "人文学院").performClick();
		// The row asks for confirmation first. yes leads to an ACTION_DIAL intent with a tel: URI,
		// which opens the dialer without placing a call.
		yes();
		Intent dial = startedIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + one("phone", "name", "人文学院").get("phone"), dial.getDataString());
	}

	/** A pull-to-refresh of the layout that fails at the server: the failure toast shows and the spinner stops. */
	private static void refreshFails(android.app.Activity activity, int id) {
		SwipeRefreshLayout layout = pull(activity, id);
		failed(activity);
		// The spinner must stop on failure as well, not only on success.
		assertFalse(layout.isRefreshing());
	}

	private static void failed(android.app.Activity activity) {
		// Old toasts are cleared first, so only a toast shown after this call can end the wait.
		ShadowToast.reset();
		waitFor("the failure toast", () -> activity.getString(R.string.android_unknown_error).equals(toast()));
	}

	@Test
	public void j13PhoneBookFailuresAndSecondSearch() {
		final PhoneActivity phone = open(find(), R.id.findPhoneTextView, PhoneActivity.class);
		waitFor("the phone book", () -> shown(phone, R.id.phoneSwipeRefreshLayout));
		ListView found = (ListView) phone.findViewById(R.id.phoneSearchListView);
		((EditText) phone.findViewById(R.id.includeInputEditText)).setText("学院办公室");
		phone.findViewById(R.id.includeInputButton).performClick();
		// A first search that works fills the search list, so the emptying below can be seen.
		waitFor("the search results", () -> found.getCount() == 3);
		SERVER.setDown(true);
		try {
			phone.findViewById(R.id.includeInputButton).performClick();
			// With the server down, the same search clears the old results at once, before the
			// failure toast arrives.
			assertEquals(0, found.getCount());
			failed(phone);
			refreshFails(phone, R.id.phoneSearchSwipeRefreshLayout);
			((EditText) phone.findViewById(R.id.includeInputEditText)).setText("");
			refreshFails(phone, R.id.phoneSwipeRefreshLayout);
		} finally {
			// The server is restored even when an assertion throws, because the static SERVER is
			// shared with later tests.
			SERVER.setDown(false);
		}
	}

	@Test
	public void j17DorkConsentFailureClosesProgress() {
		FindActivity find = find();
		// The Dork entry first shows a consent dialog. The server goes down before yes, so the
		// consent request fails.
		find.findViewById(R.id.findDorkTextView).performClick();
		SERVER.setDown(true);
		try {
			yes();
			failed(find);
		} finally {
			SERVER.setDown(false);
		}
		// The dialog shown last must be closed once the failure has come back.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void j17GradeRanking() {
		// Three more students consent directly through the server, so the ranking holds at least
		// four entries counting this user.
		accountLiNa();
		account("20150202003", "pass2003", "王强", "男", "经济管理学院", "会计学", "会计1502", "1996-11-20");
		account("20150303004", "nnxy2004", "赵敏", "女", "人文学院", "汉语言文学", "汉语1503", "1997-08-08");
		for (String number : new String[]{NUMBER2, "20150202003", "20150303004"}) {
			SERVER.call(number, "dork", "submit", "dork_set_confirm");
		}
		FindActivity find = find();
		find.findViewById(R.id.findDorkTextView).performClick();
		yes();
		Intent intent = started(DorkActivity.class);
		// Consent writes 1 into the dork field of this user's account row.
		assertEquals("1", one("account", "uid", NUMBER).get("dork"));
		// A second click, with consent stored, goes straight to DorkActivity without a dialog.
		// That intent is only checked, and the first intent builds the screen.
		find.findViewById(R.id.findDorkTextView).performClick();
		started(DorkActivity.class);
		final DorkActivity dork = start(DorkActivity.class, intent);
		final ListView list = (ListView) dork.findViewById(R.id.listViewListView);
		waitFor("the ranking", () -> list.getCount() >= 4);
		// Grades must never rise down the list, so the ranking runs from the highest value to the
		// lowest.
		int previous = Integer.MAX_VALUE;
		for (int i = 0; i < list.getCount(); i++) {
			int grade = Integer.parseInt(text(list.getAdapter().getView(i, null, list), R.id.itemListDorkContentTextView));
			assertTrue(grade <= previous);
			previous = grade;
		}
		// The top value, 431, equals the total shown on the detail page of student 20150303004
		// below.
		assertEquals("431", text(list.getAdapter().getView(0, null, list), R.id.itemListDorkContentTextView));
		// The user's own row is marked inside its name, and the match is on the exact text, spaces
		// included.
		row(list, R.id.itemListDorkNameTextView, "张伟 ( 你 ) ");
		row(list, R.id.itemListDorkNameTextView, "赵敏").performClick();
		Intent detail = started(ReadDorkActivity.class);
		// The detail intent carries the chosen student's number as Uid.
		assertEquals("20150303004", detail.getStringExtra("Uid"));
		final ReadDorkActivity grades = start(ReadDorkActivity.class, detail);
		waitFor("the grade list", () -> shown(grades, R.id.readDorkStatisticsTextView));
		// The average follows from the total: 431 / 5 = 86.2.
		assertEquals("科目：5  |  总分：431  |  平均分：86.2", text(grades, R.id.readDorkStatisticsTextView));
		assertEquals(5, ((ListView) grades.findViewById(R.id.readDorkListView)).getCount());
	}

	@Test
	public void j18LoveWallPostWithDraft() {
		LoveActivity love = open(find(), R.id.findLoveTextView, LoveActivity.class);
		waitFor("the love wall", () -> shown(love, R.id.listViewSwipeRefreshLayout));
		((Toolbar) love.findViewById(R.id.loveToolbar)).getMenu().performIdentifierAction(R.id.menu_edit, 0);
		Intent intent = started(SendLoveActivity.class);
		SendLoveActivity send = start(SendLoveActivity.class, intent);
		String content = "j18 " + System.nanoTime() + " 从图书馆一楼的窗边看见你，就再也忘不掉了";
		((EditText) send.findViewById(R.id.sendLoveToEditText)).setText("李娜");
		((EditText) send.findViewById(R.id.sendLoveContentEditText)).setText(content);
		// Back from a filled form finishes the screen and keeps a draft, which a new screen built
		// from the same intent fills back in.
		send.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(send.isFinishing());
		send = start(SendLoveActivity.class, intent);
		assertEquals("李娜", ((EditText) send.findViewById(R.id.sendLoveToEditText)).getText().toString());
		assertEquals(content, ((EditText) send.findViewById(R.id.sendLoveContentEditText)).getText().toString());
		send.findViewById(R.id.sendLoveTextView).performClick();
		// The send runs in the background, so both the server row and the reply toast are waited
		// for.
		waitFor("the post at the server", () -> has("love", "content", content));
		waitFor("the reply", () -> toast() != null);
		Map<String, String> post = one("love", "content", content);
		assertEquals(NUMBER, post.get("uid"));
		assertEquals("李娜", post.get("to"));
		assertTrue(toast().contains(send.getString(R.string.normal_success)));
		assertTrue(send.isFinishing());
		send = start(SendLoveActivity.class, intent);
		// A successful send clears the draft, so the next form starts empty.
		assertEquals("", ((EditText) send.findViewById(R.id.sendLoveContentEditText)).getText().toString());
		LoveActivity wall = start(LoveActivity.class, new Intent(love, LoveActivity.class));
		// A content row is displayed with eight leading spaces and the recipient prefixed by
		// Dear:, so the match uses the displayed forms.
		View row = row((ListView) wall.findViewById(R.id.listViewListView), R.id.itemListLoveContentTextView, "        " + content);
		assertEquals("Dear:李娜", text(row, R.id.itemListLoveToTextView));
		assertEquals("张伟", text(row, R.id.itemListLoveNicknameTextView));
	}

	@Test
	public void j19ShakeFindsAnotherShaker() {
		accountLiNa();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		final ShakeActivity shake = open(find(), R.id.findEduShakeTextView, ShakeActivity.class);
		// The other student's shake is written first through the server, stamped with the current
		// time in the app's format.
		SERVER.call(NUMBER2, "shake", "submit", "shake_write", "time", now());
		// The values 3, 15.5 and 9.8 on x, y and z count as a shake: the phone vibrates for 1000
		// ms and this user's shake is written to the server.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[]{3f, 15.5f, 9.8f}).setTimestamp(1).build());
		assertEquals(1000, shadowOf((Vibrator) shake.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The matched student's card appears once the server answers, showing name and college.
		waitFor("the other shaker", () -> shown(shake, R.id.shakeUserRelativeLayout));
		assertEquals("李娜", text(shake, R.id.shakeNameTextView));
		assertEquals("信息工程学院", text(shake, R.id.shakeContentTextView));
		assertTrue(has("shake", "uid", NUMBER));
		// A click opens the profile with number and sex. A long click opens a chat that also
		// carries name and class.
		shake.findViewById(R.id.shakeUserRelativeLayout).performClick();
		Intent profile = started(UserFriendActivity.class);
		assertEquals(NUMBER2, profile.getStringExtra("Uid"));
		assertEquals("女", profile.getStringExtra("Sex"));
		shake.findViewById(R.id.shakeUserRelativeLayout).performLongClick();
		Intent chat = started(ChatOnlyActivity.class);
		assertEquals(NUMBER2, chat.getStringExtra("Uid"));
		assertEquals("李娜", chat.getStringExtra("Name"));
		assertEquals("女", chat.getStringExtra("Sex"));
		assertEquals("计科1501", chat.getStringExtra("Class"));
	}

	@Test
	public void j19ShakeAgainAfterFailedWrite() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		final ShakeActivity shake = open(find(), R.id.findEduShakeTextView, ShakeActivity.class);
		// The writes the server has seen so far are recorded, so the check below counts only this
		// test's writes.
		final int writes = SERVER.requests("shake/shake_write");
		SERVER.setDown(true);
		try {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[]{3f, 15.5f, 9.8f}).setTimestamp(1).build());
			failed(shake);
		} finally {
			SERVER.setDown(false);
		}
		// After the failure the loading layout is hidden again, leaving the screen ready for
		// another shake.
		assertFalse(shown(shake, R.id.shakeLoadRelativeLayout));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[]{3f, 15.5f, 9.8f}).setTimestamp(2).build());
		// writes + 2 counts both the failed write, which the server counted while down, and the
		// retried write.
		waitFor("a second write", () -> SERVER.requests("shake/shake_write") == writes + 2);
	}
}
