/*
 * Shared steps for the message, friend and "me" tests, built on AppCase's login, SERVER, waitFor
 * and start. Screens the app starts are read one at a time from Robolectric's queue of started
 * Intents. List rows are found by the text one of their TextViews shows, and accounts and
 * friendships are seeded on the server directly with SERVER.call.
 */
package com.norbetia.job;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.AppCase;
import com.norbetia.activity.FriendActivity;
import com.norbetia.activity.MainActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Steps shared by the message, friend and "me" tests: the main screen, list rows, menus, dialogs, other users. */
public abstract class SocialCase extends AppCase {

	/** A first login as 张伟, then the main screen with its four tabs. */
	protected static MainActivity main() {
		// Logging in starts the main screen, whose Intent is taken from the queue and then
		// started.
		login(NUMBER, PASSWORD);
		return start(MainActivity.class, started(MainActivity.class));
	}

	private static ShadowApplication app() {
		return shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	/** The next screen the app started, which must be of the type given (null: an implicit intent). */
	protected static Intent started(Class<? extends Activity> type) {
		// peek waits without removing; getNext then removes it, so each call consumes one start.
		waitFor("a started screen", () -> app().peekNextStartedActivity() != null);
		Intent intent = app().getNextStartedActivity();
		// Compares class names; an implicit Intent has no component, and both sides are then null.
		assertEquals(type == null ? null : type.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** The row on screen of the list whose TextView textId shows text, waited for. */
	protected static View row(final ListView list, final int textId, final String text) {
		// Waits, then looks again, so the view returned is the current child.
		waitFor("a row showing " + text, () -> find(list, textId, text) != null);
		return find(list, textId, text);
	}

	protected static View find(ListView list, int textId, String text) {
		// Only the children now laid out are searched, not items scrolled off screen; the first
		// match wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text.equals(text(list.getChildAt(i), textId))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Picks an item of a toolbar's menu as a tap on it does. */
	protected static void menu(final Toolbar toolbar, final int id) {
		// The menu may be inflated after the screen starts; performIdentifierAction runs the item
		// as a tap does.
		waitFor("the menu item", () -> toolbar.getMenu().findItem(id) != null);
		toolbar.getMenu().performIdentifierAction(id, 0);
	}

	/** Presses the yes button of the open query dialog. */
	protected static void confirm() {
		// Constant.dialog is static and holds the dialog last shown.
		Constant.dialog.findViewById(R.id.dialogQueryYesButton).performClick();
	}

	/** The account of 李娜 as her own first login creates it. */
	protected static void secondUser() {
		account(NUMBER2, PASSWORD2, "李娜", "女");
	}

	protected static void account(String uid, String password, String name, String sex) {
		// A caller of null signs in as a new user would. The fixed college, major and class fields
		// are the values the chat and profile tests assert.
		SERVER.call(null, "user", "submit", "user_login_edu", "username", uid, "password", password, "name", name, "sex", sex,
				"college", "信息工程学院", "professional", "计算机科学与技术", "class", "计科1501", "birthday", "1997-02-03");
	}

	protected static Map<String, String> account(String uid) {
		// The first account with that uid, or null.
		for (Map<String, String> row : SERVER.rows("account")) {
			if (uid.equals(row.get("uid"))) {
				return row;
			}
		}
		return null;
	}

	/** Accounts as their own first logins create them, each made a friend of 张伟 (logged in); returns their names. */
	protected static List<String> friendsNamed(String... names) {
		for (String name : names) {
			// "9" plus nanoTime gives a fresh uid for each name.
			String uid = "9" + System.nanoTime();
			account(uid, "pw", name, "男");
			// Added by NUMBER, so the logged-in user sees the friend.
			SERVER.call(NUMBER, "friend", "submit", "friend_add", "uid", uid, "time", "2024-01-01 10:00:00");
		}
		return Arrays.asList(names);
	}

	/** The friend tab's rows as {letter header or "", name}, once all the names show. */
	protected static List<String[]> friendRows(final List<String> names) {
		// Reads the static FriendActivity.activity, so the friend tab must already exist.
		final ListView list = (ListView) FriendActivity.activity.findViewById(R.id.friendListView);
		List<String[]> rows = new ArrayList<>();
		waitFor("the friends in the list", () -> {
			// Cleared on every try, so the rows returned come from the pass that found every name.
			rows.clear();
			List<String> shown = new ArrayList<>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View view = list.getAdapter().getView(i, null, list);
				// A row counts as starting a letter group when its letter view is visible.
				boolean header = view.findViewById(R.id.itemListFriendLetterTextView).getVisibility() == View.VISIBLE;
				rows.add(new String[]{header ? text(view, R.id.itemListFriendLetterTextView) : "", text(view, R.id.itemListFriendNameTextView)});
				shown.add(rows.get(i)[1]);
			}
			// Extra rows are allowed; only the given names must all be present.
			return shown.containsAll(names);
		});
		return rows;
	}
}
