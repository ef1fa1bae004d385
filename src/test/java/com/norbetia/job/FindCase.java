/*
 * Provides the shared steps of the Find-tab tests on top of AppCase. These are logging in and
 * reaching the tab, following a click to the screen it starts, finding list rows by the text they
 * show, pressing dialog buttons, and reading or seeding rows at the test server. Screens are taken
 * from Robolectric's queue of started intents. Each started or startedIntent call removes one
 * intent, so the calls must follow the order in which the app started the screens.
 */
package com.norbetia.job;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.AppCase;
import com.norbetia.activity.CommentActivity;
import com.norbetia.activity.FindActivity;
import com.norbetia.activity.MainActivity;
import com.norbetia.activity.NewsActivity;
import com.norbetia.activity.ReadNewsActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the find tab's tests: the tab itself, started screens, list rows, dialogs, other users. */
public abstract class FindCase extends AppCase {

	/** A first login as 张伟, then the find tab as the main screen holds it. */
	protected static FindActivity find() {
		login(NUMBER, PASSWORD);
		// The login queues a MainActivity start. Taking it here checks it and clears it from the
		// queue before the tab is built directly.
		started(MainActivity.class);
		return start(FindActivity.class, new Intent(RuntimeEnvironment.getApplication(), FindActivity.class));
	}

	/** Clicks the view of the screen and starts the screen it opens, of the type given. */
	protected static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		// The click only queues an intent. Building the screen from that intent hands it the
		// extras the app put in.
		return start(type, started(type));
	}

	private static ShadowApplication app() {
		return shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	/** The next screen the app started, which must be of the type given. */
	protected static Intent started(Class<? extends Activity> type) {
		// The wait covers screens started from background callbacks. peek only tests whether an
		// intent is there, and get then removes it.
		waitFor("a started " + type.getSimpleName(), () -> app().peekNextStartedActivity() != null);
		Intent intent = app().getNextStartedActivity();
		// If a different screen was started first, the test fails here rather than skipping it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The next intent the app started (a system screen). */
	protected static Intent startedIntent() {
		waitFor("a started intent", () -> app().peekNextStartedActivity() != null);
		return app().getNextStartedActivity();
	}

	/** The row of the list whose TextView textId shows text, waited for. */
	protected static View row(final ListView list, final int textId, final String text) {
		// The list fills in the background, so the search repeats until the row appears, and the
		// row is then fetched once more to return it.
		waitFor("a row showing " + text, () -> find(list, textId, text) != null);
		return find(list, textId, text);
	}

	private static View find(ListView list, int textId, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is asked of the adapter rather than read from the ListView's children, so
			// rows scrolled out of view are searched too.
			View view = adapter.getView(i, null, list);
			if (text.equals(text(view, textId))) {
				return view;
			}
		}
		return null;
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Presses the yes button of the dialog shown last. */
	protected static void yes() {
		// This uses the latest dialog Robolectric recorded, so it must follow the click that shows
		// the wanted dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogQueryYesButton).performClick();
	}

	/** The news item of the given id, opened from the news list of the find tab. */
	protected static ReadNewsActivity readNews(FindActivity find, String id) {
		NewsActivity news = open(find, R.id.findNewsTextView, NewsActivity.class);
		ListView list = (ListView) news.findViewById(R.id.listViewListView);
		// The row is matched on the title the server holds for that id.
		row(list, R.id.itemListNewsTitleTextView, news(id).get("title")).performClick();
		return start(ReadNewsActivity.class, started(ReadNewsActivity.class));
	}

	/** Flings the news item to the left, which opens its comments. */
	protected static CommentActivity comments(ReadNewsActivity read) {
		// A swipe 400 pixels to the left over 80 ms with x velocity -3000 is the fling this screen
		// turns into opening the comments.
		read.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0), MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 100, 300, 0), -3000, 0);
		return start(CommentActivity.class, started(CommentActivity.class));
	}

	protected static Map<String, String> news(String id) {
		return one("news", "id", id);
	}

	/** The only row of the table whose field holds the value (fails when there is none). */
	protected static Map<String, String> one(String table, String field, String value) {
		for (Map<String, String> row : SERVER.rows(table)) {
			if (value.equals(row.get(field))) {
				return row;
			}
		}
		// The first matching row is returned. When there is none, the test fails with the table,
		// field and value named instead of getting null.
		throw new AssertionError("no " + table + " row with " + field + " = " + value);
	}

	protected static boolean has(String table, String field, String value) {
		for (Map<String, String> row : SERVER.rows(table)) {
			if (value.equals(row.get(field))) {
				return true;
			}
		}
		return false;
	}

	/** Another seeded student's account, made as the app's first login makes it. */
	protected static void account(String number, String password, String name, String sex, String college, String professional, String klass, String birthday) {
		// The values after the module and method come in field-name and value pairs. The first
		// argument, null here, carries the acting student's number in other calls.
		SERVER.call(null, "user", "submit", "user_login_edu", "username", number, "password", password, "name", name, "sex", sex,
				"college", college, "professional", professional, "class", klass, "birthday", birthday);
	}

	/** 李娜's account */
	protected static void accountLiNa() {
		account(NUMBER2, PASSWORD2, "李娜", "女", "信息工程学院", "计算机科学与技术", "计科1501", "1997-02-03");
	}

	protected static String now() {
		// Gives the current time in the app's own timestamp format, for rows the tests send to the
		// server.
		return Android.getTimeAll();
	}
}
