/*
 * Shows a paged news list with pull-to-refresh, loading more on scroll, and a reload panel after a
 * failed first load. getNewsList posts one page request whose offset comes from iStart, which
 * handlerNewsList advances after each page that yields rows. loadTextView also marks a load-more
 * request in flight: the scroll listener sends only while it is hidden, and a response hides it
 * again. A pull-to-refresh resets iStart, increments iRefresh and clears the rows, and the
 * callbacks drop any reply whose captured iRefresh no longer matches.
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
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.adapter.NewsListViewAdapter;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.view.RectangleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsActivity extends ActionBarActivity {

    public static Activity activity;

    /**
     * Zero-based page index for the next request. createControl and a refresh reset it to 0, and
     * handlerNewsList advances it only when a page yields rows, so an empty or failed reply leaves
     * the same page to be requested again.
     */
    private int iStart;
    /** Counts the pull-to-refresh runs, so a reply to a request sent before one is ignored. */
    private int iRefresh;
    private TextView loadTextView;
    private TextView noMoreTextView;
    private TextView nightTextView;
    private RectangleButton reLoadButton;
    private TextView reLoadTextView;
    private RelativeLayout reloadRelativeLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Toolbar mToolbar;
    private ListView mListView;
    private NewsListViewAdapter mAdapter;
    /**
     * Shared with mAdapter, so each change needs notifyDataSetChanged. Each map holds the keys Id,
     * Title, Image, Info, Comment and Time.
     */
    private ArrayList<HashMap<String, String>> mArrayList;

    /***************
     * Create
     ***************/

    private void createControl() {
        activity = this;
        // The first request must ask for page 0, so this is set before getNewsList runs at the end
        // of this method.
        iStart = 0;

        mToolbar = (Toolbar) findViewById(R.id.newsToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_school_news));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        nightTextView = (TextView) findViewById(R.id.newsNightTextView);
        reloadRelativeLayout = (RelativeLayout) findViewById(R.id.listViewReloadRelativeLayout);
        reLoadTextView = (TextView) findViewById(R.id.listViewReloadTextView);
        reLoadButton = (RectangleButton) findViewById(R.id.listViewReloadButton);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.listViewSwipeRefreshLayout);
        mListView = (ListView) findViewById(R.id.listViewListView);
        loadTextView = (TextView) findViewById(R.id.listViewLoadTextView);
        noMoreTextView = (TextView) findViewById(R.id.listViewNoMoreTextView);

        mArrayList = new ArrayList<HashMap<String, String>>();
        mAdapter = new NewsListViewAdapter(activity, mArrayList);
        mListView.setAdapter(mAdapter);

        getNewsList();
    }

    private void createEvent() {

        reLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the failure text before retrying. The panel itself stays until
                // handlerNewsList shows the list again.
                reLoadTextView.setVisibility(View.GONE);
                getNewsList();
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Acts after 1000 ms while the spinner shows. When offline, it only stops the
                // spinner and keeps the current rows.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Android.isNetworkConnected(activity)) {
                            Android.showToastNet(activity);
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else {
                            // Resetting iStart restarts at the first page. Incrementing iRefresh
                            // makes replies to requests already sent be ignored. Hiding the load
                            // and no-more texts lets the scroll listener load more again.
                            iStart = 0;
                            iRefresh++;
                            mArrayList.clear();
                            mAdapter.notifyDataSetChanged();
                            loadTextView.setVisibility(View.GONE);
                            noMoreTextView.setVisibility(View.GONE);
                            getNewsList();
                        }
                    }
                }, 1000);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Load the next page once the list stops at its last item
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            // A visible loadTextView means a page request is in flight, so
                            // stopping at the end again does not send a duplicate request.
                            if (loadTextView.getVisibility() == View.GONE) {
                                if (Android.isNetworkConnected(activity)) {
                                    loadTextView.setVisibility(View.VISIBLE);
                                    loadTextView.startAnimation(Constant.alphaShowAnimation);
                                    getNewsList();
                                } else {
                                    Android.showToastNet(activity);
                                }
                            }
                        } else {
                            // When the list is scrolled away from its end, the no-more note is
                            // hidden; it comes back only after another empty reply.
                            noMoreTextView.setVisibility(View.GONE);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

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
     * News list
     ***************/

    private void getNewsList() {
        if (Android.isNetworkConnected(activity)) {
            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "news_read_list");
            // The offset is the page index times the page size. For example, with a page size of
            // 10, iStart 2 sends start=20 and number=10.
            ajaxParams.put("start", "" + iStart * Constant.SYSTEM_QUERY);
            ajaxParams.put("number", "" + Constant.SYSTEM_QUERY);
            // Captures the refresh count at send time. For example, a request sent while iRefresh
            // is 0 whose reply arrives after one refresh sees 0 against 1, so the reply is dropped
            // in both callbacks.
            final int refresh = iRefresh;
            Constant.finalHttp.post(Constant.LINK_API_NEWS, ajaxParams, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object t) {
                    super.onSuccess(t);
                    if (refresh == iRefresh) {
                        handlerNewsList(t.toString());
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    if (refresh != iRefresh) {
                        return;
                    }

                    mSwipeRefreshLayout.setRefreshing(false);
                    // If nothing is shown yet, the list is swapped for the reload panel and its
                    // message. Otherwise the rows stay, a toast shows, and loadTextView is hidden
                    // so stopping at the end can retry the same page.
                    if (0 == mArrayList.size()) {
                        reLoadTextView.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        reloadRelativeLayout.setVisibility(View.VISIBLE);
                    } else {
                        Android.showToastUnknown(activity);
                        loadTextView.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // When offline, only a toast shows and no request is sent.
            Android.showToastNet(activity);
        }
    }

    private void handlerNewsList(String data) {
        // An empty body means there is no further page: the no-more note fades in and iStart stays
        // unchanged.
        if (data.isEmpty()) {
            loadTextView.setVisibility(View.GONE);
            noMoreTextView.setVisibility(View.VISIBLE);
            noMoreTextView.startAnimation(Constant.alphaShowAnimation);
        } else {
            // Both notes are hidden before parsing, so the load-more marker clears even if the
            // body holds no rows.
            noMoreTextView.setVisibility(View.GONE);
            loadTextView.setVisibility(View.GONE);
            Vector<String> id = new Vector<String>();
            Vector<String> title = new Vector<String>();
            Vector<String> image = new Vector<String>();
            Vector<String> info = new Vector<String>();
            Vector<String> comment = new Vector<String>();
            Vector<String> time = new Vector<String>();

            // The server returns each field in its own tag, h1 to h6
            Document document = Jsoup.parse(data);
            Elements htmlId = document.getElementsByTag("h1");
            for (Element element : htmlId) {
                id.add(element.text());
            }
            Elements htmlTitle = document.getElementsByTag("h2");
            for (Element element : htmlTitle) {
                title.add(element.text());
            }
            Elements htmlImage = document.getElementsByTag("h3");
            for (Element element : htmlImage) {
                image.add(element.text());
            }
            Elements htmlInfo = document.getElementsByTag("h4");
            for (Element element : htmlInfo) {
                info.add(element.text());
            }
            Elements htmlComment = document.getElementsByTag("h5");
            for (Element element : htmlComment) {
                comment.add(element.text());
            }
            Elements htmlTime = document.getElementsByTag("h6");
            for (Element element : htmlTime) {
                time.add(element.text());
            }
            // The row count comes from h1 alone, and row i takes the i-th text of the h1 to h6
            // tags in document order. For example, two sets of h1 to h6 give two maps, appended
            // after the rows of earlier pages.
            if (0 != id.size()) {
                for (int i = 0; i < id.size(); i++) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("Id", id.get(i));
                    hashMap.put("Title", title.get(i));
                    hashMap.put("Image", image.get(i));
                    hashMap.put("Info", info.get(i));
                    hashMap.put("Comment", comment.get(i));
                    hashMap.put("Time", time.get(i));
                    mArrayList.add(hashMap);
                }
                // Next request starts at the following page
                iStart++;
                mAdapter.notifyDataSetChanged();
            } else {
                // A non-empty body without any h1 adds nothing, leaves iStart unchanged and shows
                // only a toast.
                Android.showToastUnknown(activity);
            }
        }

        // Every response path stops the spinner. A list hidden after a first-page failure is shown
        // again here, in place of the reload panel.
        mSwipeRefreshLayout.setRefreshing(false);
        if (mSwipeRefreshLayout.getVisibility() == View.GONE) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
            reloadRelativeLayout.setVisibility(View.GONE);
        }
    }

    /***************
     * Event
     ***************/

    // on key down

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    // Held-key repeats are skipped, so the finish call runs once per press. The
                    // method returns false for every key code.
                    Android.finishActivity(activity);
                }
                break;
        }
        return false;
    }

    // on resume

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a night setting changed on another screen applies when the
        // user returns.
        if (Constant.bSettingNight)
            nightTextView.setVisibility(View.VISIBLE);
        else
            nightTextView.setVisibility(View.GONE);
    }

    /***************
     * Main
     ***************/

    /**
     * Create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be inflated before createControl looks them up. createControl must run before
        // createEvent, which attaches listeners to the views it stored.
        setContentView(R.layout.activity_news);
        createControl();
        createEvent();
    }

}
