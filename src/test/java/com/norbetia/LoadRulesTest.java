/*
 * Checks the login screen's rules: form validation and the server's refusals, refusal of school
 * info without a usable sex, the exact fields of the school login form, and no update dialog when
 * the server's latest version is older. Tests that change server data put it back in a finally, so
 * each one leaves the shared server as seeded.
 */
package com.norbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norbetia.activity.LoadActivity;
import com.norbetia.activity.MainActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoadRulesTest extends AppCase {

	@Test
	public void loginFormChecks() {
		final LoadActivity load = startLoad();
		EditText number = (EditText) load.findViewById(R.id.loadLoginUsernameEditText);
		EditText password = (EditText) load.findViewById(R.id.loadLoginPasswordEditText);
		CheckBox protocol = (CheckBox) load.findViewById(R.id.loadLoginProtocolCheckBox);
		number.setText(NUMBER);
		password.setText(PASSWORD);
		// The button stays disabled until the protocol box is checked, and an empty password
		// disables it again.
		assertFalse("protocol unchecked", load.findViewById(R.id.loadLoginButton).isEnabled());
		protocol.setChecked(true);
		assertTrue(load.findViewById(R.id.loadLoginButton).isEnabled());
		password.setText("");
		assertFalse("empty password", load.findViewById(R.id.loadLoginButton).isEnabled());
		// A click while disabled never reaches validation, so no toast appears.
		load.findViewById(R.id.loadLoginButton).performClick();
		assertNull(toast());

		// A number one digit shorter than the seeded ones is refused with the number toast.
		typeLogin(load, "2015010100", PASSWORD);
		waitFor("the number toast", () -> load.getString(R.string.sentence_error_username).equals(toast()));

		typeLogin(load, NUMBER, "wrong");
		waitFor("the wrong password toast", () -> load.getString(R.string.sentence_error_login).equals(toast()));
		assertTrue(shown(load, R.id.loadLoginButton));
		assertNull(shadowOf(load).getNextStartedActivity());
	}

	@Test
	public void schoolInfoWithoutSexIsRefused() {
		// Gives the second student a sex value the app cannot use.
		SERVER.set("student", "number", NUMBER2, "sex", "?");
		try {
			Map<String, String> account = account(NUMBER2);
			final LoadActivity load = startLoad();
			typeLogin(load, NUMBER2, PASSWORD2);
			waitFor("the info error toast", () -> load.getString(R.string.sentence_login_edu_info_error).equals(toast()));
			assertTrue("login button back for a retry", shown(load, R.id.loadLoginButton));
			assertNull(shadowOf(load).getNextStartedActivity());
			// The refused login leaves that student's account row as it was.
			assertEquals(account, account(NUMBER2));
		} finally {
			SERVER.set("student", "number", NUMBER2, "sex", "女");
		}
	}

	@Test
	public void schoolLoginFormFollowsPostMarks() throws Exception {
		startLoad();
		Constant.sUserUsername = NUMBER;
		Constant.sUserPassword = PASSWORD;
		Map<String, String> form = new LinkedHashMap<>();
		// The body is split into pairs and URL-decoded; split with limit -1 keeps empty values as
		// empty strings.
		for (String pair : new String(Android.deCodeAjaxParams().getBody("UTF-8"), "UTF-8").split("&")) {
			String[] kv = pair.split("=", -1);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		Map<String, String> expected = new LinkedHashMap<>();
		for (Map<String, String> row : SERVER.rows("post")) {
			String mark = row.get("mark");
			// Rows with mark 3 are left out, marks 1 and 2 take the user's number and password,
			// and other rows send their stored value.
			if (!mark.equals("3")) {
				expected.put(row.get("name"), mark.equals("1") ? NUMBER : mark.equals("2") ? PASSWORD : row.get("value"));
			}
		}
		// Map equality ignores the order the fields came in.
		assertEquals(expected, form);
		assertEquals(NUMBER, form.get("txtUserName"));
		assertEquals(PASSWORD, form.get("TextBox2"));
		assertFalse(form.containsKey("__EVENTVALIDATION"));
	}

	@Test
	public void olderServerVersionOffersNoUpdate() {
		SERVER.setLatestVersion("V3.9");
		try {
			final LoadActivity load = startLoad();
			typeLogin(load, NUMBER, PASSWORD);
			waitFor("MainActivity", () -> shadowOf(load).peekNextStartedActivity() != null);
			start(MainActivity.class, shadowOf(load).getNextStartedActivity());
			waitFor("the school login", () -> Constant.bUserLoginEdu);
			assertEquals("V3.9", Constant.sSystemVersion);
			// No shown dialog may carry the new-version title; dialogs without that title view are
			// passed over.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				TextView title = (TextView) dialog.findViewById(R.id.dialogQueryTitleTextView);
				assertFalse(title != null && title.getText().toString().equals(load.getString(R.string.sentence_find_new_version)));
			}
		} finally {
			SERVER.setLatestVersion("V4.0");
		}
	}

	private static Map<String, String> account(String uid) {
		// Returns the row itself, or null when no row has that uid.
		for (Map<String, String> row : SERVER.rows("account")) {
			if (uid.equals(row.get("uid"))) {
				return row;
			}
		}
		return null;
	}
}
