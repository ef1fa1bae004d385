/*
 * Base class of the Robolectric tests, holding one server for the whole JVM whose host goes into
 * the nnxy.host property as the class loads. Its helpers advance the main looper and its clock
 * until a condition holds, and drive the login screen as a user would. Subclasses call startLoad,
 * typeLogin or login, then open screens with start. settle runs after every test so late replies
 * land before the next one.
 */
package com.norbetia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norbetia.activity.LoadActivity;
import com.norbetia.activity.MainActivity;
import com.norbetia.nnxy.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The tests' common ground: one stand-in server for the JVM, the host setting pointed at it before
 * the app's Constant is read, and the waits and steps a user takes to reach the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	protected static final StandInServer SERVER = StandInServer.start(0);

	static {
		System.setProperty("nnxy.host", SERVER.host());
	}

	/** Seeded students of stubs/standin/seed.txt */
	protected static final String NUMBER = "20150101001", PASSWORD = "123456",
			NUMBER2 = "20150101002", PASSWORD2 = "abc123";

	@Before
	public void mountStorage() {
		// the app's files go to Robolectric's own folders, not this machine's /data
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Lets the replies still under way arrive while the clock stands, so that none of them restarts
	 * a poll of this test's screens in the next test.
	 */
	@After
	public void settle() throws InterruptedException {
		// Ten rounds of idling with 30 ms real sleeps, about 300 ms in all, give background
		// threads time to post their results.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}

	/** Runs the main looper (and its clock) until the condition holds; fails after 15 s. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		// The deadline is wall-clock time, while each round advances the looper's clock by 100 ms,
		// so delayed app work keeps firing while real network replies arrive.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// Boolean.TRUE.equals treats a null result as not yet true.
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception thrown by the condition ends the wait at once as a failure labelled
			// with what.
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper (and its clock) for the time given. */
	protected static void idle(long millis) {
		final long until = SystemClock.uptimeMillis() + millis;
		// Example: idle(250) needs three 100 ms rounds before uptime passes the target.
		waitFor(millis + " ms", () -> SystemClock.uptimeMillis() > until);
	}

	/** The user pulls the list down: the layout spins and calls its listener, as a finished pull does. */
	protected static SwipeRefreshLayout pull(Activity activity, int id) {
		SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(id);
		layout.setRefreshing(true);
		// setRefreshing alone does not call the listener, so the layout's private listener field
		// is read by reflection and called.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
		return layout;
	}

	protected static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Only the view's own visibility counts, not its parents'; a missing id counts as not
		// shown.
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		// Null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	/** LoadActivity from the launcher, waited until its login form shows. */
	protected static LoadActivity startLoad() {
		final LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		waitFor("the login form", () -> shown(load, R.id.loadLoginRelativeLayout));
		return load;
	}

	/** Types the number and password, accepts the protocol and presses login. */
	protected static void typeLogin(LoadActivity load, String number, String password) {
		((EditText) load.findViewById(R.id.loadLoginUsernameEditText)).setText(number);
		((EditText) load.findViewById(R.id.loadLoginPasswordEditText)).setText(password);
		((CheckBox) load.findViewById(R.id.loadLoginProtocolCheckBox)).setChecked(true);
		load.findViewById(R.id.loadLoginButton).performClick();
	}

	/** A first login through the school as a user makes it; leaves Constant as LoadActivity sets it. */
	protected static void login(String number, String password) {
		final LoadActivity load = startLoad();
		typeLogin(load, number, password);
		waitFor("MainActivity after login", () -> {
			Intent next = shadowOf(load).peekNextStartedActivity();
			// Peeking leaves the started intent queued, so a caller can still take it with
			// getNextStartedActivity.
			return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
		});
		assertTrue(load.isFinishing());
	}

	/** Starts a screen the way its caller does, with the intent given. */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// A null intent builds the activity with Robolectric's default intent.
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}
}
