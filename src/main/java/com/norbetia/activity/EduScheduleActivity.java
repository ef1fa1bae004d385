/*
 * Loads the timetable page through Android.getEduPage and rebuilds it as native TableRows of
 * TextViews. getEduPage hands over a fresh page, which it also saves under "sEduScheduleHtml", or
 * the last saved one. handlerSchedule picks the timetable table and copies each cell's text line
 * by line. It gives each course cell a border drawable keyed by the course's first line, so
 * repeated occurrences of one course share a border. The table is rebuilt from scratch on each
 * call.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import java.util.HashMap;

import net.tsz.afinal.http.AjaxCallBack;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/************************************************************
 ******** 个人课表：登录教务系统时读取课表页并保存，否则显示保存的课表页
 ************************************************************/

public class EduScheduleActivity extends ActionBarActivity {

    public static Activity activity;

    private Toolbar mToolbar;
    private TableLayout mTableLayout;
    private TextView nightTextView;

    private void createControl() {

        activity = this;

        mToolbar = (Toolbar) findViewById(R.id.eduScheduleToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.edu_schedule_title));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mTableLayout = (TableLayout) findViewById(R.id.eduScheduleTableLayout);
        // Stretching all columns, together with the weight of 1 given to each cell, spreads the
        // weekdays evenly across the screen width.
        mTableLayout.setStretchAllColumns(true);

        nightTextView = (TextView) findViewById(R.id.eduScheduleNightTextView);

        // May run the callback synchronously when the user is not logged in, so mTableLayout must
        // already be found.
        getSchedule();

    }

    private void createEvent() {

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.finishActivity(activity);
            }
        });

    }

    /**
     * 已登录教务系统则读取课表页并保存，否则或读取失败时使用保存的课表页
     */
    private void getSchedule() {

        Android.getEduPage(Constant.sSchoolLinkSchedule, "sEduScheduleHtml", new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o) {
                handlerSchedule(o.toString());
            }
        });

    }

    /**
     * 课表为第一个含“星期”的表格：首行为星期，其后每行为一节课，首列为节次；
     * 每格以<br>分行（课程名、教室、教师），同名课程使用同一边框
     */
    private void handlerSchedule(String result) {

        // An empty string, as passed when nothing was saved, parses to a document with no table
        // and ends in the toast below.
        Document mDocument = Jsoup.parse(result);
        Element table = null;
        // The first table in document order whose text contains "星期" is used.
        for (Element e : mDocument.getElementsByTag("table")) {
            if (e.text().contains("星期")) {
                table = e;
                break;
            }
        }
        // Falls back to the first table of any kind when none contains "星期"; only a page with no
        // table at all ends in the toast.
        if (table == null) {
            table = mDocument.getElementsByTag("table").first();
        }
        if (table == null) {
            Android.showToastUnknown(activity);
            return;
        }

        //课程名 -> 边框序号
        HashMap<String, Integer> mBorderMap = new HashMap<String, Integer>();
        // One dip converted to pixels: at a density of 2 this is 2 px, giving 2 px margins and 4
        // px by 8 px padding below.
        float fMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, Constant.resources.getDisplayMetrics());

        // Rows from an earlier parse are removed so a reload does not append a second timetable.
        mTableLayout.removeAllViews();
        int iRow = 0;
        // iRow counts every tr taken, so the first tr found is treated as the weekday header row.
        for (Element tr : table.getElementsByTag("tr")) {
            TableRow mTableRow = new TableRow(activity);
            int iColumn = 0;
            for (Element cell : tr.children()) {
                // Only td and th cells advance iColumn, so any other child element does not shift
                // the column numbering.
                if (!cell.tagName().equals("td") && !cell.tagName().equals("th")) {
                    continue;
                }
                //去掉空行与首尾空白
                StringBuilder sText = new StringBuilder();
                for (String sLine : cell.wholeText().split("\n")) {
                    sLine = sLine.replace('\u00a0', ' ').trim();
                    if (!sLine.isEmpty()) {
                        if (sText.length() > 0) {
                            sText.append("\n");
                        }
                        sText.append(sLine);
                    }
                }

                TextView mTextView = new TextView(activity);
                mTextView.setText(sText.toString());
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                mTextView.setGravity(Gravity.CENTER);
                mTextView.setPadding((int) (fMargin * 2), (int) (fMargin * 4), (int) (fMargin * 2), (int) (fMargin * 4));
                // Width 0 with weight 1 lets the weight alone set the width, so every cell gets an
                // equal share whatever the length of its text.
                TableRow.LayoutParams mLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1f);
                mLayoutParams.setMargins((int) fMargin, (int) fMargin, (int) fMargin, (int) fMargin);
                mTextView.setLayoutParams(mLayoutParams);

                //首行为星期，首列为节次，其余非空格为课程
                if (iRow > 0 && iColumn > 0 && sText.length() > 0) {
                    // Cells in the header row, cells in the first column and empty cells keep no
                    // background; for the rest, the first kept line is the course name and serves
                    // as the border key.
                    String sName = sText.toString().split("\n")[0];
                    Integer iBorder = mBorderMap.get(sName);
                    if (iBorder == null) {
                        // A new name takes the next index by the map's size, wrapping around the
                        // border array; with four borders, the fifth distinct course reuses the
                        // first border.
                        iBorder = mBorderMap.size() % Constant.drawableBorder.length;
                        mBorderMap.put(sName, iBorder);
                    }
                    // newDrawable gives each cell its own Drawable instance from the shared
                    // constant state, since one Drawable instance holds a single set of bounds and
                    // one callback view.
                    mTextView.setBackgroundDrawable(Constant.drawableBorder[iBorder].getConstantState().newDrawable());
                }

                mTableRow.addView(mTextView);
                iColumn++;
            }
            mTableLayout.addView(mTableRow);
            iRow++;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Back finishes on the first press only.
            Android.finishActivity(activity);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume so that a night setting changed elsewhere applies on return.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_schedule);
        createControl();
        createEvent();
    }

}
