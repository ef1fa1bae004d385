/*
 * Checks three rules of the social screens. The first is which index letter a friend is filed
 * under in the friend list. The second is how PinyinComparator orders those letters. The third is
 * how Android.deCodeTime shortens a timestamp depending on how far back it lies. The first test
 * goes through SocialCase's live friend list, and the other two call the classes directly.
 */
package com.norbetia;

import static org.junit.Assert.assertEquals;

import com.norbetia.job.SocialCase;
import com.norbetia.model.FriendBean;
import com.norbetia.model.PinyinComparator;
import com.norbetia.system.Android;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class SocialRulesTest extends SocialCase {

	@Test
	public void friendsAreFiledUnderPinyinLettersOrHash() {
		main();
		// A suffix taken from the clock keeps these names apart from any other friends in the
		// list.
		String tag = "" + System.nanoTime() % 100000;
		List<String> names = friendsNamed("张" + tag, "bob" + tag, "7" + tag, "@" + tag, "Amy" + tag);
		Map<String, String> group = new HashMap<>();
		String letter = "";
		for (String[] row : friendRows(names)) {
			// A row with an empty letter sits under the last heading seen, so each name takes the
			// letter of the section above it: an unlabelled row after a Z row maps to Z.
			letter = row[0].isEmpty() ? letter : row[0];
			group.put(row[1], letter);
		}
		assertEquals("Z", group.get("张" + tag));
		assertEquals("B", group.get("bob" + tag));
		assertEquals("A", group.get("Amy" + tag));
		assertEquals("#", group.get("7" + tag));
		assertEquals("#", group.get("@" + tag));
		// The last heading is #, so digits and symbols are filed after every letter.
		assertEquals("#", letter);
	}

	@Test
	public void pinyinComparatorPutsAtFirstHashLastAndKeepsEqualGroupsEqual() {
		List<FriendBean> friends = new ArrayList<>();
		// Repeated # and @ values check that equal letters compare as equal in both directions.
		for (String letter : "# B # @ A # Z # @".split(" ")) {
			friends.add(new FriendBean());
			friends.get(friends.size() - 1).setSLetters(letter);
		}
		PinyinComparator comparator = new PinyinComparator();
		for (FriendBean a : friends) {
			for (FriendBean b : friends) {
				// Antisymmetry is checked for every pair, including a bean against itself, where
				// both signs must be 0.
				assertEquals(Integer.signum(comparator.compare(a, b)), -Integer.signum(comparator.compare(b, a)));
			}
		}
		Collections.sort(friends, comparator);
		String order = "";
		for (FriendBean f : friends) {
			order += f.getSLetters();
		}
		// @ comes before A and # after Z, which is not their character order ('#' is 35, '@' is
		// 64, 'A' is 65), so the comparator places both symbols by rule rather than by code.
		assertEquals("@@ABZ####", order);
	}

	@Test
	public void deCodeTimeShowsTodayThisYearOtherYearAndLeavesOtherText() {
		Calendar now = Calendar.getInstance();
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now.getTime()) + " 08:05:09";
		assertEquals("08:05", Android.deCodeTime(today));
		assertEquals("08:05", Android.deCodeTime(today, true));
		// This is a date in this year that is never today: 01-01, or 12-31 when today is 1
		// January.
		String day = now.get(Calendar.DAY_OF_YEAR) == 1 ? "12-31" : "01-01";
		String thisYear = now.get(Calendar.YEAR) + "-" + day + " 23:59:00";
		assertEquals(day, Android.deCodeTime(thisYear));
		assertEquals(day + " 23:59", Android.deCodeTime(thisYear, true));
		// A past year keeps the full date. The true flag adds hours and minutes and drops the
		// seconds.
		assertEquals("2015-03-04", Android.deCodeTime("2015-03-04 05:06:07"));
		assertEquals("2015-03-04 05:06", Android.deCodeTime("2015-03-04 05:06:07", true));
		// Text that is not a timestamp comes back unchanged, with or without the flag.
		assertEquals("刚刚", Android.deCodeTime("刚刚"));
		assertEquals("刚刚", Android.deCodeTime("刚刚", true));
	}
}
