/*
 * Robolectric tests of the news list, the article reader and the comment screen, reached from the
 * find screen through FindCase helpers. Each test drives the screens as a user would, then checks
 * both what they show and the rows the shared SERVER holds. Article HTML is changed with
 * SERVER.set only inside a try, and restored in its finally along with the server's down flag. The
 * last test counts requests per action to show that a read or send against a down server fails
 * once, with a toast, and is not retried.
 */
package com.norbetia.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.activity.CommentActivity;
import com.norbetia.activity.FindActivity;
import com.norbetia.activity.NewsActivity;
import com.norbetia.activity.ReadNewsActivity;
import com.norbetia.activity.SettingActivity;
import com.norbetia.nnxy.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NewsJobTest extends FindCase {

	@Test
	public void j14NewsListWithReadMarks() {
		FindActivity find = find();
		NewsActivity news = open(find, R.id.findNewsTextView, NewsActivity.class);
		final ListView list = (ListView) news.findViewById(R.id.listViewListView);
		// Waits until the list holds every news row on the server.
		waitFor("the news", () -> list.getCount() == SERVER.rows("news").size());
		// Row 1 is built afresh through the adapter, so its colour reflects the current read
		// marks; it holds the news with id 2.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(news("2").get("title"), text(row, R.id.itemListNewsTitleTextView));
		int unread = ((TextView) row.findViewById(R.id.itemListNewsTitleTextView)).getCurrentTextColor();
		// An unread title is black.
		assertEquals(news.getResources().getColor(R.color.black), unread);
		row.performClick();
		Intent intent = started(ReadNewsActivity.class);
		assertEquals("2", intent.getStringExtra("Id"));
		final ReadNewsActivity read = start(ReadNewsActivity.class, intent);
		// Once the article has shown, the rebuilt row 1 turns blackSub while row 0 keeps the
		// unread colour, so marks are per article.
		waitFor("the article", () -> shown(read, R.id.readNewsWebView));
		row = list.getAdapter().getView(1, null, list);
		assertEquals(news.getResources().getColor(R.color.blackSub), ((TextView) row.findViewById(R.id.itemListNewsTitleTextView)).getCurrentTextColor());
		row = list.getAdapter().getView(0, null, list);
		assertEquals(unread, ((TextView) row.findViewById(R.id.itemListNewsTitleTextView)).getCurrentTextColor());
	}

	@Test
	public void j15ReadNewsCachedNoImageCommentFling() {
		FindActivity find = find();
		// The image setting is ticked in its own screen before the article is read.
		SettingActivity setting = start(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
		((CheckBox) setting.findViewById(R.id.settingImageCheckBox)).setChecked(true);
		String html = news("3").get("html");
		// Adds an image paragraph to article 3; the finally puts the original HTML back for other
		// tests.
		SERVER.set("news", "id", "3", "html", html + "<p><img src=\"/images/news.png\"></p>");
		final ReadNewsActivity read;
		try {
			read = readNews(find, "3");
			waitFor("the article", () -> shown(read, R.id.readNewsWebView));
		} finally {
			SERVER.set("news", "id", "3", "html", html);
		}
		// The Robolectric shadow gives the data last passed to loadData.
		String page = shadowOf((WebView) read.findViewById(R.id.readNewsWebView)).getLastLoadData().data;
		// With the setting ticked, the image tag reaches the page rewritten as an other tag and no
		// img tag remains.
		assertTrue(page.contains("第十届校园运动会") && page.contains("<other src") && !page.contains("<img"));
		// With the server down, the same Intent still shows the article text, so a read article is
		// kept locally.
		SERVER.setDown(true);
		try {
			ReadNewsActivity again = start(ReadNewsActivity.class, read.getIntent());
			assertTrue(shown(again, R.id.readNewsWebView));
			assertTrue(shadowOf((WebView) again.findViewById(R.id.readNewsWebView)).getLastLoadData().data.contains("第十届校园运动会"));
		} finally {
			SERVER.setDown(false);
		}
		final String content = "j15好文章" + System.nanoTime();
		((EditText) read.findViewById(R.id.includeInputEditText)).setText(content);
		read.findViewById(R.id.includeInputButton).performClick();
		// The send is asynchronous, so the test waits for the server row.
		waitFor("the comment at the server", () -> has("comment", "content", content));
		Map<String, String> comment = one("comment", "content", content);
		assertEquals(NUMBER, comment.get("uid"));
		assertEquals("news", comment.get("type"));
		assertEquals("3", comment.get("tid"));
		// An aid of -1 marks a top-level comment rather than a reply.
		assertEquals("-1", comment.get("aid"));
		waitFor("the input cleared", () -> text(read, R.id.includeInputEditText).isEmpty());
		assertTrue(toast().contains(read.getString(R.string.normal_success)));
		// The comment screen opened from the article gets its id and lists the new comment.
		CommentActivity comments = comments(read);
		assertEquals("3", comments.getIntent().getStringExtra("Id"));
		row((ListView) comments.findViewById(R.id.commentListView), R.id.itemListCommentContentTextView, content);
	}

	@Test
	public void j16CommentsWriteAndReply() {
		accountLiNa();
		final String theirs = "j16李娜说" + System.nanoTime();
		// The other account posts a top-level comment on news 1 before the screen loads.
		SERVER.call(NUMBER2, "comment", "submit", "comment_write", "type", "news", "tid", "1", "aid", "-1", "content", theirs, "time", now());
		final CommentActivity comments = comments(readNews(find(), "1"));
		ListView list = (ListView) comments.findViewById(R.id.commentListView);
		EditText input = (EditText) comments.findViewById(R.id.includeInputEditText);
		final String mine = "j16 我也 说" + System.nanoTime();
		input.setText(mine);
		comments.findViewById(R.id.includeInputButton).performClick();
		View row = row(list, R.id.itemListCommentContentTextView, mine);
		assertEquals("张伟", text(row, R.id.itemListCommentNicknameTextView));
		assertEquals("-1", one("comment", "content", mine).get("aid"));
		// A top-level comment hides the review line.
		assertEquals(View.GONE, row.findViewById(R.id.itemListCommentReviewTextView).getVisibility());
		// Tapping another user's comment turns the input's hint into a reply prefix with that
		// user's name.
		row(list, R.id.itemListCommentContentTextView, theirs).performClick();
		assertEquals(comments.getString(R.string.sentence_review) + "李娜 : ", input.getHint().toString());
		final String reply = "j16回复" + System.nanoTime();
		input.setText(reply);
		comments.findViewById(R.id.includeInputButton).performClick();
		row = row(list, R.id.itemListCommentContentTextView, reply);
		// The reply stores the replied comment's id as its aid and shows the prefix plus the
		// quoted content.
		assertEquals(one("comment", "content", theirs).get("id"), one("comment", "content", reply).get("aid"));
		assertEquals(comments.getString(R.string.sentence_review) + "李娜 : " + theirs, text(row, R.id.itemListCommentReviewTextView));
		assertEquals("", input.getText().toString());
	}

	@Test
	public void j15j16ServerDownReadsAndSendsFailOnce() {
		NewsActivity news = open(find(), R.id.findNewsTextView, NewsActivity.class);
		ListView list = (ListView) news.findViewById(R.id.listViewListView);
		View row = row(list, R.id.itemListNewsTitleTextView, news("2").get("title"));
		// Three separate baselines, one per action tried while the server is down.
		int reads = SERVER.requests("news/news_read_content"), writes = SERVER.requests("comment/comment_write"), lists = SERVER.requests("comment/comment_read_list");
		SERVER.setDown(true);
		try {
			row.performClick();
			ReadNewsActivity read = start(ReadNewsActivity.class, started(ReadNewsActivity.class));
			once("news/news_read_content", reads);
			assertEquals(read.getString(R.string.android_unknown_error), toast());
			assertTrue(!shown(read, R.id.readNewsWebView));
			((EditText) read.findViewById(R.id.includeInputEditText)).setText("j15");
			read.findViewById(R.id.includeInputButton).performClick();
			once("comment/comment_write", writes);
			assertEquals("发送失败...", toast());
			// After a failed send the button is shown again, so the user can retry.
			assertTrue(shown(read, R.id.includeInputButton));
			comments(read);
			once("comment/comment_read_list", lists);
			assertEquals(read.getString(R.string.android_unknown_error), toast());
		} finally {
			SERVER.setDown(false);
		}
	}

	/** Waits for one more request of the kind than before, then checks a few seconds bring no other. */
	private static void once(String action, int before) {
		// The 3000 ms wait after the first request lets any retry arrive before the count is
		// checked.
		waitFor(action, () -> SERVER.requests(action) > before);
		idle(3000);
		assertEquals(before + 1, SERVER.requests(action));
	}
}
