/*
 * Runs the three school screens reached from the Find tab against the test server, after a full
 * login through MainCase.main. They are the school portal list, whose items load pages into a
 * WebView; the timetable, drawn as a TableLayout with a border per course; and the grade list with
 * its detail dialog. The timetable and grade tests also check that the fetched HTML is written to
 * shared preferences under sEduScheduleHtml and sEduGradeHtml, which is what SchoolRulesTest later
 * shows without a school login. cell is the one helper: it reads a TextView by table row and
 * column.
 */
package com.norbetia.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norbetia.activity.EduActivity;
import com.norbetia.activity.EduGradeActivity;
import com.norbetia.activity.EduScheduleActivity;
import com.norbetia.activity.FindActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Constant;

import java.util.Map;

import org.junit.Test;

public class EduJobTest extends MainCase {

	@Test
	public void j20SchoolPagesOpenInTheWebView() {
		main(NUMBER, PASSWORD);
		EduActivity edu = open(FindActivity.activity, R.id.findEduTextView, EduActivity.class);
		ListView list = (ListView) edu.findViewById(R.id.eduListView);
		// There are five portal entries, and the one at index 2 is the grade query.
		assertEquals(5, list.getAdapter().getCount());
		View grade = rowAt(list, 2);
		assertEquals("成绩查询", ((TextView) grade.findViewById(R.id.itemListTextTextView)).getText().toString());
		grade.performClick();
		WebView web = (WebView) edu.findViewById(R.id.eduWebView);
		// The click loads the server's grade page into the WebView and hides the list, so the
		// WebView fills the screen.
		assertEquals("http://" + SERVER.host() + "/school/grade.asp", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, list.getVisibility());
		// Back while a page is showing returns to the list instead of finishing the screen.
		edu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertFalse(edu.isFinishing());
		// Using the portal is logged at the server under the user's number in the background,
		// hence the wait.
		waitFor("the log line", () -> SERVER.rows("log").stream().anyMatch(r -> r.get("log").equals("成功 - 使用教务系统") && NUMBER.equals(r.get("uid"))));
	}

	@Test
	public void j21TimetableWithFramedCells() {
		main(NUMBER, PASSWORD);
		EduScheduleActivity schedule = open(FindActivity.activity, R.id.findEduScheduleTextView, EduScheduleActivity.class);
		final TableLayout table = (TableLayout) schedule.findViewById(R.id.eduScheduleTableLayout);
		waitFor("the timetable", () -> table.getChildCount() == 6);
		// Row 0 holds the weekday headings, so column 1 is Monday. A course cell joins name, room
		// and teacher with newlines.
		assertEquals("星期一", cell(table, 0, 1).getText().toString());
		assertEquals("高等数学\n教学楼A201\n陈明", cell(table, 1, 1).getText().toString());
		// An empty slot gets no text and no frame at all.
		assertEquals("", cell(table, 1, 3).getText().toString());
		assertEquals(null, cell(table, 1, 3).getBackground());
		// courses framed in order of first appearance: 高等数学 0, C语言程序设计 1, 大学英语 2
		assertSame(Constant.drawableBorder[0].getConstantState(), cell(table, 1, 1).getBackground().getConstantState());
		// The same course in another slot reuses its border index, so a frame's colour follows the
		// course, not the slot.
		assertSame(Constant.drawableBorder[0].getConstantState(), cell(table, 3, 3).getBackground().getConstantState());
		assertSame(Constant.drawableBorder[1].getConstantState(), cell(table, 1, 2).getBackground().getConstantState());
		assertSame(Constant.drawableBorder[2].getConstantState(), cell(table, 2, 4).getBackground().getConstantState());
		// Each cell holds its own drawable that shares the border's constant state but is not the
		// shared object itself.
		assertNotSame(Constant.drawableBorder[0], cell(table, 1, 1).getBackground());
		assertTrue(Constant.sharedPreferences.getString("sEduScheduleHtml", "").contains("C语言程序设计"));
	}

	static TextView cell(TableLayout table, int row, int column) {
		// An out-of-range row throws NullPointerException here. An out-of-range column returns
		// null to the caller.
		return (TextView) ((TableRow) table.getChildAt(row)).getChildAt(column);
	}

	@Test
	public void j22GradesAndTheirDetails() {
		main(NUMBER, PASSWORD);
		EduGradeActivity grade = open(FindActivity.activity, R.id.findEduGradeTextView, EduGradeActivity.class);
		ListView list = (ListView) grade.findViewById(R.id.eduGradeListView);
		waitFor("the grades", () -> list.getAdapter().getCount() == 4);
		View first = rowAt(list, 0);
		// The list's first row is expected to be the first course row the server holds for this
		// student.
		Map<String, String> course = SERVER.rows("course").stream().filter(c -> c.get("number").equals(NUMBER)).findFirst().get();
		assertEquals(course.get("name"), ((TextView) first.findViewById(R.id.itemListEduGradeNameTextView)).getText().toString());
		assertEquals(course.get("grade") + "分", ((TextView) first.findViewById(R.id.itemListEduGradeInfoTextView)).getText().toString());
		first.performClick();
		// A click shows the detail dialog held in Constant.dialog. Its text must carry the
		// course's code, credit and type.
		assertTrue(Constant.dialog.isShowing());
		String details = ((TextView) Constant.dialog.findViewById(R.id.dialogQueryContentTextView)).getText().toString();
		assertTrue(details, details.contains(course.get("code")) && details.contains(course.get("credit")) && details.contains(course.get("type")));
		// The kept grade page includes the course code, which is the HTML that SchoolRulesTest
		// reads back later.
		assertTrue(Constant.sharedPreferences.getString("sEduGradeHtml", "").contains(course.get("code")));
	}
}
