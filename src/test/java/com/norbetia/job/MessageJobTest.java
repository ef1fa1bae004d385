/*
 * Robolectric tests of the message tab and the one-to-one chat, run against the shared test server
 * SERVER. Each test logs in through the SocialCase helpers, has the second account write messages
 * with SERVER.call as the other side's app would, then finds the resulting rows in the on-screen
 * list, taps them and checks the Intents the app starts. The failure test counts server requests
 * per action before and after taking the server down. This proves that each screen reads once,
 * that a single five-second poll keeps running, and that it ends when the screen is destroyed.
 */
package com.norbetia.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norbetia.activity.ChatOnlyActivity;
import com.norbetia.activity.ImageActivity;
import com.norbetia.activity.MsgActivity;
import com.norbetia.activity.UserFriendActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MessageJobTest extends SocialCase {

	/** 李娜 writes to 张伟 as the other user's app does; the row that then shows in the message tab. */
	private static View messageRow(String content) {
		// Reads the static MsgActivity.activity, so main() must already have built the tabs.
		final ListView list = (ListView) MsgActivity.activity.findViewById(R.id.listViewListView);
		// The list must hold its first load before the message is written, so that row() waits for
		// a later load to show it.
		waitFor("the first message list", () -> list.getAdapter().getCount() > 0);
		// Sent by NUMBER2 to uid NUMBER, so it arrives in the logged-in user's list.
		SERVER.call(NUMBER2, "message", "submit", "message_write", "uid", NUMBER, "content", content, "time", Android.getTimeAll());
		// row() searches only the visible children, matching on the content text.
		return row(list, R.id.itemListMessageContentTextView, content);
	}

	/**
	 * Linear scan of the server's message table; the first row matching all three columns wins,
	 * and null means none matched.
	 */
	private static String messageId(String from, String to, String content) {
		for (Map<String, String> m : SERVER.rows("message")) {
			if (m.get("from").equals(from) && m.get("to").equals(to) && m.get("content").equals(content)) {
				return m.get("id");
			}
		}
		return null;
	}

	@Test
	public void j7MessageListPolledOpensChatProfileAndHead() {
		main();
		secondUser();
		// nanoTime makes the content unique, so row() and messageId match only this test's message
		// even when older rows remain.
		String content = "j7 " + System.nanoTime();
		// Taken before sending, so the shown time can be compared with it as long as the minute
		// does not roll over in between.
		String time = Android.getTimeAll();
		View row = messageRow(content);
		String head = account(NUMBER2).get("head");
		assertEquals("李娜", text(row, R.id.itemListMessageNameTextView));
		// For a time laid out as year-month-day then hours:minutes:seconds, indexes 11 to 15 are
		// the HH:mm that the row shows.
		assertEquals(time.substring(11, 16), text(row, R.id.itemListMessageTimeTextView));

		// A tap opens the chat. The Intent carries the server's message id as Sid and the sender's
		// account fields as set by secondUser().
		row.findViewById(R.id.itemListMessageRelativeLayout).performClick();
		Intent chat = started(ChatOnlyActivity.class);
		assertEquals(messageId(NUMBER2, NUMBER, content), chat.getStringExtra("Sid"));
		assertEquals(NUMBER2, chat.getStringExtra("Uid"));
		assertEquals("李娜", chat.getStringExtra("Name"));
		assertEquals(head, chat.getStringExtra("Head"));
		assertEquals("女", chat.getStringExtra("Sex"));
		assertEquals("计科1501", chat.getStringExtra("Class"));

		// A long click opens the sender's profile instead of the chat.
		row.findViewById(R.id.itemListMessageRelativeLayout).performLongClick();
		Intent profile = started(UserFriendActivity.class);
		assertEquals(NUMBER2, profile.getStringExtra("Uid"));
		assertEquals("计科1501", profile.getStringExtra("Class"));
		// a held finger: the profile opens, the chat does not open as well
		View layout = row.findViewById(R.id.itemListMessageRelativeLayout);
		// A DOWN held for 1000 ms before the UP counts as a long press.
		touch(layout, MotionEvent.ACTION_DOWN, 5);
		idle(1000);
		touch(layout, MotionEvent.ACTION_UP, 5);
		idle(300);
		// Exactly one profile start is consumed, and an empty queue afterwards shows that the tap
		// did not also start the chat.
		started(UserFriendActivity.class);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		// The head image opens the image viewer with the account's head link.
		row.findViewById(R.id.itemListMessageHeadImageView).performClick();
		assertEquals(head, started(ImageActivity.class).getStringExtra("Link"));

		// Auto refresh off (J29's setting): no poll follows, so a newer message doesn't show
		Constant.bSettingRefresh = false;
		// Lets a poll that was already due run out first, so the newer message's absence can only
		// mean no later poll ran.
		idle(7000);
		String later = "j7 " + System.nanoTime();
		SERVER.call(NUMBER2, "message", "submit", "message_write", "uid", NUMBER, "content", later, "time", Android.getTimeAll());
		idle(7000);
		// find() returns null at once, whereas row() would keep waiting and fail.
		assertNull(find((ListView) MsgActivity.activity.findViewById(R.id.listViewListView), R.id.itemListMessageContentTextView, later));
	}

	/**
	 * Builds an event at the current uptime with the same down and event time, x of 5 and meta
	 * state 0.
	 */
	private static void touch(View view, int action, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, y, 0));
	}

	@Test
	public void j7j8FailedReadsWaitAndThePollStaysOneAndStopsOnDestroy() throws Exception {
		// Login only, without the main screen, so that the chat and message screens are started
		// one at a time.
		login(NUMBER, PASSWORD);
		String list = "message/message_read_list", chat = "message/message_read_chat";
		// Baselines are taken because the server's request counts carry across tests.
		int c = SERVER.requests(chat), n = SERVER.requests(list);
		ActivityController<MsgActivity> msg;
		SERVER.setDown(true);
		try {
			start(ChatOnlyActivity.class, new Intent().putExtra("Sid", "1").putExtra("Uid", NUMBER2).putExtra("Name", "李娜"));
			msg = Robolectric.buildActivity(MsgActivity.class).setup();
			// Within three seconds both screens have tried once and failed, with one error toast.
			idle(3000);
			assertEquals("发生未知错误，请稍后再试", toast());
			assertEquals(c + 1, SERVER.requests(chat));
			assertEquals(n + 1, SERVER.requests(list));
			// After another five seconds there is exactly one more list read: one retry by the
			// poll, not a burst.
			idle(5000);
			assertEquals(n + 2, SERVER.requests(list));
		} finally {
			SERVER.setDown(false);
		}
		// three pulls to refresh, then still one poll every five seconds
		n = SERVER.requests(list);
		// Each pull must add at least one list read.
		for (int i = 0; i < 3; i++) {
			pull(msg.get(), R.id.listViewSwipeRefreshLayout);
			idle(1500);
		}
		assertTrue(SERVER.requests(list) >= n + 3);
		n = SERVER.requests(list);
		// At one poll every five seconds, 10.5 s gives about two reads. The bound n + 3 allows one
		// more, whereas three extra polls started by the pulls would give about six.
		idle(10500);
		assertTrue(SERVER.requests(list) <= n + 3);
		// Destroying the screen must stop the poll. One second is allowed for any read in flight,
		// then 11 s must bring no new list read.
		msg.destroy();
		idle(1000);
		n = SERVER.requests(list);
		idle(11000);
		assertEquals(n, SERVER.requests(list));
	}

	@Test
	public void j8ChatReadsSendsKeepsDraftDeletesAndOpensProfile() {
		main();
		secondUser();
		String hello = "j8 " + System.nanoTime();
		// Opens the chat from the row of the newly written message, taking the Intent the app
		// built.
		messageRow(hello).findViewById(R.id.itemListMessageRelativeLayout).performClick();
		Intent intent = started(ChatOnlyActivity.class);
		ChatOnlyActivity chat = start(ChatOnlyActivity.class, intent);
		ListView list = (ListView) chat.findViewById(R.id.chatOnlyListView);
		// An incoming message shows in the friend-side text view of its row.
		assertEquals(View.VISIBLE, row(list, R.id.itemListChatOnlyFriendTextView, hello).findViewById(R.id.itemListChatOnlyFriendTextView).getVisibility());

		String reply = "j8 reply " + System.nanoTime();
		EditText input = (EditText) chat.findViewById(R.id.includeInputChatEditText);
		input.setText(reply);
		// Sending shows the reply in the own-side view, clears the input and stores a server row
		// from NUMBER to NUMBER2.
		chat.findViewById(R.id.includeInputChatButton).performClick();
		assertEquals(View.VISIBLE, row(list, R.id.itemListChatOnlyMyTextView, reply).findViewById(R.id.itemListChatOnlyMyTextView).getVisibility());
		assertEquals("", input.getText().toString());
		assertTrue(messageId(NUMBER, NUMBER2, reply) != null);

		input.setText("j8 draft");
		// Back with text still in the input finishes the screen and keeps the text as a draft.
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.isFinishing());
		// A chat with a different Uid starts empty, so the draft is kept per Uid; the same Intent
		// brings it back.
		ChatOnlyActivity other = start(ChatOnlyActivity.class, new Intent(intent).putExtra("Uid", "20150303004"));
		assertEquals("", ((EditText) other.findViewById(R.id.includeInputChatEditText)).getText().toString());
		chat = start(ChatOnlyActivity.class, intent);
		assertEquals("j8 draft", ((EditText) chat.findViewById(R.id.includeInputChatEditText)).getText().toString());

		Toolbar toolbar = (Toolbar) chat.findViewById(R.id.chatOnlyToolbar);
		// The more menu must be opened before its info entry, which opens the partner's profile.
		menu(toolbar, R.id.menu_more);
		chat.findViewById(R.id.chatOnlyInfoTextView).performClick();
		assertEquals(NUMBER2, started(UserFriendActivity.class).getStringExtra("Uid"));

		final ListView shown = (ListView) chat.findViewById(R.id.chatOnlyListView);
		// Waits until the reply shows, so the delete covers both messages.
		row(shown, R.id.itemListChatOnlyMyTextView, reply);
		menu(toolbar, R.id.menu_more);
		chat.findViewById(R.id.chatOnlyDelTextView).performClick();
		confirm();
		// Deleting empties the whole conversation: the server loses the messages in both
		// directions.
		waitFor("the chat emptied", () -> shown.getAdapter().getCount() == 0);
		assertEquals("删除成功", toast());
		assertFalse(messageId(NUMBER2, NUMBER, hello) != null || messageId(NUMBER, NUMBER2, reply) != null);
	}
}
