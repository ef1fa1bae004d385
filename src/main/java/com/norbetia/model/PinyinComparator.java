/*
 * Orders friends by their sLetters key. "@" always sorts first and "#" always sorts last; every
 * other key falls back to natural String order.
 */
package com.norbetia.model;

import java.util.Comparator;

/************************************************************
 ******** 好友首字母排序
 ************************************************************/

public class PinyinComparator implements Comparator<FriendBean> {
	@Override
	public int compare(FriendBean o1, FriendBean o2) {
		// Equal keys are checked first, so two "@" or two "#" entries tie. For example, "#"
		// against "B" fails the first else-if and matches the second, so the result is 1.
		if (o1.getSLetters().equals(o2.getSLetters()))
			return 0;
		else if (o1.getSLetters().equals("@") || o2.getSLetters().equals("#"))
			return -1;
		else if (o1.getSLetters().equals("#") || o2.getSLetters().equals("@"))
			return 1;
		else
			return o1.getSLetters().compareTo(o2.getSLetters());
	}
}
