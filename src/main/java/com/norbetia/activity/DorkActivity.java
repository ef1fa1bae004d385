/*
 * Shows a ranked list from the dork API, loaded one page at a time. getDorkList posts a start
 * offset of iStart times Constant.SYSTEM_QUERY and asks for SYSTEM_QUERY rows. handlerDorkList
 * parses the tagged reply into maps, numbers them with a running Rank and advances iStart. A new
 * page loads when scrolling stops on the last row. Pull-to-refresh resets the offset, empties the
 * list and bumps iRefresh, so replies to requests sent earlier are ignored. A failure with nothing
 * loaded swaps the list for a reload panel whose button tries again.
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

import com.norbetia.adapter.DorkListViewAdapter;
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

public class DorkActivity extends ActionBarActivity
{
    public static Activity activity;

    /**
     * Index of the next page to request. If SYSTEM_QUERY were 20, iStart 2 would send start "40".
     */
    private int iStart;
    /** Counts the pull-to-refresh runs, so a reply to a request sent before one is ignored. */
    private int iRefresh;

    private Toolbar mToolbar;
    private ListView mListView;
    private TextView loadTextView;
    private TextView nightTextView;
    private RectangleButton reLoadButton;
    private TextView noMoreTextView;
    private TextView reLoadTextView;
    private RelativeLayout reloadRelativeLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private DorkListViewAdapter mAdapter;
    /**
     * Each map holds Rank, Id, Grade, Number, Uid, Head, Name, Sex and Class. Rank comes from the
     * list size, so the list must be cleared for numbering to start again at 1.
     */
    private ArrayList<HashMap<String, String>> mArrayList;

    private void createControl()
    {
        activity = DorkActivity.this;
        iStart = 0;

        mToolbar = (Toolbar) findViewById(R.id.dorkToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_dork));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.listViewSwipeRefreshLayout);
        reloadRelativeLayout = (RelativeLayout) findViewById(R.id.listViewReloadRelativeLayout);
        reLoadTextView = (TextView) findViewById(R.id.listViewReloadTextView);
        reLoadButton = (RectangleButton) findViewById(R.id.listViewReloadButton);
        mListView = (ListView) findViewById(R.id.listViewListView);
        noMoreTextView = (TextView) findViewById(R.id.listViewNoMoreTextView);
        loadTextView = (TextView) findViewById(R.id.listViewLoadTextView);
        nightTextView = (TextView) findViewById(R.id.dorkNightTextView);

        mArrayList = new ArrayList<HashMap<String, String>>();
        mAdapter = new DorkListViewAdapter(activity, mArrayList);
        mListView.setAdapter(mAdapter);

        // Requests page 0, because createControl has just set iStart to 0.
        getDorkList();
    }

    private void createEvent()
    {
        reLoadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the text is hidden here. The reload panel itself is hidden by
                // handlerDorkList once a reply arrives.
                reLoadTextView.setVisibility(View.GONE);
                getDorkList();
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
                switch (scrollState)
                {
                    case SCROLL_STATE_IDLE:
                        // Load the next page once the list has been scrolled to its end
                        if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1))
                        {
                            // A visible load text marks a page request in flight, so stopping at
                            // the end again doesn't send a second request. handlerDorkList and the
                            // failure path hide it.
                            if (loadTextView.getVisibility() == View.GONE)
                            {
                                if (Android.isNetworkConnected(activity))
                                {
                                    loadTextView.setVisibility(View.VISIBLE);
                                    loadTextView.startAnimation(Constant.alphaShowAnimation);
                                    getDorkList();
                                } else
                                {
                                    Android.showToastNet(activity);
                                }
                            }
                        } else
                        {
                            // Leaving the end of the list hides the "no more" notice.
                            noMoreTextView.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Waits 1000 ms before acting; the spinner keeps turning meanwhile.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!Android.isNetworkConnected(activity))
                        {
                            Android.showToastNet(activity);
                            // Offline: the spinner stops and the current rows are kept.
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else
                        {
                            // The order matters. The offset goes back to page 0, iRefresh makes
                            // late replies from the old list stale, and clearing the list restarts
                            // Rank at 1.
                            iStart = 0;
                            iRefresh++;
                            mArrayList.clear();
                            mAdapter.notifyDataSetChanged();

                            // Resets the in-flight flag so that scrolling can request pages again.
                            loadTextView.setVisibility(View.GONE);
                            noMoreTextView.setVisibility(View.GONE);
                            getDorkList();
                        }
                    }
                }, 1000);
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Android.finishActivity(activity);
            }
        });
    }

    private void getDorkList()
    {
        if (Android.isNetworkConnected(activity))
        {
            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "dork_read_list");
            ajaxParams.put("start", (iStart * Constant.SYSTEM_QUERY) + "");
            ajaxParams.put("number", Constant.SYSTEM_QUERY + "");
            // Captures the refresh count when the request is sent. Both callbacks compare it with
            // the current count and drop the reply if a refresh came in between.
            final int refresh = iRefresh;
            Constant.finalHttp.post(Constant.LINK_API_DORK, ajaxParams, new AjaxCallBack<Object>()
            {
                @Override
                public void onSuccess(Object o)
                {
                    super.onSuccess(o);
                    if (refresh == iRefresh)
                    {
                        handlerDorkList(o.toString());
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg)
                {
                    super.onFailure(t, errorNo, strMsg);
                    if (refresh != iRefresh)
                    {
                        return;
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    // With nothing loaded, the list is swapped for the reload panel. Otherwise the
                    // toast reports the failure and the in-flight flag is cleared, so the next
                    // scroll to the end retries.
                    if (mArrayList.size() == 0)
                    {
                        reLoadTextView.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        reloadRelativeLayout.setVisibility(View.VISIBLE);
                    } else
                    {
                        Android.showToastUnknown(activity);
                        loadTextView.setVisibility(View.GONE);
                    }
                }
            });
        } else
        {
            Android.showToastNet(activity);
        }
    }

    private void handlerDorkList(String sData)
    {
        // An empty body means no more pages. iStart is left alone, so a later scroll to the end
        // asks for the same offset again.
        if (sData.isEmpty())
        {
            loadTextView.setVisibility(View.GONE);
            noMoreTextView.setVisibility(View.VISIBLE);
            noMoreTextView.startAnimation(Constant.alphaShowAnimation);
        } else
        {
            noMoreTextView.setVisibility(View.GONE);
            loadTextView.setVisibility(View.GONE);
            Vector<String> vId = new Vector<String>();
            Vector<String> vGrade = new Vector<String>();
            Vector<String> vNumber = new Vector<String>();
            Vector<String> vUid = new Vector<String>();
            Vector<String> vHead = new Vector<String>();
            Vector<String> vName = new Vector<String>();
            Vector<String> vSex = new Vector<String>();
            Vector<String> vClass = new Vector<String>();
            // As in the comment screen, row i pairs the i-th element of each tag h1 to h8 in
            // document order.
            Document document = Jsoup.parse(sData);

            for (Element element : document.getElementsByTag("h1"))
            {
                vId.add(element.text());
            }

            for (Element element : document.getElementsByTag("h2"))
            {
                vGrade.add(element.text());
            }

            for (Element element : document.getElementsByTag("h3"))
            {
                vNumber.add(element.text());
            }

            for (Element element : document.getElementsByTag("h4"))
            {
                vUid.add(element.text());
            }

            for (Element element : document.getElementsByTag("h5"))
            {
                vHead.add(element.text());
            }

            for (Element element : document.getElementsByTag("h6"))
            {
                vName.add(element.text());
            }

            for (Element element : document.getElementsByTag("h7"))
            {
                vSex.add(element.text());
            }

            for (Element element : document.getElementsByTag("h8"))
            {
                vClass.add(element.text());
            }

            // Rows are cut to the shortest tag list, so a field missing from one row drops the
            // trailing rows.
            int iCount = minSize(vId, vGrade, vNumber, vUid, vHead, vName, vSex, vClass);
            if (iCount != 0)
            {
                for (int i = 0; i < iCount; i++)
                {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    // Read before the add, so ranks continue across pages. With 20 rows already
                    // loaded, the next row gets Rank 21.
                    hashMap.put("Rank", (mArrayList.size() + 1) + "");
                    hashMap.put("Id", vId.get(i));
                    hashMap.put("Grade", vGrade.get(i));
                    hashMap.put("Number", vNumber.get(i));
                    hashMap.put("Uid", vUid.get(i));
                    hashMap.put("Head", vHead.get(i));
                    hashMap.put("Name", vName.get(i));
                    hashMap.put("Sex", vSex.get(i));
                    hashMap.put("Class", vClass.get(i));
                    mArrayList.add(hashMap);
                }
                // The offset advances only when at least one row was parsed. A reply with no
                // complete row shows a toast and keeps the same page.
                iStart++;
                mAdapter.notifyDataSetChanged();
            } else
            {
                Android.showToastUnknown(activity);
            }
        }

        // Runs for every response so the spinner always stops. It also brings the list back if a
        // failure had hidden it, and hides the reload panel.
        mSwipeRefreshLayout.setRefreshing(false);
        if (mSwipeRefreshLayout.getVisibility() == View.GONE)
        {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
            reloadRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns Integer.MAX_VALUE when called with no vectors. The only caller passes eight.
     */
    private static int minSize(Vector<?>... vectors)
    {
        int iMin = Integer.MAX_VALUE;
        for (Vector<?> vector : vectors)
        {
            iMin = Math.min(iMin, vector.size());
        }
        return iMin;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked on every resume, so a change to the night setting made elsewhere shows on
        // return.
        if (Constant.bSettingNight)
        {
            nightTextView.setVisibility(View.VISIBLE);
        } else
        {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press of back finishes, and every key returns false without calling
        // super. No draft exists on this screen, so nothing is saved.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            Android.finishActivity(activity);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dork);

        // createControl must run first, because the listeners in createEvent use the views and the
        // adapter it creates.
        createControl();
        createEvent();
    }
}
