/*
 * Shows a friend list fetched from the server as HTML, sorted into letter sections with a side
 * letter bar and a floating section header. getFriendList posts the request, and handlerFriendList
 * parses the reply in place into the list the adapter displays. Every reply restarts mTimer, so
 * the list is fetched again every 5 s until onDestroy sets bDestroyed and cancels the timer. A
 * section number is the character code of a friend's letter; the side bar, the scroll listener and
 * the SectionIndexer methods all map between positions and letters through it. Pull-to-refresh
 * cancels the pending timer and fetches at once.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norbetia.adapter.FriendListViewAdapter;
import com.norbetia.model.CharacterParser;
import com.norbetia.model.FriendBean;
import com.norbetia.model.PinyinComparator;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FriendActivity extends ActionBarActivity implements SectionIndexer {

    /**
     * Static reference to the latest instance, used as the Context in callbacks and helpers.
     */
    public static Activity activity;
    private ListView mListView;
    private LinearLayout mLinearLayout;
    private TextView catalogTextView;
    private TextView tipsTextView;
    private SideBar mSideBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FriendListViewAdapter mAdapter;
    /**
     * The same list object is given to the adapter, so handlerFriendList clears and refills it
     * instead of replacing it, then notifies the adapter.
     */
    private List<FriendBean> mList;
    /**
     * Starts at -1, which no real position can equal, so the first onScroll always sets the header
     * text.
     */
    private int lastFirstVisibleItem = -1;
    /**
     * The next fetch, 5 s after a reply. Each reply restarts this one timer, so a single poll
     * chain runs; onDestroy cancels it.
     */
    private final CountDownTimer mTimer = new CountDownTimer(5000, 5000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            getFriendList();
        }
    };
    /**
     * Set in onDestroy. Cancelling the timer cannot stop a request already in flight, so the
     * callbacks check this flag before restarting the timer.
     */
    private boolean bDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        createControl();
        createEvent();
    }

    private void createControl() {

        activity = this;

        mListView = (ListView) findViewById(R.id.friendListView);
        mLinearLayout = (LinearLayout) findViewById(R.id.friendLinearLayout);
        catalogTextView = (TextView) findViewById(R.id.friendCatalogTextView);
        mSideBar = (SideBar) findViewById(R.id.friendSideBar);
        tipsTextView = (TextView) findViewById(R.id.friendTipsTextView);

        mSideBar.setTextView((TextView) findViewById(R.id.friendDialogTextView));
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.friendSwipeRefreshLayout);
        mList = new ArrayList<FriendBean>();
        mAdapter = new FriendListViewAdapter(activity, mList);
        mListView.setAdapter(mAdapter);

        // The first fetch, which starts the polling chain.
        getFriendList();

    }

    private void createEvent() {

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 1 s delay, the refresh checks connectivity. When offline it only stops
                // the spinner. When online it cancels the pending poll so two fetch chains don't
                // run; the reply restarts the timer.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Android.isNetworkConnected(activity)) {
                            Android.showToastNet(activity);
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else {
                            mTimer.cancel();
                            getFriendList();
                        }
                    }
                }, 1000);
            }
        });

        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = mAdapter.getPositionForSection(s.charAt(0));
                // -1 means no friend has that letter, and the list stays where it is.
                if (position != -1) {
                    mListView.setSelection(position);
                }

            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // With no items there is no section to show, so the header is left untouched.
                if (mList.size() == 0) {
                } else {
                    int section = getSectionForPosition(firstVisibleItem);
                    int nextSection;
                    // With a single item, firstVisibleItem + 1 would index past the end, so the
                    // next section is taken from the same item.
                    if (mList.size() == 1) {
                        nextSection = getSectionForPosition(firstVisibleItem);
                    } else {
                        nextSection = getSectionForPosition(firstVisibleItem + 1);
                    }
                    // Example: letters A, A, B with firstVisibleItem 1 give section 65 ('A') and
                    // nextSection 66 ('B'). nextSecPosition is then 2, which equals 1 + 1, so the
                    // push logic below runs.
                    int nextSecPosition = getPositionForSection(nextSection);
                    // The margin is reset and the header text changed only when the top item
                    // changes. The text is the letter of that section's first entry.
                    if (firstVisibleItem != lastFirstVisibleItem) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLinearLayout.getLayoutParams();
                        params.topMargin = 0;
                        mLinearLayout.setLayoutParams(params);
                        catalogTextView.setText(mList.get(getPositionForSection(section)).getSLetters());
                    }
                    // push the floating catalog header up as the next section reaches it
                    if (nextSecPosition == firstVisibleItem + 1) {
                        View childView = view.getChildAt(0);
                        if (childView != null) {
                            int titleHeight = mLinearLayout.getHeight();
                            int bottom = childView.getBottom();
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLinearLayout.getLayoutParams();
                            // Example: header height 40 and top child bottom 25 give topMargin
                            // -15, so the header slides up 15 px as the next section arrives. A
                            // bottom of 40 or more resets the margin to 0.
                            if (bottom < titleHeight) {
                                float pushedDistance = bottom - titleHeight;
                                params.topMargin = (int) pushedDistance;
                                mLinearLayout.setLayoutParams(params);
                            } else {
                                if (params.topMargin != 0) {
                                    params.topMargin = 0;
                                    mLinearLayout.setLayoutParams(params);
                                }
                            }
                        }
                    }
                    // Remembered so that scroll events within the same top item skip the text
                    // update.
                    lastFirstVisibleItem = firstVisibleItem;
                }
            }
        });
    }

    /**
     * Each reply, success or failure, schedules the next fetch 5 s later, so the list is polled
     * until the screen is destroyed. When offline, only a toast is shown and nothing is retried.
     */
    private void getFriendList() {
        if (Android.isNetworkConnected(activity)) {
            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "friend_read_list");
            Constant.finalHttp.post(Constant.LINK_API_FRIEND, ajaxParams, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    // The response body, as a string, is what gets parsed.
                    handlerFriendList(o.toString());
                    if (!bDestroyed) {
                        mTimer.cancel();
                        mTimer.start();
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    // On failure the previous list stays on screen; only the refresh spinner is
                    // stopped.
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (!bDestroyed) {
                        mTimer.cancel();
                        mTimer.start();
                    }
                }
            });
        } else {
            Android.showToastNet(activity);
        }
    }

    /**
     * Rebuilds mList by index: the i-th h1, h2, h3, h4, h5 and h6 elements give the uid, name,
     * head, sex, class and profile of the i-th friend. The number of h1 elements decides how many
     * friends are built.
     */
    private void handlerFriendList(String html) {
        mList.clear();
        Vector<String> uid = new Vector<String>();
        Vector<String> name = new Vector<String>();
        Vector<String> head = new Vector<String>();
        Vector<String> sex = new Vector<String>();
        Vector<String> vClass = new Vector<String>();
        Vector<String> profile = new Vector<String>();
        Document document = Jsoup.parse(html);
        Elements elements = document.getElementsByTag("h1");
        for (Element e : elements) {
            uid.add(e.text());
        }
        elements = document.getElementsByTag("h2");
        for (Element e : elements) {
            name.add(e.text());
        }
        elements = document.getElementsByTag("h3");
        for (Element e : elements) {
            head.add(e.text());
        }
        elements = document.getElementsByTag("h4");
        for (Element e : elements) {
            sex.add(e.text());
        }
        elements = document.getElementsByTag("h5");
        for (Element e : elements) {
            vClass.add(e.text());
        }
        elements = document.getElementsByTag("h6");
        for (Element e : elements) {
            profile.add(e.text());
        }

        if (uid.size() != 0) {
            CharacterParser characterParser = CharacterParser.getInstance();
            for (int i = 0; i < uid.size(); i++) {
                FriendBean friendBean = new FriendBean();
                friendBean.setSUid(uid.get(i));
                friendBean.setSName(name.get(i));
                friendBean.setSHead(head.get(i));
                friendBean.setSSex(sex.get(i));
                friendBean.setSClass(vClass.get(i));
                friendBean.setSProfile(profile.get(i));
                // The section letter is the upper-cased first character of the name's spelling.
                // For example, "zhang" gives "Z"; a spelling that starts with anything other than
                // A to Z goes under "#".
                String pinyin = characterParser.getSpelling(name.get(i));
                String sortString = pinyin.substring(0, 1).toUpperCase();
                if (sortString.matches("[A-Z]")) {
                    friendBean.setSLetters(sortString.toUpperCase());
                } else {
                    friendBean.setSLetters("#");
                }
                mList.add(friendBean);
            }
            // getPositionForSection returns the first index with a letter, so the side bar and
            // header depend on entries being grouped by letter after this sort.
            Collections.sort(mList, new PinyinComparator());
            catalogTextView.setVisibility(View.VISIBLE);
            tipsTextView.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        } else {
            catalogTextView.setVisibility(View.GONE);
            tipsTextView.startAnimation(Constant.alphaShowAnimation);
            tipsTextView.setVisibility(View.VISIBLE);
        }
        // Both branches stop the refresh spinner.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set so late replies won't restart the timer, and the cancel stops any tick
        // already scheduled.
        bDestroyed = true;
        mTimer.cancel();
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the character code of the stored letter, for example 'A' gives 65 and '#'
        // gives 35.
        return mList.get(position).getSLetters().charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan returning the first index whose upper-cased letter matches, or -1 when none
        // does.
        for (int i = 0; i < mList.size(); i++) {
            String sortStr = mList.get(i).getSLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        // No section array is supplied; positioning goes through getPositionForSection instead.
        return null;
    }
}
