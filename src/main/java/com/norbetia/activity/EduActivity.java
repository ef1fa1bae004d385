/*
 * Shows the academic system's pages as a list of name and link pairs above a WebView set to read
 * GBK pages. onCreate inflates the layout, then createControl builds the toolbar, WebView and
 * list, and createEvent wires the toolbar's back arrow, so createEvent must run after
 * createControl. The adapter receives the WebView and hides the list through the static mListView.
 * onKeyDown brings the hidden list back before it lets the screen close. onResume shows or hides
 * the night TextView from the shared night setting each time the screen returns.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.adapter.EduListViewAdapter;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import java.util.ArrayList;
import java.util.HashMap;

/************************************************************
 ******** 教务系统：教务系统各页面的列表，点击后在网页中打开
 ************************************************************/

public class EduActivity extends ActionBarActivity {

    /**
     * Set to the current instance in createControl so that the anonymous listener and onKeyDown
     * can pass it to Android.finishActivity; it holds the most recently created instance.
     */
    public static Activity activity;
    //EduListViewAdapter 点击后通过它隐藏列表
    public static ListView mListView;

    private Toolbar mToolbar;
    private WebView mWebView;
    private TextView nightTextView;
    private EduListViewAdapter mAdapter;
    private ArrayList<HashMap<String, String>> mArrayList;

    private void createControl() {

        activity = this;

        mToolbar = (Toolbar) findViewById(R.id.eduToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.edu_title));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        //教务系统为GBK网页，页面内的链接在本页打开
        mWebView = (WebView) findViewById(R.id.eduWebView);
        // The other settings here are only changed on this WebView's own settings, so they apply
        // to every page the adapter later loads into it.
        mWebView.setBackgroundColor(Constant.resources.getColor(R.color.white));
        mWebView.getSettings().setDefaultTextEncodingName("GBK");
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBlockNetworkImage(false);
        // A plain WebViewClient keeps the links these pages follow inside this WebView instead of
        // handing them to an outside browser.
        mWebView.setWebViewClient(new WebViewClient());

        //各页面的名称与链接
        mArrayList = new ArrayList<HashMap<String, String>>();
        // The list order follows these calls: login, info, grade, schedule, modify; each call adds
        // one map with the keys "Name" and "Link" that the adapter reads.
        addLink(R.string.edu_link_login, Constant.sSchoolLinkLogin);
        addLink(R.string.edu_link_info, Constant.sSchoolLinkInfo);
        addLink(R.string.edu_link_grade, Constant.sSchoolLinkGrade);
        addLink(R.string.edu_link_schedule, Constant.sSchoolLinkSchedule);
        addLink(R.string.edu_link_modify, Constant.sSchoolLinkModify);

        mListView = (ListView) findViewById(R.id.eduListView);
        // The adapter gets the WebView so that a tapped row can load its link there.
        mAdapter = new EduListViewAdapter(activity, mArrayList, mWebView);
        mListView.setAdapter(mAdapter);

        nightTextView = (TextView) findViewById(R.id.eduNightTextView);

    }

    /**
     * The string resource is resolved to its text when the list is built, so each name stays fixed
     * for the life of this list.
     */
    private void addLink(int iName, String sLink) {
        HashMap<String, String> mHashMap = new HashMap<String, String>();
        mHashMap.put("Name", Constant.resources.getString(iName));
        mHashMap.put("Link", sLink);
        mArrayList.add(mHashMap);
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
     * 返回键：列表已隐藏时重新显示列表，否则退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 reacts to the first press only, so holding the key does not close the
        // page right after the list reappears.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // GONE means the adapter hid the list to show a page; back then restores the list with
            // the fade-in animation instead of finishing.
            if (mListView.getVisibility() == View.GONE) {
                mListView.setVisibility(View.VISIBLE);
                mListView.startAnimation(Constant.alphaShowAnimation);
            } else {
                Android.finishActivity(activity);
            }
        }
        // Returns false for every key, including back.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate so that a night setting changed on another
        // screen applies when the user comes back.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu);
        createControl();
        createEvent();
    }

}
