/*
 * Drives the app under Robolectric against the test server to check two rules of the school
 * screens. First, the Find tab's timetable and grade pages are shown from what was kept even when
 * no school login has happened. Second, the password screen turns down a wrong old password and a
 * mismatched repeat, and the server's stored password stays the same. Both tests log in through
 * MainCase first. The first test runs three phases in order, because each phase relies on what the
 * one before left behind.
 */
package com.norbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import com.norbetia.activity.EduGradeActivity;
import com.norbetia.activity.EduScheduleActivity;
import com.norbetia.activity.FindActivity;
import com.norbetia.activity.LoadActivity;
import com.norbetia.activity.MainActivity;
import com.norbetia.activity.UserPasswordActivity;
import com.norbetia.job.MainCase;
import com.norbetia.nnxy.R;
import com.norbetia.system.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Rules the school screens rest on: the kept timetable and grade pages, the password change's checks. */
public class SchoolRulesTest extends MainCase {

	@Test
	public void keptSchoolPagesShownWithoutSchoolLogin() {
		// Only the app login happens here, so Constant.bUserLoginEdu is not yet true, and with
		// nothing kept yet the Find tab has to refuse both pages.
		login(NUMBER, PASSWORD);
		// the Find tab before any school login, nothing kept: a toast, no screen
		FindActivity find = start(FindActivity.class, null);
		find.findViewById(R.id.findEduScheduleTextView).performClick();
		// The timetable click answers with the no-school-login toast. The grade click is checked
		// only by the absence of a started screen below.
		assertEquals("还没有登录教务系统，请稍后再试", toast());
		find.findViewById(R.id.findEduGradeTextView).performClick();
		// next yields null for both types, so neither click queued a start of a school screen.
		assertNull(next(find, EduScheduleActivity.class));
		assertNull(next(find, EduGradeActivity.class));

		// with the school login both pages are read and kept
		start(MainActivity.class, null);
		// Starting MainActivity runs the school login in the background. Waiting on the flag keeps
		// the clicks below from racing it.
		waitFor("the school login", () -> Boolean.TRUE.equals(Constant.bUserLoginEdu));
		final TableLayout table = (TableLayout) open(FindActivity.activity, R.id.findEduScheduleTextView, EduScheduleActivity.class).findViewById(R.id.eduScheduleTableLayout);
		// Six rows make the full table: row 0 holds the weekday headings, as EduJobTest's cells
		// show.
		waitFor("the timetable", () -> table.getChildCount() == 6);
		final ListView list = (ListView) open(FindActivity.activity, R.id.findEduGradeTextView, EduGradeActivity.class).findViewById(R.id.eduGradeListView);
		// Reading four grade rows here is also what keeps the page for the restart phase below.
		waitFor("the grades", () -> list.getAdapter().getCount() == 4);

		// a restart (saved login, no school login yet): the kept pages are shown
		final LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		waitFor("the automatic login", () -> next(load, MainActivity.class) != null);
		assertFalse(Constant.bUserLoginEdu);
		find = start(FindActivity.class, null);
		// The same counts are checked with no waiting, so the kept pages are drawn as soon as each
		// screen starts.
		TableLayout kept = (TableLayout) open(find, R.id.findEduScheduleTextView, EduScheduleActivity.class).findViewById(R.id.eduScheduleTableLayout);
		assertEquals(6, kept.getChildCount());
		ListView keptGrades = (ListView) open(find, R.id.findEduGradeTextView, EduGradeActivity.class).findViewById(R.id.eduGradeListView);
		assertEquals(4, keptGrades.getAdapter().getCount());
	}

	@Test
	public void passwordChangeChecksOldAndTwoNew() {
		login("20150303004", "nnxy2004");
		UserPasswordActivity password = start(UserPasswordActivity.class, null);
		EditText old = (EditText) password.findViewById(R.id.userPasswordEditText);
		EditText fresh = (EditText) password.findViewById(R.id.userPasswordNewEditText);
		EditText two = (EditText) password.findViewById(R.id.userPasswordTwoEditText);
		// A wrong old password with two matching new ones isolates the old-password check.
		old.setText("nnxy2005");
		fresh.setText("new2004");
		two.setText("new2004");
		password.findViewById(R.id.userPasswordButton).performClick();
		assertEquals("原密码不正确", toast());
		// Now the old password is right but the repeat differs, isolating the second check.
		old.setText("nnxy2004");
		two.setText("new2005");
		password.findViewById(R.id.userPasswordButton).performClick();
		assertEquals("两次输入的新密码不一致", toast());
		// The screen stays open after a rejected change, and the server row still holds the old
		// password, so neither rejection changed it.
		assertFalse(password.isFinishing());
		assertEquals("nnxy2004", SERVER.rows("student").stream().filter(s -> s.get("number").equals("20150303004")).findFirst().get().get("password"));
	}
}
