/*
 * Shared steps for tests that start from the main screen's tabs: a login that waits for the
 * background school login, fetching the intent a click produced and building that screen,
 * scrolling a list row into view, and confirming the app's shared query dialog.
 */
package com.norbetia.job;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norbetia.AppCase;
import com.norbetia.activity.MainActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Constant;

/** Steps from the main screen's tabs, shared by the Edu and Me tests. */
public abstract class MainCase extends AppCase {

	/** A first login, then the main screen until its background school login is done. */
	protected static void main(String number, String password) {
		login(number, password);
		start(MainActivity.class, null);
		waitFor("the school login", () -> Boolean.TRUE.equals(Constant.bUserLoginEdu));
	}

	/** The last intent the app started for the given screen (from any screen), or null. */
	protected static Intent next(Activity from, Class<?> type) {
		Intent intent, found = null;
		// Drains every queued intent and keeps the last one for the wanted screen; the others are
		// thrown away, so a later call cannot see them.
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				found = intent;
			}
		}
		return found;
	}

	/** Clicks a view of a screen and starts the screen it asks for, with the intent it passes. */
	protected static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		Intent intent = next(from, type);
		assertTrue(type.getSimpleName() + " started", intent != null);
		return start(type, intent);
	}

	/** The row view the list shows for a position (scrolled to it). */
	protected static View rowAt(final ListView list, final int position) {
		list.setSelection(position);
		// Waits until the position falls in the visible range. With position 7 and first visible
		// 5, the row is child 2.
		waitFor("row " + position, () -> list.getChildCount() > 0 && position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Confirms the open query dialog. */
	protected static void yes() {
		// Fails here if the preceding click never opened the dialog.
		assertTrue(Constant.dialog.isShowing());
		Constant.dialog.findViewById(R.id.dialogQueryYesButton).performClick();
	}
}
