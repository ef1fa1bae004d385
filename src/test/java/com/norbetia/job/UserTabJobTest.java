/*
 * Drives the Me tab of MainActivity against the test server: it logs in, adds comment, love and
 * opinion rows for NUMBER through SERVER.call, then opens MainActivity. It waits for the three
 * count labels to match what mine reads back from the server, checks the name and class labels,
 * and clicks through to the image, share, setting and profile screens.
 */
package com.norbetia.job;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.norbetia.activity.ImageActivity;
import com.norbetia.activity.MainActivity;
import com.norbetia.activity.SettingActivity;
import com.norbetia.activity.UserActivity;
import com.norbetia.activity.UserMyActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;

import java.util.Map;

import org.junit.Test;

public class UserTabJobTest extends SocialCase {

	/**
	 * Counts the rows of a server table owned by NUMBER; a row with no uid adds nothing.
	 */
	private static int mine(String table) {
		int n = 0;
		for (Map<String, String> row : SERVER.rows(table)) {
			n += NUMBER.equals(row.get("uid")) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void j23MeTabShowsUserAndCountsAndOpensShareSettingsProfile() {
		login(NUMBER, PASSWORD);
		String time = Android.getTimeAll();
		SERVER.call(NUMBER, "comment", "submit", "comment_write", "type", "news", "tid", "1", "aid", "-1", "content", "j23 " + time, "time", time);
		SERVER.call(NUMBER, "love", "submit", "love_write", "to", "李娜", "content", "j23 " + time, "time", time);
		SERVER.call(NUMBER, "love", "submit", "love_write", "to", "李娜", "content", "j23 again " + time, "time", time);
		SERVER.call(NUMBER, "opinion", "submit", "opinion_write", "content", "j23 " + time, "time", time);
		start(MainActivity.class, started(MainActivity.class));
		final Activity me = UserActivity.activity;
		final String comments = mine("comment") + "\n我的评论", loves = mine("love") + "\n表白墙", opinions = mine("opinion") + "\n意见反馈";
		// Polled rather than asserted at once, since the labels fill in after the tab opens. Each
		// expected text is the count, a newline and its caption, so a love count of 3 becomes
		// "3\n表白墙".
		waitFor("the counts", () -> comments.equals(text(me, R.id.userCommentTextView)) && loves.equals(text(me, R.id.userLoveTextView))
				&& opinions.equals(text(me, R.id.userOpinionTextView)));
		assertEquals("张伟", text(me, R.id.userNameTextView));
		assertEquals("计科1501", text(me, R.id.userClassTextView));

		me.findViewById(R.id.userHeadImageView).performClick();
		assertEquals(account(NUMBER).get("head"), started(ImageActivity.class).getStringExtra("Link"));
		me.findViewById(R.id.userShareTextView).performClick();
		Intent share = started(null);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(me.getString(R.string.sentence_share), share.getStringExtra(Intent.EXTRA_TEXT));
		me.findViewById(R.id.userSettingTextView).performClick();
		started(SettingActivity.class);
		me.findViewById(R.id.userTopRelativeLayout).performClick();
		started(UserMyActivity.class);
	}
}
