/*
 * Shows the course grade list for the person whose Uid and Name arrive in the launch extras.
 * onCreate builds the views and posts the uid to the dork API. handlerGrade turns the HTML reply
 * into one row map per course in the list the adapter already holds. It then writes the course
 * count, total and average to the summary line and fades the list and summary in.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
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
import java.util.Vector;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ReadDorkActivity extends ActionBarActivity {

    /**
     * Static handle to the running screen, set in createControl; the network callbacks use it for
     * toasts and the adapter gets it as its context.
     */
    public static Activity activity;
    private Intent intent;
    private Bundle bundle;

    private Toolbar mToolbar;
    private ListView mListView;
    private EduGradeListViewAdapter mAdapter;
    /**
     * Handed to the adapter once; handlerGrade appends to this same list and then calls
     * notifyDataSetChanged, so it must not be swapped for a new list.
     */
    private ArrayList<HashMap<String, String>> mArrayList;
    private TextView statisticsTextView, nightTextView;

    private String sUid, sName;

    /**
     * Expects the launching intent to carry extras holding Uid and Name.
     */
    private void createControl() {

        activity = this;
        intent = getIntent();
        bundle = intent.getExtras();
        sUid = bundle.getString("Uid");
        sName = bundle.getString("Name");

        mToolbar = (Toolbar) findViewById(R.id.readDorkToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_grade_detailed) + " - " + sName);
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mListView = (ListView) findViewById(R.id.readDorkListView);
        mArrayList = new ArrayList<HashMap<String, String>>();
        mAdapter = new EduGradeListViewAdapter(activity, mArrayList);
        mListView.setAdapter(mAdapter);

        statisticsTextView = (TextView) findViewById(R.id.readDorkStatisticsTextView);
        nightTextView = (TextView) findViewById(R.id.readDorkNightTextView);

        // Runs last so the list, adapter and summary view all exist before a reply can arrive.
        getGrade();

    }

    private void createEvent() {

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.finishActivity(ReadDorkActivity.this);
            }
        });

    }

    /**
     * A reply, empty or not, goes to handlerGrade. A failed request only shows the generic toast,
     * leaving the list and summary as the layout set them.
     */
    private void getGrade() {

        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "dork_read_detailed");
        ajaxParams.put("uid", sUid);

        Constant.finalHttp.post(Constant.LINK_API_DORK, ajaxParams, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                handlerGrade(t.toString());
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Android.showToastUnknown(activity);
            }
        });

    }

    /**
     * Each course is expected to contribute one element to each tag h1 to h7, in the same order,
     * so the i-th element of every tag is taken as part of the i-th course. The number of h2
     * elements decides how many rows are built.
     */
    private void handlerGrade(String result) {

        if (result.isEmpty()) {
            Android.showToastUnknown(activity);
        } else {

            int iTotal = 0;

            Vector<String> vPass = new Vector<String>();
            Vector<String> vCode = new Vector<String>();
            Vector<String> vName = new Vector<String>();
            Vector<String> vGrade = new Vector<String>();
            Vector<String> vCredit = new Vector<String>();
            Vector<String> vCourses = new Vector<String>();
            Vector<String> vType = new Vector<String>();

            Document document = Jsoup.parse(result);

            for (Element e : document.getElementsByTag("h1")) {
                vPass.add(e.text());
            }

            for (Element e : document.getElementsByTag("h2")) {
                vCode.add(e.text());
            }

            for (Element e : document.getElementsByTag("h3")) {
                vName.add(e.text());
            }

            for (Element e : document.getElementsByTag("h4")) {
                vGrade.add(e.text());
            }

            for (Element e : document.getElementsByTag("h5")) {
                vCredit.add(e.text());
            }

            for (Element e : document.getElementsByTag("h6")) {
                vCourses.add(e.text());
            }

            for (Element e : document.getElementsByTag("h7")) {
                vType.add(e.text());
            }

            for (int i = 0; i < vCode.size(); i++) {
                HashMap<String, String> mHashMap = new HashMap<String, String>();
                mHashMap.put("Pass", vPass.get(i));
                mHashMap.put("Code", vCode.get(i));
                // Rows are numbered from 1, so the second course named X shows as "2.X".
                mHashMap.put("Name", (i + 1) + "." + vName.get(i));
                mHashMap.put("Grade", vGrade.get(i));
                mHashMap.put("Credit", vCredit.get(i));
                mHashMap.put("Courses", vCourses.get(i));
                mHashMap.put("Type", vType.get(i));
                mArrayList.add(mHashMap);
                // A grade that does not parse as an integer is caught and adds nothing to the
                // total, but its row is still shown and the course still counts toward the average
                // below.
                try {
                    int iGrade;
                    // Military training has no numeric grade; it counts as 80
                    if (vName.get(i).contains("军训")) {
                        iGrade = 80;
                    } else {
                        iGrade = Integer.parseInt(vGrade.get(i));
                    }
                    iTotal += iGrade;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Example: grades 90 and 70 plus a military training row give a total of 90+70+80 =
            // 240 and an average of 240/3 = 80.0. With no h2 elements the average is 0 instead of
            // 0/0.
            float fAverage = vCode.size() == 0 ? 0 : (float) iTotal / vCode.size();
            statisticsTextView.setText("科目：" + vCode.size() + "  |  " + "总分：" + iTotal + "  |  " + "平均分：" + fAverage);
            mAdapter.notifyDataSetChanged();

            // Fades in only when the view is still hidden; a later call leaves visibility and
            // animation as they are.
            if (mListView.getVisibility() == View.GONE) {
                mListView.setVisibility(View.VISIBLE);
                mListView.startAnimation(Constant.alphaShowAnimation);
            }

            if (statisticsTextView.getVisibility() == View.GONE) {
                statisticsTextView.setVisibility(View.VISIBLE);
                statisticsTextView.startAnimation(Constant.alphaShowAnimation);
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returns false for every key, so the event is reported as unhandled even after Back has
        // finished the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Android.finishActivity(this);
        }

        return false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a night-mode change made on another screen shows when the
        // user comes back here.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before createControl looks up views, and
        // createControl must run before createEvent, which uses mToolbar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_dork);
        createControl();
        createEvent();
    }

}
