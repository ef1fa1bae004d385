/*
 * Robolectric tests of the start screen. They cover what it loads from the server into Constant
 * statics, the dialog shown when the service is closed, a first login through the form and a saved
 * login that skips it. The package-level helpers startedMain, queryDialog, dialogText, account and
 * prefs are also used by MainJobTest. Tests that change server settings put them back in finally
 * blocks, because SERVER is shared.
 */
package com.norbetia.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.norbetia.AppCase;
import com.norbetia.activity.LoadActivity;
import com.norbetia.activity.MainActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Constant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoadJobTest extends AppCase {

	@Test
	public void j1StartLoadsLinksAndSchoolForm() {
		LoadActivity load = startLoad();
		String site = "http://" + SERVER.host();
		// The version and every school link must be built from the test server's host.
		assertEquals("V4.0", Constant.sSystemVersion);
		assertEquals(site + "/download/nnxy.apk", Constant.sLinkDownServer);
		assertEquals(site + "/school/login.asp", Constant.sSchoolLinkLogin);
		assertEquals(site + "/school/info.asp", Constant.sSchoolLinkInfo);
		assertEquals(site + "/school/grade.asp", Constant.sSchoolLinkGrade);
		assertEquals(site + "/school/schedule.asp", Constant.sSchoolLinkSchedule);
		assertEquals(site + "/school/modify.asp", Constant.sSchoolLinkModify);
		List<Map<String, String>> post = SERVER.rows("post");
		// The three Constant lists are parallel and must match the server's post table row for
		// row, in the same order.
		assertEquals(post.size(), Constant.vSchoolPostPara.size());
		for (int i = 0; i < post.size(); i++) {
			assertEquals(post.get(i).get("name"), Constant.vSchoolPostPara.get(i));
			assertEquals(post.get(i).get("value"), Constant.vSchoolPostValue.get(i));
			assertEquals(post.get(i).get("mark"), Constant.vSchoolPostMark.get(i));
		}
		assertTrue(shown(load, R.id.loadLoginUsernameEditText));
		// The login button starts disabled even though the form is shown.
		assertFalse(load.findViewById(R.id.loadLoginButton).isEnabled());
	}

	@Test
	public void j2ClosedServiceOpensHomePage() {
		// With this system text the start screen shows the go-to-homepage dialog instead of the
		// form. The finally block puts back the value the other tests expect.
		SERVER.setSystemText("V4.0:0");
		try {
			LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
			Dialog dialog = queryDialog(load.getString(R.string.sentence_go_homepage));
			assertEquals(load.getString(R.string.sentence_version_no_use), dialogText(dialog, R.id.dialogQueryContentTextView));
			dialog.findViewById(R.id.dialogQueryYesButton).performClick();
			// Confirming opens the site in a browser with ACTION_VIEW, closes the dialog and
			// finishes the screen.
			Intent web = shadowOf(load).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertEquals("http://" + SERVER.host() + "/app_emlog/", web.getDataString());
			assertFalse(dialog.isShowing());
			assertTrue(load.isFinishing());
			assertFalse(shown(load, R.id.loadLoginRelativeLayout));
		} finally {
			SERVER.setSystemText("V4.0:1");
		}
	}

	@Test
	public void j3FirstLoginWithProtocolReachesMain() throws Exception {
		// Clearing the class lets the later checks prove that the login wrote back the class the
		// school reports.
		SERVER.set("account", "uid", NUMBER, "class", "");
		final LoadActivity load = startLoad();
		load.findViewById(R.id.loadLoginProtocolTextView).performClick();
		Dialog protocol = queryDialog(load.getString(R.string.normal_user_protocol));
		// The protocol dialog shows the bundled asset's text verbatim.
		assertEquals(asset("protocol.txt"), dialogText(protocol, R.id.dialogQueryContentTextView));
		protocol.findViewById(R.id.dialogQueryYesButton).performClick();
		assertFalse(protocol.isShowing());
		typeLogin(load, NUMBER, PASSWORD);
		waitFor("MainActivity", () -> startedMain(load));
		assertTrue(load.isFinishing());
		assertEquals("张伟", Constant.sUserName);
		assertEquals("计科1501", Constant.sUserClass);
		Map<String, String> account = account(NUMBER);
		assertEquals(PASSWORD, account.get("password"));
		assertEquals("计科1501", account.get("class"));
		assertEquals("男", account.get("sex"));
		assertEquals("1996-05-12", account.get("birthday"));
		// The login is remembered in preferences, and that is what the saved-login test relies on.
		SharedPreferences saved = prefs();
		assertTrue(saved.getBoolean("bUserLogin", false));
		assertEquals(NUMBER, saved.getString("sUserUsername", null));
	}

	@Test
	public void j4SavedLoginGoesStraightToMain() {
		login(NUMBER2, PASSWORD2);
		// Clearing time and sUserName lets the checks below prove that the saved login refreshed
		// both.
		SERVER.set("account", "uid", NUMBER2, "time", "");
		Constant.sUserName = null;
		// Empties the queue of started intents so an intent left by login() cannot satisfy the
		// MainActivity check below.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		final LoadActivity again = Robolectric.buildActivity(LoadActivity.class).setup().get();
		waitFor("MainActivity without the form", () -> startedMain(again));
		assertFalse(shown(again, R.id.loadLoginRelativeLayout));
		assertEquals("李娜", Constant.sUserName);
		assertFalse(account(NUMBER2).get("time").isEmpty());
	}

	static boolean startedMain(LoadActivity load) {
		// peek leaves the intent queued, so a caller such as startMain can still fetch it
		// afterwards.
		Intent next = shadowOf(load).peekNextStartedActivity();
		return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
	}

	/** The query dialog (Android.showDialogQuery) with this title, once it shows. */
	static Dialog queryDialog(final String title) {
		// A one-slot array lets the waitFor lambda hand back the dialog it finds. The last
		// matching shown dialog wins.
		final Dialog[] found = new Dialog[1];
		waitFor("the dialog " + title, () -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// Only dialogs that have the query title view are compared, which skips progress
				// or other dialogs.
				if (dialog.isShowing() && dialog.findViewById(R.id.dialogQueryTitleTextView) != null
						&& title.equals(dialogText(dialog, R.id.dialogQueryTitleTextView))) {
					found[0] = dialog;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static Map<String, String> account(String uid) {
		for (Map<String, String> row : SERVER.rows("account")) {
			if (uid.equals(row.get("uid"))) {
				return row;
			}
		}
		// A missing account fails the test with the uid instead of returning null.
		throw new AssertionError("no account " + uid);
	}

	static SharedPreferences prefs() {
		// The preferences file whose login keys the start-screen tests read and write.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Shared_Norbetia_Nnxy", Context.MODE_PRIVATE);
	}

	private static String asset(String name) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Collects all bytes before decoding as UTF-8, so a multi-byte character split across two
		// 4096-byte chunks still decodes whole.
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
