/*
 * Robolectric tests of the friend list, the friend profile and the user search screens, run
 * against the shared static SERVER, which keeps table rows and a count of requests per action.
 * Each test reaches its screen through helpers inherited from SocialCase. It then acts through
 * view clicks or made-up MotionEvents and checks both the widgets and the server tables. Request
 * counters are read before an action and compared after idle periods. This proves that a request
 * went out exactly once, that only one polling chain runs, or that polling stopped. Tests that
 * call SERVER.setDown always reset it in a finally block, because SERVER outlives each test.
 */
package com.norbetia.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.activity.ChatOnlyActivity;
import com.norbetia.activity.FriendActivity;
import com.norbetia.activity.ImageActivity;
import com.norbetia.activity.MainActivity;
import com.norbetia.activity.SearchFriendActivity;
import com.norbetia.activity.UserFriendActivity;
import com.norbetia.activity.UserMyActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Constant;
import com.norbetia.view.SideBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class FriendJobTest extends SocialCase {

	/**
	 * Scans every row of the server's friend table for the directed pair uid then fid; the reverse
	 * pair does not count, and an empty table gives false.
	 */
	private static boolean friends(String uid, String fid) {
		for (Map<String, String> f : SERVER.rows("friend")) {
			if (f.get("uid").equals(uid) && f.get("fid").equals(fid)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void j9FriendListByLetterWithSideBarAndFloatingHeader() {
		main();
		// The suffix is nanoTime modulo 100000, so 0 to 99999. It keeps these names apart from
		// other friend rows, so the group check below applies only to the friends made here.
		String tag = "" + System.nanoTime() % 100000;
		// Fifteen friends: eight start with 谢, three with 马 and four with 张, so the X group is the
		// largest and spans several rows.
		List<String> names = friendsNamed("谢" + tag + "a", "马" + tag + "a", "张" + tag + "a", "谢" + tag + "b", "马" + tag + "b",
				"谢" + tag + "c", "张" + tag + "b", "谢" + tag + "d", "马" + tag + "c", "谢" + tag + "e", "张" + tag + "c",
				"谢" + tag + "f", "谢" + tag + "g", "张" + tag + "d", "谢" + tag + "h");
		// Going by the loop below, element 0 of each row is the catalog letter shown above it
		// (empty when the row continues a group) and element 1 is the name.
		List<String[]> rows = friendRows(names);
		// order is the side bar's letter order with '#' last; group holds the current header
		// letter and firstX the row index where the X group starts.
		String group = "", order = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
		int firstX = -1;
		for (int i = 0; i < rows.size(); i++) {
			if (!rows.get(i)[0].isEmpty()) {
				// Each header must come strictly later in order than the one before it, so letters
				// are sorted and none repeats. For the first header the bound is -1.
				assertTrue(group + " then " + rows.get(i)[0], order.indexOf(rows.get(i)[0]) > (group.isEmpty() ? -1 : order.indexOf(group)));
				group = rows.get(i)[0];
				firstX = group.equals("X") ? i : firstX;
			}
			if (names.contains(rows.get(i)[1])) {
				// Each created name must sit under the letter its first character maps to here: 马
				// to M, 谢 to X, anything else to Z.
				assertEquals(rows.get(i)[1], rows.get(i)[1].startsWith("马") ? "M" : rows.get(i)[1].startsWith("谢") ? "X" : "Z", group);
			}
		}
		// Rows before X mean the list cannot already show X at the top, so reaching firstX below
		// can only come from the side-bar jump.
		assertTrue(firstX > 2);

		final ListView list = (ListView) FriendActivity.activity.findViewById(R.id.friendListView);
		SideBar bar = (SideBar) FriendActivity.activity.findViewById(R.id.friendSideBar);
		// Aims at the middle of the X cell, assuming the bar splits its height evenly over 27
		// letters. X is index 23, so a 540-pixel bar gives 540 * 23.5 / 27 = 470.
		float y = bar.getHeight() * (order.indexOf('X') + 0.5f) / order.length();
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		assertEquals("X", text(FriendActivity.activity, R.id.friendDialogTextView));
		final int position = firstX;
		// The scroll follows the touch on a later frame, so the test waits before checking the
		// floating catalog header.
		waitFor("the list at the first X", () -> list.getFirstVisiblePosition() == position);
		assertEquals("X", text(FriendActivity.activity, R.id.friendCatalogTextView));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
		// Lifting the finger hides the letter dialog as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, FriendActivity.activity.findViewById(R.id.friendDialogTextView).getVisibility());
	}

	@Test
	public void j10ProfileAddsAndDeletesFriendSendsMessageAndShowsHead() {
		secondUser();
		// A fresh email on the second account lets the profile's asynchronous load be told apart
		// from stale data.
		String email = "j10" + System.nanoTime() + "@nnxy.cn";
		SERVER.call(NUMBER2, "user", "submit", "user_modify_info", "title", "email", "value", email);
		SearchFriendActivity search = search(main());
		// Removes any friendship left by earlier tests so the profile starts in the not-friends
		// state.
		SERVER.call(NUMBER, "friend", "submit", "friend_del", "uid", NUMBER2, "time", "2024-01-01 10:00:00");
		((EditText) search.findViewById(R.id.includeInputEditText)).setText("李娜");
		search.findViewById(R.id.includeInputButton).performClick();
		row((ListView) search.findViewById(R.id.searchFriendSearchListView), R.id.itemListFriendNameTextView, "李娜")
				.findViewById(R.id.itemListFriendRelativeLayout).performClick();
		final UserFriendActivity user = start(UserFriendActivity.class, started(UserFriendActivity.class));
		// The profile fills in after a server read, so the test waits on the email before checking
		// the other fields.
		waitFor("the profile", () -> email.equals(text(user, R.id.userFriendEmailTextView)));
		assertEquals("李娜", text(user, R.id.userFriendNicknameTextView));
		assertEquals("李娜", text(user, R.id.userFriendNameTextView));
		assertEquals("计科1501", text(user, R.id.userFriendClassTextView));
		assertTrue(shown(user, R.id.userFriendAddButton) && !shown(user, R.id.userFriendDelButton));

		user.findViewById(R.id.userFriendAddButton).performClick();
		// Adding goes through the app's shared Constant.dialog; the friend row only appears once
		// the dialog is confirmed.
		assertEquals("确定要添加李娜嘛？", ((TextView) Constant.dialog.findViewById(R.id.dialogQueryContentTextView)).getText().toString());
		confirm();
		waitFor("the friend added", () -> shown(user, R.id.userFriendDelButton));
		assertEquals("添加好友成功", toast());
		// The server row must exist in the direction from the logged-in user to the profile's
		// user.
		assertTrue(friends(NUMBER, NUMBER2) && !shown(user, R.id.userFriendAddButton));

		user.findViewById(R.id.userFriendDelButton).performClick();
		assertEquals("确定要删除李娜嘛？", ((TextView) Constant.dialog.findViewById(R.id.dialogQueryContentTextView)).getText().toString());
		confirm();
		waitFor("the friend deleted", () -> shown(user, R.id.userFriendAddButton));
		assertEquals("删除好友成功", toast());
		assertTrue(!friends(NUMBER, NUMBER2) && !shown(user, R.id.userFriendDelButton));

		// Sending works whether or not they are friends; the chat is opened with Sid "0" and the
		// profile's uid.
		user.findViewById(R.id.userFriendSendButton).performClick();
		Intent chat = started(ChatOnlyActivity.class);
		assertEquals("0", chat.getStringExtra("Sid"));
		assertEquals(NUMBER2, chat.getStringExtra("Uid"));
		user.findViewById(R.id.userFriendHeadImageView).performClick();
		// The head link passed to the image screen must equal the account's stored head.
		assertEquals(account(NUMBER2).get("head"), started(ImageActivity.class).getStringExtra("Link"));
	}

	@Test
	public void j9FriendListPollsInOneChainAfterPullsAndStopsWhenLeft() {
		// Three quick pulls must not start three polling chains. Once they settle, at most 3 list
		// reads happen in 11 seconds, and none once the screen is destroyed.
		login(NUMBER, PASSWORD);
		ActivityController<FriendActivity> friend = Robolectric.buildActivity(FriendActivity.class).setup();
		for (int i = 0; i < 3; i++) {
			pull(friend.get(), R.id.friendSwipeRefreshLayout);
		}
		idle(3000);
		int n = SERVER.requests("friend/friend_read_list");
		idle(11000);
		assertTrue(SERVER.requests("friend/friend_read_list") - n <= 3);
		friend.pause().stop().destroy();
		// A pause after destroy lets any read already in flight finish before the new baseline is
		// taken.
		idle(1000);
		n = SERVER.requests("friend/friend_read_list");
		idle(11000);
		assertEquals(n, SERVER.requests("friend/friend_read_list"));
	}

	@Test
	public void j9LongPressOnAFriendOpensOnlyTheChat() {
		main();
		// One created friend guarantees that the list has a first child to press.
		friendRows(friendsNamed("j10" + System.nanoTime()));
		View row = ((ListView) FriendActivity.activity.findViewById(R.id.friendListView)).getChildAt(0).findViewById(R.id.itemListFriendRelativeLayout);
		long now = SystemClock.uptimeMillis();
		// The finger is held for a second, longer than a long press needs, before ACTION_UP is
		// sent with the later time.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(1000);
		row.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		idle(500);
		// started consumes the chat intent; the null check then proves the long press did not also
		// fire a click that opens a second screen.
		started(ChatOnlyActivity.class);
		assertNull(shadowOf(FriendActivity.activity).peekNextStartedActivity());
	}

	@Test
	public void j10ProfileReadsAndWritesThatFailShowAToastAndAreNotResent() throws Exception {
		main();
		secondUser();
		SERVER.call(NUMBER, "friend", "submit", "friend_del", "uid", NUMBER2, "time", "2024-01-01 10:00:00");
		int n = SERVER.requests("user/user_read_info");
		// A uid made from "1" plus nanoTime matches no account.
		start(UserFriendActivity.class, profile("1" + System.nanoTime())); // no such user: an empty profile
		once("user/user_read_info", n);
		try {
			SERVER.setDown(true);
			n = SERVER.requests("friend/friend_check");
			// With the server down, opening a profile sends friend_check once and shows the error
			// toast.
			start(UserFriendActivity.class, profile(NUMBER2));
			once("friend/friend_check", n);
			SERVER.setDown(false);
			n = SERVER.requests("user/user_read_info");
			// Running create alone while the server is up lets friend_check succeed.
			// user_read_info, counted from n, must then fail exactly once after the server goes
			// down.
			ActivityController<UserFriendActivity> created = Robolectric.buildActivity(UserFriendActivity.class, profile(NUMBER2)).create();
			Thread.sleep(500); // friend_check answered while up; its reply runs after this
			SERVER.setDown(true);
			final UserFriendActivity user = created.start().postCreate(null).resume().visible().get();
			once("user/user_read_info", n);
			// A failed profile read leaves the scroll view hidden.
			assertTrue(!shown(user, R.id.userFriendScrollView));

			n = SERVER.requests("friend/friend_add");
			user.findViewById(R.id.userFriendAddButton).performClick();
			confirm();
			once("friend/friend_add", n);
			// A failed add closes the dialog and keeps the add button. The same add then succeeds
			// once the server is back, which gives the delete case its starting state.
			assertTrue(!Constant.dialog.isShowing() && shown(user, R.id.userFriendAddButton));
			SERVER.setDown(false);
			user.findViewById(R.id.userFriendAddButton).performClick();
			confirm();
			waitFor("the friend added", () -> shown(user, R.id.userFriendDelButton));
			SERVER.setDown(true);
			n = SERVER.requests("friend/friend_del");
			user.findViewById(R.id.userFriendDelButton).performClick();
			confirm();
			once("friend/friend_del", n);
			// A failed delete likewise keeps the delete button on screen.
			assertTrue(!Constant.dialog.isShowing() && shown(user, R.id.userFriendDelButton));
		} finally {
			SERVER.setDown(false);
		}
	}

	private static Intent profile(String uid) {
		// Builds the extras a profile screen is started with; only the uid varies between calls.
		return new Intent().putExtra("Uid", uid).putExtra("Name", "李娜").putExtra("Head", "").putExtra("Sex", "女").putExtra("Class", "计科1501");
	}

	/** Sent once, failed with a toast, not sent again */
	private static void once(String action, int before) {
		// Three idle seconds give any retry time to show up. With before at 4 the count must be
		// exactly 5, so a resend would fail the check.
		idle(3000);
		assertEquals(action, before + 1, SERVER.requests(action));
		assertEquals("发生未知错误，请稍后再试", toast());
	}

	private static SearchFriendActivity search(MainActivity main) {
		// Opens search from the main toolbar's menu item and builds the screen from the intent
		// that click produced.
		menu((Toolbar) main.findViewById(R.id.mainToolbar), R.id.menu_main_search);
		return start(SearchFriendActivity.class, started(SearchFriendActivity.class));
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows come from the adapter with a fresh view each time, not from on-screen children,
			// so rows scrolled off screen count too.
			names.add(text(list.getAdapter().getView(i, null, list), R.id.itemListFriendNameTextView));
		}
		return names;
	}

	private static List<String> visibleNames(String keyword, int most) {
		List<String> names = new ArrayList<>();
		for (Map<String, String> a : SERVER.rows("account")) {
			// Expected names follow the server's account table order, keeping visible accounts
			// whose name or nickname contains the keyword, up to most. An empty keyword matches
			// every row.
			if (a.get("visibility").equals("可视") && (a.get("name").contains(keyword) || a.get("nickname").contains(keyword)) && names.size() < most) {
				names.add(a.get("name"));
			}
		}
		return names;
	}

	@Test
	public void j11SearchPagesAllUsersFindsByKeywordAndOwnNameOpensOwnProfile() {
		// Thirty tagged accounts ensure a second page of users. The keyword tag plus "2" matches
		// index 2 and 20 to 29, which is the 11 checked below.
		String tag = "路人" + System.nanoTime() % 100000 + "-";
		for (int i = 0; i < 30; i++) {
			account("8" + System.nanoTime(), "pw", tag + i, "女");
		}
		final SearchFriendActivity search = search(main());
		final ListView list = (ListView) search.findViewById(R.id.searchFriendListView);
		waitFor("the first page", () -> list.getAdapter().getCount() == 25);
		assertEquals(visibleNames("", 25), names(list));
		list.setSelection(24);
		waitFor("the last row on screen", () -> list.getLastVisiblePosition() == 24);
		// The listener is read from AbsListView's private field. Calling it with SCROLL_STATE_IDLE
		// while the last row is on screen is what asks for the next page.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("the second page", () -> list.getAdapter().getCount() > 25);
		assertEquals(visibleNames("", 50), names(list));

		EditText input = (EditText) search.findViewById(R.id.includeInputEditText);
		input.setText(tag + "2");
		search.findViewById(R.id.includeInputButton).performClick();
		final ListView found = (ListView) search.findViewById(R.id.searchFriendSearchListView);
		// Search results live in their own layout and list; the paged list must be hidden while
		// they show.
		waitFor("the search results", () -> shown(search, R.id.searchFriendSearchSwipeRefreshLayout));
		assertEquals(visibleNames(tag + "2", 25), names(found));
		assertEquals(11, found.getAdapter().getCount());
		assertTrue(!shown(search, R.id.searchFriendSwipeRefreshLayout));

		// Searching the logged-in user's own name opens the own-profile screen instead of results.
		// It also clears the input and keeps the paged list shown.
		input.setText("张伟");
		search.findViewById(R.id.includeInputButton).performClick();
		started(UserMyActivity.class);
		assertEquals("", input.getText().toString());
		assertTrue(shown(search, R.id.searchFriendSwipeRefreshLayout));
	}

	@Test
	public void j11FailedListAndSearchReadsStopWithToast() {
		MainActivity main = main();
		// With the server down from the start, the first list read fails with the error toast.
		SERVER.setDown(true);
		try {
			SearchFriendActivity search = search(main);
			waitFor("the error toast", () -> Constant.resources.getString(R.string.android_unknown_error).equals(toast()));
			int lists = SERVER.requests("user/user_read_list"), searches = SERVER.requests("user/user_read_list_search");
			((EditText) search.findViewById(R.id.includeInputEditText)).setText("李");
			search.findViewById(R.id.includeInputButton).performClick();
			idle(2000);
			// A search then sends exactly one search read and no new list read, so a failure is
			// never retried.
			assertEquals(lists, SERVER.requests("user/user_read_list"));
			assertEquals(searches + 1, SERVER.requests("user/user_read_list_search"));
		} finally {
			SERVER.setDown(false);
		}
	}

	@Test
	public void j11QuickScrollsAndSearchesShowEachUserOnceAndOnlyTheLastKeyword() {
		String tag = "行人" + System.nanoTime() % 100000 + "-";
		for (int i = 0; i < 30; i++) {
			account("8" + System.nanoTime(), "pw", tag + i, "男");
		}
		final SearchFriendActivity search = search(main());
		final ListView list = (ListView) search.findViewById(R.id.searchFriendListView);
		waitFor("the first page", () -> list.getAdapter().getCount() == 25);
		list.setSelection(24);
		waitFor("the last row on screen", () -> list.getLastVisiblePosition() == 24);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Two idle reports in a row must fetch the second page only once; a duplicate page would
		// repeat users in the list checked below.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("the second page", () -> list.getAdapter().getCount() > 25);
		// The extra second gives a duplicate page time to arrive before the check.
		idle(1000);
		assertEquals(visibleNames("", 50), names(list));

		EditText input = (EditText) search.findViewById(R.id.includeInputEditText);
		input.setText(tag);
		search.findViewById(R.id.includeInputButton).performClick();
		final ListView found = (ListView) search.findViewById(R.id.searchFriendSearchListView);
		// Waiting for children makes sure the results list is laid out, so the scroll below has a
		// height to move by.
		waitFor("the results", () -> found.getChildCount() > 0 && found.getAdapter().getCount() == 25);
		// Two more searches and a scroll come quickly. Late replies for the first two keywords, or
		// a page they trigger, must not replace or add to the last keyword's results.
		input.setText(tag + "1");
		search.findViewById(R.id.includeInputButton).performClick();
		found.scrollListBy(found.getHeight());
		input.setText(tag + "2");
		search.findViewById(R.id.includeInputButton).performClick();
		waitFor("the last keyword's users", () -> found.getAdapter().getCount() > 0);
		idle(1000);
		assertEquals(visibleNames(tag + "2", 25), names(found));
	}
}
