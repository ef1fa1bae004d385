/*
 * Shows two paged lists of users from the server: a default list of all users and a keyword search
 * list, with only one of them visible at a time. Each page request posts a start offset (page
 * counter × Constant.SYSTEM_QUERY) and a page size. The HTML reply is parsed with Jsoup, where
 * tags h1 to h5 give the fields of each row. The rows are appended to the list's ArrayList and the
 * page counter advances. Scrolling to the bottom loads the next page, and a pull-to-refresh resets
 * the counter and rows. The send button starts a new search, and emptying the input field switches
 * back to the full list.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.internal.widget.TintEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.adapter.SearchFriendListViewAdapter;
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

public class SearchFriendActivity extends ActionBarActivity {

    private Toolbar mToolbar;
    private TextView tipsTextView;
    private TextView nightTextView;
    private TintEditText inputEditText;
    private RectangleButton sendButton;
    private ListView mListView;
    /**
     * Rows of the full list, shared by reference with mAdapter, so every change must be followed
     * by notifyDataSetChanged. Each map holds the keys Uid, Name, Head, Sex and Class.
     */
    private ArrayList<HashMap<String,String>> mArrayList;
    private SearchFriendListViewAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView searchListView;
    /**
     * Rows of the search list, kept the same way as mArrayList but bound to searchAdapter.
     */
    private ArrayList<HashMap<String,String>> searchArrayList;
    private SearchFriendListViewAdapter searchAdapter;
    private SwipeRefreshLayout searchSwipeRefreshLayout;
    /**
     * Count of full-list pages already appended, used as the page index. With a page size of 20,
     * after two pages it is 2, so the next request asks for start 40.
     */
    private int iStart;
    /**
     * Page index of the search list. A new search or a refresh resets it to 0 so the new keyword
     * starts at offset 0.
     */
    private int iSearchStart;
    /**
     * Numbers of the last full list and search requests sent. A reply is used only if no later
     * request of its list was sent, so a second scroll, a refresh or a new search drops it.
     */
    private int iRequest;
    /**
     * Search-list counterpart of iRequest. It is raised on every getUserListSearch call, including
     * the next-page calls made on scroll.
     */
    private int iSearchRequest;
    /**
     * Static handle to the most recently created instance, set in createControl. Callbacks and
     * helpers use it as their Context.
     */
    public static Activity activity;

    /**
     * Finds the views and binds each list to its own adapter over its own ArrayList. It must run
     * before createEvent, whose listeners use these fields. It ends by requesting the first page
     * of the full list.
     */
    private void createControl() {

        activity = this;
        iStart = 0;
        iSearchStart = 0;

        mToolbar = (Toolbar)findViewById(R.id.searchFriendToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_search_friend));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        inputEditText = (TintEditText) findViewById(R.id.includeInputEditText);
        sendButton = (RectangleButton)findViewById(R.id.includeInputButton);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.searchFriendSwipeRefreshLayout);
        mListView = (ListView) findViewById(R.id.searchFriendListView);
        mArrayList = new ArrayList<>();
        mAdapter = new SearchFriendListViewAdapter(activity, mArrayList);
        mListView.setAdapter(mAdapter);
        searchSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.searchFriendSearchSwipeRefreshLayout);
        searchListView = (ListView) findViewById(R.id.searchFriendSearchListView);
        searchArrayList = new ArrayList<>();
        searchAdapter = new SearchFriendListViewAdapter(activity, searchArrayList);
        searchListView.setAdapter(searchAdapter);
        tipsTextView = (TextView) findViewById(R.id.searchFriendTipsTextView);
        nightTextView = (TextView) findViewById(R.id.searchFriendNightTextView);

        inputEditText.setHint(Constant.resources.getString(R.string.sentence_input_keyword));
        // Stays disabled until onTextChanged sees some text in the field.
        sendButton.setEnabled(false);
        getUserList();
    }

    private void createEvent() {

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only plain spaces are stripped, and only for this check. An input of "   " shows
                // the empty-input toast, but the keyword sent later keeps its spaces.
                if (inputEditText.getText().toString().replace(" ", "").length() == 0) {
                    Android.showToast(activity, Constant.resources.getString(R.string.sentence_input_empty));
                } else if (inputEditText.getText().toString().equals(Constant.sUserName)){
                    inputEditText.setText("");
                    Android.startActivity(activity, new Intent(activity, UserMyActivity.class));
                } else {
                    // The counter and rows must be reset before the request so the first page of
                    // the new keyword replaces the old results. The search list is only revealed
                    // once handlerUserListSearch runs.
                    iSearchStart = 0;
                    searchArrayList.clear();
                    searchAdapter.notifyDataSetChanged();
                    if (mSwipeRefreshLayout.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        mSwipeRefreshLayout.startAnimation(Constant.alphaGoneAnimation);
                    }
                    if (tipsTextView.getVisibility() == View.VISIBLE) {
                        tipsTextView.setVisibility(View.GONE);
                        tipsTextView.startAnimation(Constant.alphaGoneAnimation);
                    }
                    getUserListSearch();
                }
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field leaves search mode: the search list is hidden and the full list
                // shown again. The search rows are kept in searchArrayList, only hidden.
                if (inputEditText.getText().toString().length() == 0) {
                    sendButton.setEnabled(false);
                    if (searchSwipeRefreshLayout.getVisibility() == View.VISIBLE) {
                        searchSwipeRefreshLayout.setVisibility(View.GONE);
                        searchSwipeRefreshLayout.startAnimation(Constant.alphaGoneAnimation);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
                    }
                } else {
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState){
                    case SCROLL_STATE_FLING:
                        break;
                    case SCROLL_STATE_IDLE:
                        // The bottom counts as reached when the last visible position is the final
                        // index. For example, with 20 rows, position 19 being visible triggers the
                        // next page.
                        if (view.getLastVisiblePosition() == view.getCount() - 1){
                            if (Android.isNetworkConnected(activity)){
                                getUserListSearch();
                            } else {
                                Android.showToastNet(activity);
                            }
                        } else {
                            // Stopping anywhere above the bottom hides the tips that an empty
                            // reply showed.
                            if (tipsTextView.getVisibility() == View.VISIBLE) {
                                tipsTextView.setVisibility(View.GONE);
                                tipsTextView.startAnimation(Constant.alphaGoneAnimation);
                            }
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        searchSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // The refresh acts after a 1000 ms delay, and the network is checked only when the
                // delay ends. Without a network no request is sent, so the spinner has to be
                // stopped here.
                new Handler().postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        if (Android.isNetworkConnected(activity)){
                            iSearchStart = 0;
                            searchArrayList.clear();
                            searchAdapter.notifyDataSetChanged();
                            getUserListSearch();
                        } else {
                            Android.showToastNet(activity);
                            searchSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, 1000);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState){
                    case SCROLL_STATE_FLING:
                        break;
                    case SCROLL_STATE_IDLE:
                        // Same bottom test as the search list, but it loads the next page of the
                        // full list.
                        if (view.getLastVisiblePosition() == view.getCount() - 1){
                            if (Android.isNetworkConnected(activity)){
                                getUserList();
                            } else {
                                Android.showToastNet(activity);
                            }
                        } else {
                            if (tipsTextView.getVisibility() == View.VISIBLE) {
                                tipsTextView.setVisibility(View.GONE);
                                tipsTextView.startAnimation(Constant.alphaGoneAnimation);
                            }
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // Same delayed refresh as the search list, but it resets iStart and mArrayList
                // instead.
                new Handler().postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        if (Android.isNetworkConnected(activity)){
                            iStart = 0;
                            mArrayList.clear();
                            mAdapter.notifyDataSetChanged();
                            getUserList();
                        } else {
                            Android.showToastNet(activity);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, 1000);
            }
        });

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // No menu item is handled, so every click returns false.
                switch (item.getItemId()){
                    default:
                        return false;
                }
            }
        });
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Android.finishActivity(activity);
            }
        });
    }

    /**
     * Posts a request for the next page of the full list; the reply is handled by handlerUserList.
     * Without a network it only shows a toast, and any refresh spinner is left as it is.
     */
    private void getUserList() {
        if (Android.isNetworkConnected(activity)){
            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "user_read_list");
            ajaxParams.put("start", "" + iStart * Constant.SYSTEM_QUERY);
            ajaxParams.put("number", "" + Constant.SYSTEM_QUERY);
            // The number is taken before posting, so the callback can tell whether a later request
            // replaced this one.
            final int iSent = ++iRequest;
            Constant.finalHttp.post(Constant.LINK_API_USER, ajaxParams, new AjaxCallBack<Object>() {

                @Override
                public void onSuccess(Object t) {
                    super.onSuccess(t);
                    // Only a stale success is dropped. A failure always stops the spinner and
                    // shows a toast, whichever request it belongs to.
                    if (iSent == iRequest) {
                        handlerUserList(t.toString());
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    mSwipeRefreshLayout.setRefreshing(false);
                    Android.showToastUnknown(activity);
                }
            });
        } else {
            Android.showToastNet(activity);
        }
    }

    /**
     * Turns one reply into rows of the full list. An empty string means there are no more rows and
     * shows the tips. Otherwise each h1 starts a row, and the h2 to h5 elements at the same index
     * fill its other fields, so the reply must list them in matching order. Two h1 and two of each
     * other tag, for example, append two rows and raise iStart by one.
     */
    private void handlerUserList(String html) {
        if (html.isEmpty()){
            if (tipsTextView.getVisibility() == View.GONE) {
                tipsTextView.setVisibility(View.VISIBLE);
                tipsTextView.startAnimation(Constant.alphaShowAnimation);
            }
        } else {
            Vector<String> vId = new Vector<>();
            Vector<String> vName = new Vector<>();
            Vector<String> vHead = new Vector<>();
            Vector<String> vSex = new Vector<>();
            Vector<String> vClass = new Vector<>();

            Document doc = Jsoup.parse(html);
            Elements elements = doc.getElementsByTag("h1");
            for (Element element : elements) {
                vId.add(element.text());
            }
            elements = doc.getElementsByTag("h2");
            for (Element element : elements) {
                vName.add(element.text());
            }
            elements = doc.getElementsByTag("h3");
            for (Element element : elements) {
                vHead.add(element.text());
            }
            elements = doc.getElementsByTag("h4");
            for (Element element : elements) {
                vSex.add(element.text());
            }
            elements = doc.getElementsByTag("h5");
            for (Element element : elements) {
                vClass.add(element.text());
            }

            // A non-empty reply with no h1 counts as an error. The counter is not raised, so the
            // next scroll asks for the same offset again.
            if (vId.size() != 0) {
                for (int i = 0; i < vId.size(); i++) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("Uid", vId.get(i));
                    hashMap.put("Name", vName.get(i));
                    hashMap.put("Head", vHead.get(i));
                    hashMap.put("Sex", vSex.get(i));
                    hashMap.put("Class", vClass.get(i));
                    mArrayList.add(hashMap);
                }
                // Raised only after rows were added, so an empty or failed reply leaves the next
                // request at the same page.
                iStart++;
                mAdapter.notifyDataSetChanged();
            } else {
                Android.showToastUnknown(activity);
            }
        }

        // Runs for every reply. It stops the spinner and reveals the full list, which the send
        // button may have hidden.
        mSwipeRefreshLayout.setRefreshing(false);
        if (mSwipeRefreshLayout.getVisibility() == View.GONE) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
        }
    }

    /**
     * Posts a request for the next page of the search list. The keyword is read from the field on
     * every call, including the calls made by scrolling and refreshing. The reply goes to
     * handlerUserListSearch.
     */
    private void getUserListSearch() {
        if (Android.isNetworkConnected(activity)){
            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "user_read_list_search");
            ajaxParams.put("keyword", inputEditText.getText().toString());
            ajaxParams.put("start", iSearchStart * Constant.SYSTEM_QUERY + "");
            ajaxParams.put("number", Constant.SYSTEM_QUERY + "");
            final int iSent = ++iSearchRequest;
            Constant.finalHttp.post(Constant.LINK_API_USER, ajaxParams, new AjaxCallBack<Object>() {

                @Override
                public void onSuccess(Object t) {
                    super.onSuccess(t);
                    if (iSent == iSearchRequest) {
                        handlerUserListSearch(t.toString());
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    searchSwipeRefreshLayout.setRefreshing(false);
                    Android.showToastUnknown(activity);
                }
            });
        } else {
            Android.showToastNet(activity);
        }
    }

    /**
     * Parses the reply the same way as handlerUserList, but fills searchArrayList and advances
     * iSearchStart.
     */
    private void handlerUserListSearch(String html) {
        if (html.isEmpty()){
            if (tipsTextView.getVisibility() == View.GONE) {
                tipsTextView.setVisibility(View.VISIBLE);
                tipsTextView.startAnimation(Constant.alphaShowAnimation);
            }
        } else {
            Vector<String> vId = new Vector<>();
            Vector<String> vName = new Vector<>();
            Vector<String> vHead = new Vector<>();
            Vector<String> vSex = new Vector<>();
            Vector<String> vClass = new Vector<>();

            Document doc = Jsoup.parse(html);
            Elements elements = doc.getElementsByTag("h1");
            for (Element element : elements) {
                vId.add(element.text());
            }
            elements = doc.getElementsByTag("h2");
            for (Element element : elements) {
                vName.add(element.text());
            }
            elements = doc.getElementsByTag("h3");
            for (Element element : elements) {
                vHead.add(element.text());
            }
            elements = doc.getElementsByTag("h4");
            for (Element element : elements) {
                vSex.add(element.text());
            }
            elements = doc.getElementsByTag("h5");
            for (Element element : elements) {
                vClass.add(element.text());
            }

            if (vId.size() != 0) {
                for (int i = 0; i < vId.size(); i++) {
                    HashMap<String,String> hashMap = new HashMap<>();
                    hashMap.put("Uid", vId.get(i));
                    hashMap.put("Name", vName.get(i));
                    hashMap.put("Head", vHead.get(i));
                    hashMap.put("Sex", vSex.get(i));
                    hashMap.put("Class", vClass.get(i));
                    searchArrayList.add(hashMap);
                }
                iSearchStart++;
                searchAdapter.notifyDataSetChanged();
            } else {
                Android.showToastUnknown(activity);
            }
        }

        // Reveals the search list. The send button hid the full list before the request was sent.
        searchSwipeRefreshLayout.setRefreshing(false);
        if (searchSwipeRefreshLayout.getVisibility() == View.GONE) {
            searchSwipeRefreshLayout.setVisibility(View.VISIBLE);
            searchSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press closes the screen; auto-repeats are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
            Android.finishActivity(activity);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The night overlay is reapplied on every resume, so a setting changed on another screen
        // takes effect on return.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before createControl looks up its views, and createEvent must
        // come after createControl.
        setContentView(R.layout.activity_search_friend);
        createControl();
        createEvent();
    }
}
