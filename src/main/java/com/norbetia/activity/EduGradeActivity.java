/*
 * Loads the grade page through Android.getEduPage and turns its table rows into maps that
 * EduGradeListViewAdapter shows. getEduPage hands over either a fresh page, which it also saves
 * under "sEduGradeHtml", or the last saved copy. The adapter holds the same mArrayList object, so
 * handlerGrade refills that list in place and then calls notifyDataSetChanged. getGrade starts
 * from createControl after the adapter exists, because its callback may run at once when the user
 * is not logged in.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.adapter.EduGradeListViewAdapter;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.http.AjaxCallBack;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/************************************************************
 ******** 个人成绩：登录教务系统时读取成绩页并保存，否则显示保存的成绩页
 ************************************************************/

public class EduGradeActivity extends ActionBarActivity {

    public static Activity activity;

    private Toolbar mToolbar;
    private ListView mListView;
    private EduGradeListViewAdapter mAdapter;
    private ArrayList<HashMap<String, String>> mArrayList;
    private TextView nightTextView;

    private void createControl() {

        activity = this;

        mToolbar = (Toolbar) findViewById(R.id.eduGradeToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.edu_grade_title));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mListView = (ListView) findViewById(R.id.eduGradeListView);
        mArrayList = new ArrayList<HashMap<String, String>>();
        mAdapter = new EduGradeListViewAdapter(activity, mArrayList);
        mListView.setAdapter(mAdapter);

        nightTextView = (TextView) findViewById(R.id.eduGradeNightTextView);

        // Must stay after setAdapter: when the user is not logged in, getEduPage calls back
        // synchronously and handlerGrade uses mAdapter immediately.
        getGrade();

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
     * 已登录教务系统则读取成绩页并保存，否则或读取失败时使用保存的成绩页
     */
    private void getGrade() {

        Android.getEduPage(Constant.sSchoolLinkGrade, "sEduGradeHtml", new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o) {
                // o is the page text whether it came from the network or from the saved copy; a
                // page that was never saved arrives as an empty string.
                handlerGrade(o.toString());
            }
        });

    }

    /**
     * 成绩表中每个至少有7个td的行为一门课程：是否通过、课程代码、课程名称、成绩、学分、学时、课程性质
     */
    private void handlerGrade(String result) {

        // Cleared in place rather than replaced because the adapter keeps a reference to this
        // exact list.
        mArrayList.clear();

        for (Element row : Jsoup.parse(result).getElementsByTag("tr")) {
            Elements cells = row.getElementsByTag("td");
            // Rows with fewer than seven td cells, such as rows of th headers, are skipped, and
            // cells after the seventh are ignored; for a row reading "pass", "A01", "Maths", "90",
            // "4", "64", "required", the keys Pass through Type get those seven texts in order.
            if (cells.size() >= 7) {
                HashMap<String, String> mHashMap = new HashMap<String, String>();
                mHashMap.put("Pass", cells.get(0).text());
                mHashMap.put("Code", cells.get(1).text());
                mHashMap.put("Name", cells.get(2).text());
                mHashMap.put("Grade", cells.get(3).text());
                mHashMap.put("Credit", cells.get(4).text());
                mHashMap.put("Courses", cells.get(5).text());
                mHashMap.put("Type", cells.get(6).text());
                mArrayList.add(mHashMap);
            }
        }

        // An empty list covers an empty saved page and a page without a matching table; both show
        // the same unknown-error toast.
        if (mArrayList.isEmpty()) {
            Android.showToastUnknown(activity);
        }

        mAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes on the first press only; repeats from a held key are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Android.finishActivity(activity);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume so that a night setting changed on another screen applies on
        // return.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_grade);
        createControl();
        createEvent();
    }

}
