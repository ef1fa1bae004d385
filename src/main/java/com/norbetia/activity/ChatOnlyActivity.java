/*
 * Runs a one-to-one chat screen: messages are fetched from the message API as HTML, parsed with
 * Jsoup into maps shown by ChatOnlyListViewAdapter, and new text is posted before the list is
 * reloaded. onCreate inflates the layout, createControl reads the Sid, Uid, Name, Head, Sex and
 * Class extras, binds the views and issues the first fetch, and createEvent attaches the listeners
 * afterwards. mArrayList is the adapter's backing list, so every change to it is followed by
 * notifyDataSetChanged. An unsent draft is kept in shared preferences under
 * "sChatOnlyInputEditText" plus the peer Uid; it is saved on leaving and cleared after a
 * successful send.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.internal.widget.TintEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.adapter.ChatOnlyListViewAdapter;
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

public class ChatOnlyActivity extends ActionBarActivity {

    /**
     * Set in createControl and passed to the toasts, dialogs and activity helpers used by the
     * listeners and callbacks.
     */
    public static Activity activity;
    public static Context context;
    private Intent intent;
    private Bundle bundle;

    private String sSid;
    private String sUid;
    private String sName;
    private String sHead;
    private String sSex;
    private String sClass;

    private Toolbar mToolbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TintEditText inputEditText;
    private RectangleButton sendButton;
    /**
     * Pop-up action panel; backgroundTextView is its backdrop, and every handler shows or hides
     * the two of them together.
     */
    private RelativeLayout moreRelativeLayout;
    private TextView backgroundTextView;
    private TextView detailedTextView;
    private TextView delTextView;
    private TextView nightTextView;

    private ChatOnlyListViewAdapter mAdapter;
    /**
     * Shared with mAdapter, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<HashMap<String, String>> mArrayList;

    private void createControl() {
        activity = this;
        intent = getIntent();
        bundle = intent.getExtras();

        sSid = bundle.getString("Sid");
        sUid = bundle.getString("Uid");
        sName = bundle.getString("Name");
        sHead = bundle.getString("Head");
        sSex = bundle.getString("Sex");
        sClass = bundle.getString("Class");

        mToolbar = (Toolbar) findViewById(R.id.chatOnlyToolbar);
        mToolbar.setTitle(sName);
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.chatOnlySwipeRefreshLayout);
        mListView = (ListView) findViewById(R.id.chatOnlyListView);
        mArrayList = new ArrayList<>();
        mAdapter = new ChatOnlyListViewAdapter(activity, mArrayList);
        mListView.setAdapter(mAdapter);

        inputEditText = (TintEditText) findViewById(R.id.includeInputChatEditText);
        // Restores the draft that returnActivity saved for this peer, and the selection call puts
        // the cursor after the restored text.
        inputEditText.setText(Constant.sharedPreferences.getString("sChatOnlyInputEditText" + sUid, ""));
        inputEditText.setSelection(inputEditText.getText().toString().length());
        sendButton = (RectangleButton) findViewById(R.id.includeInputChatButton);
        nightTextView = (TextView) findViewById(R.id.chatOnlyNightTextView);
        moreRelativeLayout = (RelativeLayout) findViewById(R.id.chatOnlyMoreRelativeLayout);
        backgroundTextView = (TextView) findViewById(R.id.chatOnlyBackgroundTextView);
        delTextView = (TextView) findViewById(R.id.chatOnlyDelTextView);
        detailedTextView = (TextView) findViewById(R.id.chatOnlyInfoTextView);

        // The send button is enabled only for non-empty input; the TextWatcher in createEvent
        // keeps the same rule as the text changes.
        if (inputEditText.getText().toString().length() == 0) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }

        // A Sid of "-1" makes the conversation read-only: the input row is hidden here, and
        // onCreateOptionsMenu leaves out the more menu.
        if (sSid.equals("-1")) {
            inputEditText.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }

        getMessageList();
    }

    private void createEvent() {
        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Scrolls to the last message on each tick and again at the finish across 200 ms,
                // so the list still ends at the newest message after any layout change caused by
                // the keyboard. Returning false lets the EditText handle the touch as usual.
                new CountDownTimer(200, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        mListView.setSelection(mAdapter.getCount() - 1);
                    }

                    @Override
                    public void onFinish() {
                        mListView.setSelection(mAdapter.getCount() - 1);
                    }
                }.start();
                return false;
            }
        });

        // Tapping the backdrop dismisses the panel together with the backdrop.
        backgroundTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backgroundTextView.getVisibility() == View.VISIBLE) {
                    moreRelativeLayout.setVisibility(View.GONE);
                    backgroundTextView.setVisibility(View.GONE);
                }
            }
        });

        detailedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreRelativeLayout.setVisibility(View.GONE);
                backgroundTextView.setVisibility(View.GONE);
                // Forwards the peer's profile extras, taken from this screen's own intent, to
                // UserFriendActivity.
                Intent intent = new Intent(ChatOnlyActivity.activity, UserFriendActivity.class);
                intent.putExtra("Uid", sUid);
                intent.putExtra("Name", sName);
                intent.putExtra("Head", sHead);
                intent.putExtra("Sex", sSex);
                intent.putExtra("Class", sClass);
                Android.startActivity(activity, intent);
            }
        });

        delTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the panel first so it is not left open behind the confirmation dialog.
                if (moreRelativeLayout.getVisibility() == View.VISIBLE) {
                    moreRelativeLayout.setVisibility(View.GONE);
                    backgroundTextView.setVisibility(View.GONE);
                }

                Android.showDialogQuery(activity, Constant.resources.getString(R.string.sentence_confirm_choose),
                        Constant.resources.getString(R.string.normal_del_recovery), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The delete request is sent only when messages are loaded; with
                                // an empty list a toast is shown instead.
                                if (mArrayList.size() != 0)
                                    delMessage();
                                else
                                    Android.showToast(activity, Constant.resources.getString(R.string.sentence_message_empty));
                            }
                        });
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int startIndex, int count, int afterCount) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int startIndex, int beforeCount, int count) {
                if (inputEditText.getText().toString().length() == 0) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits one second before acting. When offline, the spinner is stopped here
                // because no request will run to stop it. Otherwise the list is emptied first and
                // stays empty until handlerMessageList refills it and stops the spinner.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Android.isNetworkConnected(activity)) {
                            Android.showToastNet(activity);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        else {
                            mArrayList.clear();
                            mAdapter.notifyDataSetChanged();
                            getMessageList();
                        }
                    }
                }, 1000);
            }
        });

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Toggles the panel, fading it in only when showing. Returning false leaves the
                // item unconsumed.
                switch (menuItem.getItemId()) {
                    case R.id.menu_more:
                        if (moreRelativeLayout.getVisibility() == View.GONE) {
                            moreRelativeLayout.startAnimation(Constant.alphaShowAnimation);
                            backgroundTextView.startAnimation(Constant.alphaShowAnimation);
                            moreRelativeLayout.setVisibility(View.VISIBLE);
                            backgroundTextView.setVisibility(View.VISIBLE);
                        } else if (moreRelativeLayout.getVisibility() == View.VISIBLE) {
                            moreRelativeLayout.setVisibility(View.GONE);
                            backgroundTextView.setVisibility(View.GONE);
                        }
                        break;
                }
                return false;
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnActivity();
            }
        });
    }

    /**
     * Posts submit=message_read_chat with the sid and uid. On success the raw response body goes
     * to handlerMessageList. On failure the spinner is stopped here, because handlerMessageList
     * will not run.
     */
    private void getMessageList() {

        AjaxParams ajaxParams = new AjaxParams();

        ajaxParams.put("submit", "message_read_chat");
        ajaxParams.put("sid", sSid);
        ajaxParams.put("uid", sUid);

        Constant.finalHttp.post(Constant.LINK_API_MESSAGE, ajaxParams, new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                handlerMessageList(o.toString());
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                mSwipeRefreshLayout.setRefreshing(false);
                Android.showToastUnknown(activity);
            }
        });
    }

    /**
     * Expects the response to hold each message's fields as parallel tag sequences: the i-th h1,
     * h2, h3, h4 and h5 give the id, fid, tid, content and time of message i. For example, two h1
     * elements and two of each other tag build two row maps. The h1 count drives the loop, so
     * every other tag must appear at least that many times or get(i) throws.
     */
    private void handlerMessageList(String html) {
        mArrayList.clear();

        Vector<String> id = new Vector<>();
        Vector<String> fid = new Vector<>();
        Vector<String> tid = new Vector<>();
        Vector<String> content = new Vector<>();
        Vector<String> time = new Vector<>();

        Document document = Jsoup.parse(html);

        Elements elements = document.getElementsByTag("h1");
        for (Element e : elements)
            id.add(e.text());
        elements = document.getElementsByTag("h2");
        for (Element e : elements)
            fid.add(e.text());
        elements = document.getElementsByTag("h3");
        for (Element e : elements)
            tid.add(e.text());
        elements = document.getElementsByTag("h4");
        for (Element e : elements)
            content.add(e.text());
        elements = document.getElementsByTag("h5");
        for (Element e : elements)
            time.add(e.text());

        if (id.size() != 0) {
            for (int i = 0; i < id.size(); i++) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("Id", id.get(i));
                hashMap.put("Fid", fid.get(i));
                hashMap.put("Tid", tid.get(i));
                hashMap.put("Content", content.get(i));
                hashMap.put("Time", time.get(i));
                // The peer's Uid and Head are copied into every row so the adapter has them for
                // each message.
                hashMap.put("Uid", sUid);
                hashMap.put("Head", sHead);
                mArrayList.add(hashMap);
            }
        }

        mAdapter.notifyDataSetChanged();
        // The swipe layout is faded in only when it is GONE, so the fade happens once at most and
        // later reloads simply refresh.
        if (mSwipeRefreshLayout.getVisibility() == View.GONE) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
        }
        // Jumps to the newest message after every load.
        mListView.setSelection(mAdapter.getCount() - 1);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Disables the button to block repeat sends while the request is pending. A response body of
     * exactly "1" counts as success: the list is reloaded and the input and stored draft are
     * cleared. Any other reply, or a failure, re-enables the button and shows a toast.
     */
    private void sendMessage() {
        if (!Android.isNetworkConnected(activity))
            Android.showToastNet(activity);
        else {
            sendButton.setEnabled(false);
            String content = inputEditText.getText().toString();
            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "message_write");
            // The class and type values sent with the message come from string resources.
            ajaxParams.put("class", Constant.resources.getString(R.string.normal_user));
            ajaxParams.put("type", Constant.resources.getString(R.string.normal_text));
            ajaxParams.put("sid", sSid);
            ajaxParams.put("uid", sUid);
            ajaxParams.put("content", content);
            ajaxParams.put("time", Android.getTimeAll());
            Constant.finalHttp.post(Constant.LINK_API_MESSAGE, ajaxParams, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    if (o.toString().equals("1")) {
                        getMessageList();
                        // Clearing the text triggers the TextWatcher, which leaves the button
                        // disabled because the input is now empty.
                        inputEditText.setText("");
                        Constant.sharedPreferencesEditor.putString("sChatOnlyInputEditText" + sUid , "").commit();
                    }
                    else {
                        sendButton.setEnabled(true);
                        Android.showToast(activity, Constant.resources.getString(R.string.sentence_send_error));
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    sendButton.setEnabled(true);
                    Android.showToastUnknown(activity);
                }
            });
        }
    }

    /**
     * Posts submit=message_del_all with only the peer uid. Success is recognised when the reply
     * contains the normal_success string; the list is then emptied and the reply text itself is
     * shown as the toast.
     */
    private void delMessage() {
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "message_del_all");
        ajaxParams.put("uid", sUid);
        Constant.finalHttp.post(Constant.LINK_API_MESSAGE, ajaxParams, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                if (o.toString().contains(Constant.resources.getString(R.string.normal_success))) {
                    mArrayList.clear();
                    Constant.dialog.cancel();
                    mAdapter.notifyDataSetChanged();
                    Android.showToast(activity, o.toString());
                } else
                    Android.showToastUnknown(activity);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Constant.dialog is cancelled here as well, so a failed request also dismisses
                // it.
                Constant.dialog.cancel();
                Android.showToastUnknown(activity);
            }
        });
    }

    /**
     * Used by both the toolbar arrow and the back key, so the draft is saved under this peer's key
     * however the screen is left.
     */
    private void returnActivity() {
        String content = inputEditText.getText().toString();
        Constant.sharedPreferencesEditor.putString("sChatOnlyInputEditText" + sUid , content).commit();
        Android.finishActivity(activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Leaves the more menu out for the read-only "-1" conversation; returning true still lets
        // the menu be displayed.
        if (!sSid.equals("-1"))
            getMenuInflater().inflate(R.menu.menu_more, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume rather than once, so a night setting changed on another screen
        // takes effect on return.
        if (Constant.bSettingNight)
            nightTextView.setVisibility(View.VISIBLE);
        else
            nightTextView.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key saves the draft and finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
            returnActivity();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_only);
        createControl();
        createEvent();
    }
}
