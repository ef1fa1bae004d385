/*
 * Robolectric tests of the main screen: tab switching and styling, the night and no-network
 * banners, the search item, back-key exit, and the network poll. They also cover the update offer
 * with download and cancel, and the usage log sent to the server. startMain runs the real login
 * path, so MainActivity gets the intent the start screen built. Server settings changed for a test
 * are put back in finally blocks.
 */
package com.norbetia.job;

import static com.norbetia.job.LoadJobTest.dialogText;
import static com.norbetia.job.LoadJobTest.prefs;
import static com.norbetia.job.LoadJobTest.queryDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.norbetia.AppCase;
import com.norbetia.activity.LoadActivity;
import com.norbetia.activity.MainActivity;
import com.norbetia.activity.SearchFriendActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Constant;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainJobTest extends AppCase {

	/**
	 * Parallel arrays by tab index: the radio button, its pressed icon, and a view id found only
	 * on that tab's page.
	 */
	private static final int[] TABS = {R.id.mainMsgRadioButton, R.id.mainFriendRadioButton, R.id.mainFindRadioButton, R.id.mainUserRadioButton};
	private static final int[] PRESSED = {R.drawable.ic_main_msg_press, R.drawable.ic_main_friend_press, R.drawable.ic_main_find_press, R.drawable.ic_main_user_press};
	private static final int[] PAGES = {R.id.listViewListView, R.id.friendListView, R.id.findNewsTextView, R.id.userNameTextView};

	@Test
	public void j5MainScreenTabsBannersSearchAndBack() {
		// Saving night mode before start makes the main screen show its night overlay.
		prefs().edit().putBoolean("bSettingNight", true).commit();
		final MainActivity main = startMain();
		waitFor("the school login", () -> Constant.bUserLoginEdu);
		assertFalse(shown(main, R.id.mainLoadTextView));
		assertTrue(shown(main, R.id.mainNightTextView));
		final ViewPager pager = (ViewPager) main.findViewById(R.id.mainViewPager);
		assertEquals(4, pager.getAdapter().getCount());
		// Going from the last tab back to the first makes every click a change of page.
		for (int i = TABS.length - 1; i >= 0; i--) {
			main.findViewById(TABS[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
			final int page = PAGES[i];
			waitFor("the page of tab " + i, () -> showsPage(pager, page));
			for (int j = 0; j < TABS.length; j++) {
				RadioButton tab = (RadioButton) main.findViewById(TABS[j]);
				// Only the selected tab gets the backgroundTop colour and the pressed icon, which
				// is compared by the resource it was created from.
				assertEquals(main.getResources().getColor(i == j ? R.color.backgroundTop : R.color.background), tab.getCurrentTextColor());
				assertEquals("icon of tab " + j, i == j, shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId() == PRESSED[j]);
			}
		}

		ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = net.getActiveNetworkInfo();
		// A null active network makes the banner appear. Restoring the saved info must hide it
		// again.
		shadowOf(net).setActiveNetworkInfo(null);
		waitFor("the no-network banner", () -> shown(main, R.id.mainNoNetTextView));
		shadowOf(net).setActiveNetworkInfo(connected);
		waitFor("the banner gone", () -> !shown(main, R.id.mainNoNetTextView));

		// The first ActionMenuItemView in the toolbar is the search item.
		View search = find(main.findViewById(R.id.mainToolbar), ActionMenuItemView.class);
		search.performClick();
		assertEquals(SearchFriendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The baseline count lets the check see a new exit log row, which arrives after the screen
		// finishes.
		final int before = logs("成功 - 退出程序");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		waitFor("the exit log", () -> logs("成功 - 退出程序") > before);
	}

	@Test
	public void j5NetworkPollAndTabsStopWhenMainIsDestroyed() {
		// Counts poll threads before login, so the comparison after destroy ignores threads from
		// other tests.
		final int before = pollThreads();
		final LoadActivity load = startLoad();
		typeLogin(load, NUMBER, PASSWORD);
		waitFor("MainActivity", () -> LoadJobTest.startedMain(load));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(load).getNextStartedActivity()).setup();
		waitFor("the network poll", () -> pollThreads() > before);
		main.destroy();
		waitFor("the poll stopped", () -> pollThreads() == before);
		// the tabs are destroyed with it: the message tab polls no more
		idle(1000);
		// The count is taken after a second's idle, so a read already in flight is not counted
		// against the screen.
		int polls = SERVER.requests("message/message_read_list");
		idle(11000);
		assertEquals(polls, SERVER.requests("message/message_read_list"));
	}

	@Test
	public void j6UpdateDownloadsAndInstalls() {
		SERVER.setLatestVersion("V4.1");
		try {
			MainActivity main = startMain();
			Dialog offer = queryDialog(main.getString(R.string.sentence_find_new_version));
			// The offer shows the new version followed by the notes of row 1 of the release table.
			assertEquals("V4.1 " + SERVER.rows("release").get(1).get("notes"), dialogText(offer, R.id.dialogQueryContentTextView));
			offer.findViewById(R.id.dialogQueryYesButton).performClick();
			final Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals(main.getString(R.string.sentence_start_down), dialogText(progress, R.id.dialogQueryTitleTextView));
			waitFor("the download", () -> !progress.isShowing());
			assertEquals("已下载: 100 %", dialogText(progress, R.id.dialogQueryContentTextView));
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The downloaded file must hold all 256 * 1024 = 262144 bytes the server sends.
			assertEquals(256 * 1024, new File(install.getData().getPath()).length());
		} finally {
			SERVER.setLatestVersion("V4.0");
		}
	}

	@Test
	public void j6UpdateDownloadCanBeCancelled() {
		SERVER.setLatestVersion("V4.1");
		try {
			MainActivity main = startMain();
			queryDialog(main.getString(R.string.sentence_find_new_version)).findViewById(R.id.dialogQueryYesButton).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.findViewById(R.id.dialogQueryYesButton).performClick();
			Dialog confirm = ShadowDialog.getLatestDialog();
			assertEquals(main.getString(R.string.sentence_confirm_cancel_download), dialogText(confirm, R.id.dialogQueryContentTextView));
			confirm.findViewById(R.id.dialogQueryYesButton).performClick();
			assertFalse(confirm.isShowing());
			assertFalse(progress.isShowing());
			// Waiting 1.5 seconds, about the time a download takes here, gives a cancelled
			// download the chance to wrongly start an install.
			final long end = System.currentTimeMillis() + 1500;
			waitFor("the time a download takes", () -> System.currentTimeMillis() > end);
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			SERVER.setLatestVersion("V4.0");
		}
	}

	@Test
	public void j31UsageLogReachesServer() {
		MainActivity main = startMain();
		final int before = logs("成功 - 返回主界面 - 未退出");
		// A home-key close-dialogs broadcast must lead to a log row on the server.
		main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		waitFor("the log row", () -> logs("成功 - 返回主界面 - 未退出") > before);
	}

	/** A first login, then MainActivity with the intent LoadActivity starts it with. */
	static MainActivity startMain() {
		final LoadActivity load = startLoad();
		typeLogin(load, NUMBER, PASSWORD);
		waitFor("MainActivity", () -> LoadJobTest.startedMain(load));
		return start(MainActivity.class, shadowOf(load).getNextStartedActivity());
	}

	/** Live threads running MainActivity's network poll. */
	private static int pollThreads() {
		// Counts threads whose stack has a run frame in a nested or anonymous class of
		// MainActivity. break counts each thread once.
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(MainActivity.class.getName() + "$") && frame.getMethodName().equals("run")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	/** A page of the pager (a tab activity's window) holds the view id. */
	private static boolean showsPage(ViewPager pager, int id) {
		// The pager's children are the tab windows, so each is searched for the id.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(id) != null) {
				return true;
			}
		}
		return false;
	}

	private static int logs(String log) {
		int n = 0;
		for (Map<String, String> row : SERVER.rows("log")) {
			// Only rows for NUMBER count, since other tests log too.
			if (log.equals(row.get("log")) && NUMBER.equals(row.get("uid"))) {
				n++;
			}
		}
		return n;
	}

	private static View find(View view, Class<?> type) {
		// Depth-first search that returns the first match in pre-order, or null.
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
