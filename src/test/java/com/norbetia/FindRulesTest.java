/*
 * Checks the paged list screens, the love-post form and comment reply targeting against the shared
 * server, logging in first in every test. Lists are driven to their end with scrollToEnd. The
 * server is switched down around the steps that must fail and always back up in a finally, so a
 * failed wait leaves later tests a working server.
 */
package com.norbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.norbetia.activity.CommentActivity;
import com.norbetia.activity.DorkActivity;
import com.norbetia.activity.LoveActivity;
import com.norbetia.activity.NewsActivity;
import com.norbetia.activity.SendLoveActivity;
import com.norbetia.job.FindCase;
import com.norbetia.nnxy.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class FindRulesTest extends FindCase {

	private static final Class<?>[] PAGED = {NewsActivity.class, LoveActivity.class, DorkActivity.class};

	/** The list stops scrolling at its last row, as a user's fling ends. */
	private static void scrollToEnd(ListView list) {
		// setSelection only moves the list, so once the last row is laid out, the private scroll
		// listener is called with the idle state by reflection to trigger the end-of-list load.
		list.setSelection(list.getCount() - 1);
		waitFor("the list laid out to its end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@SuppressWarnings("unchecked")
	private static Activity paged(Class<?> type) {
		return start((Class<Activity>) type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	@Test
	public void pagedListsSayNoMoreAndKeepRowsOnLaterFailure() {
		login(NUMBER, PASSWORD);
		for (Class<?> type : PAGED) {
			final Activity activity = paged(type);
			final ListView list = (ListView) activity.findViewById(R.id.listViewListView);
			waitFor(type.getSimpleName() + " loaded", () -> shown(activity, R.id.listViewSwipeRefreshLayout));
			final int rows = list.getCount();
			scrollToEnd(list);
			// The loading footer shows as soon as the end is reached, before the next page's
			// reply.
			assertTrue(shown(activity, R.id.listViewLoadTextView));
			waitFor(type.getSimpleName() + " says no more", () -> !shown(activity, R.id.listViewLoadTextView) && shown(activity, R.id.listViewNoMoreTextView));
			// The next page brings no rows, so the count stays what the first page gave.
			assertEquals(rows, list.getCount());
		}
		final NewsActivity news = (NewsActivity) paged(NewsActivity.class);
		final ListView list = (ListView) news.findViewById(R.id.listViewListView);
		// Waits until every news row the server holds is listed, so reaching the end again asks
		// the down server for another page.
		waitFor("the news", () -> list.getCount() == SERVER.rows("news").size());
		SERVER.setDown(true);
		try {
			scrollToEnd(list);
			waitFor("the failure toast", () -> news.getString(R.string.android_unknown_error).equals(toast()));
		} finally {
			SERVER.setDown(false);
		}
		// The failed page keeps the loaded rows and shows neither the loading footer nor the
		// reload layout.
		assertEquals(SERVER.rows("news").size(), list.getCount());
		assertFalse(shown(news, R.id.listViewLoadTextView));
		assertFalse(shown(news, R.id.listViewReloadRelativeLayout));
	}

	@Test
	public void pagedListsReloadAfterFailure() {
		login(NUMBER, PASSWORD);
		for (Class<?> type : PAGED) {
			final Activity activity;
			SERVER.setDown(true);
			try {
				// Started while the server is down, so the first page fails and the reload layout
				// replaces the list.
				activity = paged(type);
				waitFor(type.getSimpleName() + " offers a reload", () -> shown(activity, R.id.listViewReloadRelativeLayout));
			} finally {
				SERVER.setDown(false);
			}
			assertTrue(shown(activity, R.id.listViewReloadTextView));
			assertFalse(shown(activity, R.id.listViewSwipeRefreshLayout));
			activity.findViewById(R.id.listViewReloadButton).performClick();
			waitFor(type.getSimpleName() + " reloaded", () -> shown(activity, R.id.listViewSwipeRefreshLayout));
			assertFalse(shown(activity, R.id.listViewReloadRelativeLayout));
			if (type == NewsActivity.class) {
				assertEquals(SERVER.rows("news").size(), ((ListView) activity.findViewById(R.id.listViewListView)).getCount());
			}
		}
	}

	@Test
	public void lovePostNeedsRecipientAnd24Characters() {
		login(NUMBER, PASSWORD);
		SendLoveActivity send = start(SendLoveActivity.class, new Intent(RuntimeEnvironment.getApplication(), SendLoveActivity.class));
		EditText to = (EditText) send.findViewById(R.id.sendLoveToEditText), content = (EditText) send.findViewById(R.id.sendLoveContentEditText);
		// The tag, r and up to five digits, marks this run's post among earlier ones; taking a
		// 24-character prefix keeps the content exactly 24 long whatever the tag's length.
		String tag = "r" + System.nanoTime() % 100000;
		String twentyFour = (tag + "一二三四五六七八九十一二三四五六七八九十一二三四五").substring(0, 24);
		// A recipient of spaces only is refused as too short.
		to.setText("  ");
		content.setText(twentyFour);
		send.findViewById(R.id.sendLoveTextView).performClick();
		assertEquals(send.getString(R.string.sentence_love_input_short_to), toast());
		to.setText("李娜");
		// 23 non-space characters padded with spaces are refused, so spaces do not count toward
		// the 24.
		content.setText(" " + twentyFour.substring(0, 12) + "  " + twentyFour.substring(12, 23) + " ");
		send.findViewById(R.id.sendLoveTextView).performClick();
		assertEquals(send.getString(R.string.sentence_love_input_short_content), toast());
		assertFalse(send.isFinishing());
		content.setText(twentyFour);
		send.findViewById(R.id.sendLoveTextView).performClick();
		waitFor("the 24-character post at the server", () -> has("love", "content", twentyFour));
		// Spaces are removed before matching the tag, and exactly one post may carry it.
		assertEquals(1, SERVER.rows("love").stream().filter(l -> l.get("content").replace(" ", "").startsWith(tag)).count());
	}

	@Test
	public void commentReplyTarget() {
		accountLiNa();
		final String theirs = "rules李娜" + System.nanoTime();
		// The second account writes a top-level comment, aid -1, on news 2, so there is someone
		// else's row to tap.
		SERVER.call(NUMBER2, "comment", "submit", "comment_write", "type", "news", "tid", "2", "aid", "-1", "content", theirs, "time", now());
		CommentActivity comments = comments(readNews(find(), "2"));
		ListView list = (ListView) comments.findViewById(R.id.commentListView);
		EditText input = (EditText) comments.findViewById(R.id.includeInputEditText);
		String plain = input.getHint().toString();
		input.setText("先写了字");
		// With text already typed, tapping the row leaves the hint unchanged.
		row(list, R.id.itemListCommentContentTextView, theirs).performClick();
		assertEquals(plain, input.getHint().toString());
		input.setText("");
		row(list, R.id.itemListCommentContentTextView, theirs).performClick();
		// With an empty input, the tap turns the hint into a reply to that comment's author.
		assertEquals(comments.getString(R.string.sentence_review) + "李娜 : ", input.getHint().toString());
		long now = SystemClock.uptimeMillis();
		// A move event on the list drops the reply target and brings back the say-more hint.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 200, 0));
		assertEquals(comments.getString(R.string.sentence_say_more), input.getHint().toString());
		final String mine = "rules不是回复" + System.nanoTime();
		input.setText(mine);
		comments.findViewById(R.id.includeInputButton).performClick();
		waitFor("the comment at the server", () -> has("comment", "content", mine));
		// The comment goes out as a plain comment on news 2, not as a reply.
		assertEquals("-1", one("comment", "content", mine).get("aid"));
		assertEquals("2", one("comment", "content", mine).get("tid"));
	}
}
