/*
 * Shows the message list: it posts a request, reads each message's fields from h1 to h8 tags in
 * the HTML reply, and puts them as rows into a ListView. After each reply, success or failure, one
 * shared CountDownTimer schedules the next request five seconds later while auto refresh is on.
 * Pull-to-refresh clears the list, cancels the pending timer and fetches at once. onDestroy sets
 * bDestroyed so that replies arriving later do not restart the timer.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ListView;

import com.norbetia.adapter.MessageListViewAdapter;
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

public class MsgActivity extends ActionBarActivity {

    public static Activity activity;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView mListView;
    private ArrayList<HashMap<String, String>> mArrayList;
    private MessageListViewAdapter mAdapter;
    private CountDownTimer mCountDownTimer;
    /**
     * Set only in onDestroy; the request callbacks check it before restarting the timer.
     */
    private boolean bDestroyed;

    private void createControl() {
        activity = this;

        // This list is handed to the adapter, so it is cleared and refilled in place and never
        // replaced.
        mArrayList = new ArrayList<>();
        mListView = (ListView) findViewById(R.id.listViewListView);
        mAdapter = new MessageListViewAdapter(activity, mArrayList);
        mListView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.listViewSwipeRefreshLayout);

        // The one timer that polls the message list again five seconds after each reply
        mCountDownTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // onTick never does anything; only this call at the end of the five seconds
                // matters.
                getMessageList();
            }
        };

        // The first fetch runs at creation; the timer is started only after its reply.
        getMessageList();
    }

    private void createEvent() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The fetch is delayed by one second after the pull.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // When offline, nothing is fetched and the spinner is stopped here,
                        // because no reply will stop it.
                        if (!Android.isNetworkConnected(activity)) {
                            Android.showToastNet(activity);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        else {
                            // The rows disappear at once, before the new reply arrives.
                            mArrayList.clear();
                            mAdapter.notifyDataSetChanged();
                            // Any pending poll is cancelled so that it does not run a second
                            // request next to this one.
                            mCountDownTimer.cancel();
                            getMessageList();
                        }
                    }
                }, 1000);
            }
        });

    }

    private void getMessageList() {

        AjaxParams ajaxParams = new AjaxParams();
        // The request carries a single field, submit=message_read_list.
        ajaxParams.put("submit", "message_read_list");

        Constant.finalHttp.post(
                Constant.LINK_API_MESSAGE,
                ajaxParams,
                new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        super.onSuccess(o);

                        // handlerMessageList also stops the refresh spinner, so only the failure
                        // path needs to stop it here.
                        handlerMessageList(o.toString());

                        // Poll the message list again after five seconds, while auto refresh is on and the
                        // screen lives; restarting the one timer keeps a single polling chain
                        mCountDownTimer.cancel();
                        if (Constant.bSettingRefresh && !bDestroyed) mCountDownTimer.start();

                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // The rows shown before are kept when a request fails.
                        mSwipeRefreshLayout.setRefreshing(false);
                        // A failed poll is tried again after the same five seconds
                        mCountDownTimer.cancel();
                        if (Constant.bSettingRefresh && !bDestroyed) mCountDownTimer.start();
                    }
                }
        );

    }

    /**
     * Builds one row per h1 tag, taking the other fields by the same position; for example, three
     * h1 tags give three rows, each using the first, second and third h2 to h8 values.
     */
    private void handlerMessageList(String html) {

        // The old rows are always dropped, so an empty reply leaves an empty list.
        mArrayList.clear();

        Vector<String> sId = new Vector<>();
        Vector<String> content = new Vector<>();
        Vector<String> time = new Vector<>();
        Vector<String> uId = new Vector<>();
        Vector<String> name = new Vector<>();
        Vector<String> head = new Vector<>();
        Vector<String> sex = new Vector<>();
        Vector<String> vClass = new Vector<>();

        // Each message field is delivered in its own h1..h8 tag
        Document document = Jsoup.parse(html);

        Elements elements = document.getElementsByTag("h1");
        for (Element element : elements) {
            sId.add(element.text());
        }

        elements = document.getElementsByTag("h2");
        for (Element element : elements) {
            content.add(element.text());
        }

        elements = document.getElementsByTag("h3");
        for (Element element : elements) {
            time.add(element.text());
        }

        elements = document.getElementsByTag("h4");
        for (Element element : elements) {
            uId.add(element.text());
        }

        elements = document.getElementsByTag("h5");
        for (Element element : elements) {
            name.add(element.text());
        }

        elements = document.getElementsByTag("h6");
        for (Element element : elements) {
            head.add(element.text());
        }

        elements = document.getElementsByTag("h7");
        for (Element element : elements) {
            sex.add(element.text());
        }

        elements = document.getElementsByTag("h8");
        for (Element element : elements) {
            vClass.add(element.text());
        }

        if (!sId.isEmpty()) {
            for (int i = 0; i < sId.size(); i++) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                // These keys are the names that each row's map is filled with for the adapter.
                hashMap.put("Sid", sId.get(i));
                hashMap.put("Content", content.get(i));
                hashMap.put("Time", time.get(i));
                hashMap.put("Uid", uId.get(i));
                hashMap.put("Name", name.get(i));
                hashMap.put("Head", head.get(i));
                hashMap.put("Sex", sex.get(i));
                hashMap.put("Class", vClass.get(i));

                mArrayList.add(hashMap);
            }
        }
        else if (mArrayList.size() == 0) {
        }

        // The adapter is told about the change only after every row has been added.
        mAdapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(false);

        // The list fades in only the first time it goes from hidden to shown.
        if (mSwipeRefreshLayout.getVisibility() == View.GONE) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_msg);

        createControl();
        createEvent();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the cancel, so a reply that arrives later cannot start the timer again.
        bDestroyed = true;
        mCountDownTimer.cancel();
    }

}
