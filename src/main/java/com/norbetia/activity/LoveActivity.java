/*
 * Shows a paged list of posts fetched from Constant.LINK_API_LOVE and parses each HTML response
 * into row maps for a list adapter. onCreate looks up the views and starts the first page load,
 * then attaches the listeners. Pull-to-refresh resets the page counter and the list. Scrolling to
 * the bottom while idle requests the next page, and a reload button retries after a failed first
 * load. getLoveList posts the request using iStart as the page index, and handlerLoveList appends
 * rows and advances iStart only when rows arrive. The static activity field holds this instance
 * for the callbacks and helper calls.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.adapter.LoveListViewAdapter;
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

public class LoveActivity extends ActionBarActivity
{
    //全局变量
    public static Activity activity;
    private Toolbar mToolbar;
    /**
     * Backing rows for the adapter, one map per post with keys Id, To, Content, Nickname, Sex,
     * College and Time. Rows are appended by handlerLoveList and removed only by the refresh
     * handler, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> mArrayList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout reloadRelativeLayout;
    private TextView reLoadTextView;
    private RectangleButton reLoadButton;
    private ListView mListView;
    private LoveListViewAdapter mAdapter;
    private TextView noMoreTextView;
    private TextView loadTextView;
    private TextView nightTextView;
    /**
     * Zero-based page index. The request offset is iStart * Constant.SYSTEM_QUERY, so with a page
     * size of 10, iStart 2 asks for rows from offset 20.
     */
    private int iStart;

    /******************************************************************************
     * 重载区
     ******************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love);
        // createEvent dereferences the views assigned in createControl, so the order matters. The
        // first request is already in flight by then, and its response arrives later through the
        // callback.
        createControl();
        createEvent();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked on every resume, not only in onCreate, so a night setting changed on another
        // screen applies when the user returns here.
        if (Constant.bSettingNight)
        {
            nightTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //添加菜单项
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A repeat count of 0 means holding Back finishes the screen once rather than on every
        // repeat. super.onKeyDown is never called, and false is returned for every key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            Android.finishActivity(activity);
        }
        return false;
    }

    /******************************************************************************
     * 设置区
     ******************************************************************************/

    private void createControl()
    {
        /* 全局变量 */
        activity = this;
        // Starting at page 0 makes the first request ask for offset 0.
        iStart = 0;

        /* 加载标题栏 */
        mToolbar = (Toolbar) findViewById(R.id.loveToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_love));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        // The toolbar is installed as the action bar after its title and icon are set, so the menu
        // from onCreateOptionsMenu is inflated into it.
        setSupportActionBar(mToolbar);

        /* 内容 */
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.listViewSwipeRefreshLayout);
        reloadRelativeLayout = (RelativeLayout) findViewById(R.id.listViewReloadRelativeLayout);
        reLoadTextView = (TextView) findViewById(R.id.listViewReloadTextView);
        reLoadButton = (RectangleButton) findViewById(R.id.listViewReloadButton);
        mListView = (ListView) findViewById(R.id.listViewListView);
        noMoreTextView = (TextView) findViewById(R.id.listViewNoMoreTextView);
        loadTextView = (TextView) findViewById(R.id.listViewLoadTextView);
        nightTextView = (TextView) findViewById(R.id.loveNightTextView);

        /* 循环列表适配器 */
        mArrayList = new ArrayList<HashMap<String, String>>();
        // The adapter is built over mArrayList, which is later appended to or cleared in place
        // rather than replaced.
        mAdapter = new LoveListViewAdapter(activity, mArrayList);
        mListView.setAdapter(mAdapter);

        // Loads the first page. Its results, empty body or failure later decide whether the list
        // or the reload panel is shown.
        getLoveList();
    }

    private void createEvent()
    {
        reLoadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the error text is hidden here. The reload panel stays until a successful
                // response hides it in handlerLoveList, or a failure shows the text again.
                reLoadTextView.setVisibility(View.GONE);
                getLoveList();
            }
        });


        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Acts after 1000 ms while the refresh spinner keeps turning. With no network, the
                // spinner is stopped here because no request callback will stop it.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!Android.isNetworkConnected(activity))
                        {
                            Android.showToastNet(activity);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        else
                        {
                            // Returns to page 0 and empties the rows before refetching, so the new
                            // first page replaces the old list instead of being appended after it.
                            iStart = 0;
                            mArrayList.clear();
                            mAdapter.notifyDataSetChanged();
                            loadTextView.setVisibility(View.GONE);
                            noMoreTextView.setVisibility(View.GONE);
                            getLoveList();
                        }
                    }
                }, 1000);
            }
        });

        /* 设置循环监听 */
        mListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                switch (scrollState)
                {
                    /* 事件列表-列表滚动状态已停止*/
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    {
                        /* 滚动到最后一项时加载下一页 */
                        if (view.getLastVisiblePosition() == view.getCount() - 1)
                        {
                            // A visible loading text marks a next-page request in flight, so
                            // repeated idle events at the bottom do not start a second request.
                            // For example, with 20 rows, last visible position 19 triggers a load
                            // only if loadTextView is GONE.
                            if (loadTextView.getVisibility() == View.GONE)
                            {
                                if (Android.isNetworkConnected(activity))
                                {
                                    loadTextView.setVisibility(View.VISIBLE);
                                    loadTextView.startAnimation(Constant.alphaShowAnimation);
                                    getLoveList();
                                }
                                else
                                {
                                    Android.showToastNet(activity);
                                }
                            }
                        }
                        else
                        {
                            // Moving away from the bottom hides the no-more notice left by an
                            // empty response.
                            noMoreTextView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        /* 设置标题栏按钮监听 */
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.menu_edit:
                    {
                        // Opens the compose screen through the shared helper.
                        Android.startActivity(activity, new Intent(activity, SendLoveActivity.class));
                    }
                    break;
                }
                return false;
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Android.finishActivity(activity);
            }
        });
    }

    /******************************************************************************
     * 函数区
     ******************************************************************************/

    private void getLoveList()
    {
        if (Android.isNetworkConnected(activity))
        {
            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "love_read_list");
            // The server receives an offset, not a page number. For example, iStart 3 with a page
            // size of 10 sends start=30 and number=10.
            ajaxParams.put("start", "" + iStart * Constant.SYSTEM_QUERY);
            ajaxParams.put("number", "" + Constant.SYSTEM_QUERY);
            Constant.finalHttp.post(Constant.LINK_API_LOVE, ajaxParams, new AjaxCallBack<Object>()
            {
                @Override
                public void onSuccess(Object t)
                {
                    super.onSuccess(t);
                    handlerLoveList(t.toString());
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg)
                {
                    super.onFailure(t, errorNo, strMsg);
                    mSwipeRefreshLayout.setRefreshing(false);
                    // With no rows yet, the whole list area is swapped for the reload panel. With
                    // rows already shown, only a toast appears and the loading text is cleared, so
                    // a later scroll to the bottom can retry the same page.
                    if (mArrayList.size() == 0)
                    {
                        reLoadTextView.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        reloadRelativeLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        Android.showToastUnknown(activity);
                        loadTextView.setVisibility(View.GONE);
                    }
                }
            });
        }
        else
        {
            // With no network, no request is made. iStart and the list are left as they were, and
            // the spinner is not touched here.
            Android.showToastNet(activity);
        }
    }

    private void handlerLoveList(String html)
    {
        // An empty body is read as no more posts. The notice is shown and iStart is not advanced,
        // so the next bottom scroll asks for the same offset again.
        if (html.isEmpty())
        {
            loadTextView.setVisibility(View.GONE);
            noMoreTextView.setVisibility(View.VISIBLE);
            noMoreTextView.startAnimation(Constant.alphaShowAnimation);
        }
        else
        {
            noMoreTextView.setVisibility(View.GONE);
            loadTextView.setVisibility(View.GONE);
            // Each field is collected from its own tag list and paired by position, so the i-th h1
            // belongs with the i-th h2 through h7. The number of rows comes from the count of h1
            // elements.
            Vector<String> vId = new Vector<>();
            Vector<String> vTo = new Vector<>();
            Vector<String> vContent = new Vector<>();
            Vector<String> vNickname = new Vector<>();
            Vector<String> vSex = new Vector<>();
            Vector<String> vCollege = new Vector<>();
            Vector<String> vTime = new Vector<>();
            Document document = Jsoup.parse(html);
            Elements elements = document.getElementsByTag("h1");
            for (Element element : elements)
            {
                vId.add(element.text());
            }
            elements = document.getElementsByTag("h2");
            for (Element element : elements)
            {
                vTo.add(element.text());
            }
            elements = document.getElementsByTag("h3");
            for (Element element : elements)
            {
                vContent.add(element.text());
            }
            elements = document.getElementsByTag("h4");
            for (Element element : elements)
            {
                vNickname.add(element.text());
            }
            elements = document.getElementsByTag("h5");
            for (Element element : elements)
            {
                vSex.add(element.text());
            }
            elements = document.getElementsByTag("h6");
            for (Element element : elements)
            {
                vCollege.add(element.text());
            }
            // h7 is not a standard HTML tag, but Jsoup still parses it as an element, so
            // getElementsByTag finds it.
            elements = document.getElementsByTag("h7");
            for (Element element : elements)
            {
                vTime.add(element.text());
            }
            // A non-empty response without any h1 element shows an unknown-error toast and adds
            // nothing. The page index is not advanced.
            if (vId.size() != 0)
            {
                for (int i = 0; i < vId.size(); i++)
                {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("Id", vId.get(i));
                    hashMap.put("To", vTo.get(i));
                    hashMap.put("Content", vContent.get(i));
                    hashMap.put("Nickname", vNickname.get(i));
                    hashMap.put("Sex", vSex.get(i));
                    hashMap.put("College", vCollege.get(i));
                    hashMap.put("Time", vTime.get(i));
                    mArrayList.add(hashMap);
                }
                // The page index moves forward only after a page has produced rows. Failed or
                // empty responses therefore retry the same offset.
                iStart += 1;
                mAdapter.notifyDataSetChanged();
            }
            else
            {
                Android.showToastUnknown(activity);
            }
        }
        /* 结束刷新情况 */
        mSwipeRefreshLayout.setRefreshing(false);
        // After a failed first load the swipe layout was hidden; it is shown again with a fade
        // once data arrives, and the reload panel is hidden.
        if (mSwipeRefreshLayout.getVisibility() == View.GONE)
        {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
            reloadRelativeLayout.setVisibility(View.GONE);
        }
    }
}
