/*
 * Loads a list of love records from the server and shows it in a ListView with pull-to-refresh.
 * onCreate sets the layout, createControl binds the views, ties the adapter to mArrayList and asks
 * for the first load, and createEvent attaches the refresh and back listeners. getLoveList posts
 * the request only when connected, and its success callback passes the body to handlerLoveList.
 * That method parses the body into one map per row and appends the maps. A refresh clears
 * mArrayList first, because rows are only ever appended.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.adapter.MyLoveListViewAdapter;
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
import org.jsoup.select.Elements;

public class MyLoveActivity extends ActionBarActivity {

    /**
     * Assigned in createControl and used by the listeners and callbacks as the Context for toasts,
     * network checks and finishing. Being static, it refers to the instance whose createControl
     * ran last.
     */
    public static Activity activity;

    private TextView nightTextView;
    private TextView tipsTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Toolbar mToolbar;
    private ListView mListView;
    private MyLoveListViewAdapter mAdapter;
    /**
     * Shared with mAdapter, so each change must be followed by notifyDataSetChanged. Each map
     * holds the keys Id, To, Content and Time.
     */
    private ArrayList<HashMap<String, String>> mArrayList;

    /***************
     * Create
     ***************/

    private void createControl() {
        activity = this;

        mToolbar = (Toolbar) findViewById(R.id.myLoveToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_my_love));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myLoveSwipeRefreshLayout);
        mListView = (ListView) findViewById(R.id.myLoveListView);
        tipsTextView = (TextView) findViewById(R.id.myLoveTipsTextView);
        nightTextView = (TextView) findViewById(R.id.myLoveNightTextView);

        mArrayList = new ArrayList<HashMap<String, String>>();
        mAdapter = new MyLoveListViewAdapter(activity, mArrayList);
        mListView.setAdapter(mAdapter);

        // Called after the adapter is set, so the parsed rows reach the ListView as soon as the
        // reply arrives.
        getLoveList();
    }

    private void createEvent() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Acts after a 1000 ms delay while the spinner shows. When offline, it only stops
                // the spinner and keeps the current rows.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Android.isNetworkConnected(activity)) {
                            Android.showToastNet(activity);
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else {
                            // Without this clear, the appending handler would show every row twice
                            // after a refresh.
                            mArrayList.clear();
                            mAdapter.notifyDataSetChanged();
                            getLoveList();
                        }
                    }
                }, 1000);
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.finishActivity(activity);
            }
        });
    }

    /***************
     * Love list
     ***************/

    private void getLoveList() {
        // When offline, no request is sent and neither the spinner nor the tip is touched here;
        // the refresh path checks connectivity before calling in.
        if (Android.isNetworkConnected(activity)) {
            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "love_read_my");
            Constant.finalHttp.post(Constant.LINK_API_LOVE, ajaxParams, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object t) {
                    super.onSuccess(t);
                    // The body is converted with toString and parsed as HTML.
                    handlerLoveList(t.toString());
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    // Stops the spinner on a failed request; existing rows stay and a toast is
                    // shown.
                    mSwipeRefreshLayout.setRefreshing(false);
                    Android.showToastUnknown(activity);
                }
            });
        }
    }

    private void handlerLoveList(String data) {
        Vector<String> id = new Vector<String>();
        Vector<String> to = new Vector<String>();
        Vector<String> content = new Vector<String>();
        Vector<String> time = new Vector<String>();

        // The server returns each field in its own tag, h1 to h4
        Document document = Jsoup.parse(data);
        Elements htmlId = document.getElementsByTag("h1");
        for (Element element : htmlId) {
            id.add(element.text());
        }
        Elements htmlTo = document.getElementsByTag("h2");
        for (Element element : htmlTo) {
            to.add(element.text());
        }
        Elements htmlContent = document.getElementsByTag("h3");
        for (Element element : htmlContent) {
            content.add(element.text());
        }
        Elements htmlTime = document.getElementsByTag("h4");
        for (Element element : htmlTime) {
            time.add(element.text());
        }
        // The row count comes from h1 alone, and row i takes the i-th text of the h1, h2, h3 and
        // h4 tags in document order. For example, three sets of h1 to h4 produce three maps.
        if (0 != id.size()) {
            for (int i = 0; i < id.size(); i++) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("Id", id.get(i));
                hashMap.put("To", to.get(i));
                hashMap.put("Content", content.get(i));
                hashMap.put("Time", time.get(i));
                mArrayList.add(hashMap);
            }
            tipsTextView.setVisibility(View.GONE);
        } else {
            // With no rows, the empty-list tip fades in and becomes visible; rows already in
            // mArrayList are kept.
            tipsTextView.startAnimation(Constant.alphaShowAnimation);
            tipsTextView.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
        // The list container fades in only while hidden, so the animation plays at most once per
        // hidden state.
        if (mSwipeRefreshLayout.getVisibility() == View.GONE) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
        }

        // Reached on both branches, so the refresh spinner always stops after a parsed reply.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /***************
     * Event
     ***************/

    // on resume

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on each resume so a night setting changed elsewhere shows on return.
        if (Constant.bSettingNight)
            nightTextView.setVisibility(View.VISIBLE);
        else
            nightTextView.setVisibility(View.GONE);
    }

    // on key down

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first key event of a press finishes the screen, and held-key repeats
                // are ignored. The method returns false for every key code.
                if (event.getRepeatCount() == 0) {
                    Android.finishActivity(activity);
                }
                break;
        }
        return false;
    }

    /***************
     * Main
     ***************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before createControl looks up views. createControl must run before
        // createEvent, whose listeners use mSwipeRefreshLayout and mToolbar.
        setContentView(R.layout.activity_my_love);
        createControl();
        createEvent();
    }

}
