/*
 * Prints the visible text of the launcher screen and, after a login with the number and password
 * system properties, of the main screen. start builds LoadActivity, waits for its form and logs in
 * only when both properties are given. It then either prints the toast that came instead of a new
 * screen, or builds MainActivity from the started intent and waits for Constant.bUserLoginEdu
 * before printing.
 */
package com.norbetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norbetia.activity.LoadActivity;
import com.norbetia.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): the stand-in servers on this machine, the launcher activity under
 * Robolectric, and what each screen shows; with -Dnumber and -Dpassword it logs in and shows the main
 * screen's tabs. Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
public class AppStart extends AppCase {

	@Test
	public void start() {
		System.out.println("stand-in servers on " + SERVER.host());
		final LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		show("LoadActivity", load);
		waitFor("the login form", () -> shown(load, com.norbetia.nnxy.R.id.loadLoginRelativeLayout));
		show("LoadActivity, login form", load);
		String number = System.getProperty("number"), password = System.getProperty("password");
		if (number == null || password == null) {
			return;
		}
		typeLogin(load, number, password);
		waitFor("the next screen", () -> shadowOf(load).peekNextStartedActivity() != null || toast() != null);
		// Taking the intent removes it from the queue; null means the login ended in the toast
		// instead.
		Intent next = shadowOf(load).getNextStartedActivity();
		if (next == null) {
			System.out.println("toast: " + toast());
			return;
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor("the school login", () -> Boolean.TRUE.equals(com.norbetia.system.Constant.bUserLoginEdu));
		show("MainActivity", main);
	}

	private static void show(String title, Activity activity) {
		System.out.println("=== " + title);
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// An invisible view hides its whole subtree, so its children are not walked.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Shows the text, or an empty EditText's hint in parentheses; a view with neither
			// prints nothing, but its children are still visited.
			String shown = text.getText().length() > 0 ? text.getText().toString() : text instanceof EditText && text.getHint() != null ? "(" + text.getHint() + ")" : "";
			if (!shown.isEmpty()) {
				System.out.println(indent + view.getClass().getSimpleName() + ": " + shown.replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
