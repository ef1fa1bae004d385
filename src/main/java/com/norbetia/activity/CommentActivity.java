/*
 * Shows the comment thread for one item named by the Intent extras "Id", "Title" and "Comment",
 * and posts new comments or replies to the comment API. onCreate calls createControl, which finds
 * the views, restores the saved draft and starts the first load, and then createEvent, which
 * attaches the listeners. getComment posts a read request, and handlerComment turns the tagged
 * reply into maps that back the list adapter. sendComment posts the trimmed text with the reply
 * target held in the static sAid. On success it clears the field and the stored draft, empties the
 * list and loads it again. returnActivity stores the field as a draft under a key built from the
 * comment type and item id before finishing.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.internal.widget.TintEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.adapter.CommentListViewAdapter;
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

public class CommentActivity extends ActionBarActivity
{
    /**
     * Set to this instance in createControl; used as the context for the adapter, the network
     * checks and the toasts.
     */
    public static Activity activity;
    /**
     * Public and static, so it holds the input field of the most recently created instance;
     * createControl reassigns it.
     */
    public static TintEditText inputEditText;

    /**
     * Sent as the "aid" field of every comment post. createControl, a successful send and a drag
     * on the list with an empty field all set it back to "-1".
     */
    public static String sAid;

    private String sId;
    private String sTitle;
    /**
     * Appended to the input hint that createControl sets.
     */
    private String sComment;

    private Intent intent;
    private Bundle bundle;

    private Toolbar mToolbar;
    private ListView mListView;
    private TextView tipsTextView;
    private TextView nightTextView;
    private RectangleButton sendButton;

    private CommentListViewAdapter mAdapter;
    /**
     * Backs mAdapter. handlerComment only appends to it, so it must be cleared before a reload or
     * the thread would show twice.
     */
    private ArrayList<HashMap<String, String>> mArrayList;

    /**
     * Needs the Intent to carry extras: getExtras returns null when there are none, and the
     * getString calls would then throw.
     */
    private void createControl()
    {
        activity = CommentActivity.this;
        sAid = "-1";

        intent = getIntent();
        bundle = intent.getExtras();
        sId = bundle.getString("Id");
        sTitle = bundle.getString("Title");
        sComment = bundle.getString("Comment");

        mToolbar = (Toolbar) findViewById(R.id.commentToolbar);
        mToolbar.setTitle(sTitle);
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mArrayList = new ArrayList<HashMap<String, String>>();
        mAdapter = new CommentListViewAdapter(activity, mArrayList);
        mListView = (ListView) findViewById(R.id.commentListView);
        mListView.setAdapter(mAdapter);

        tipsTextView = (TextView) findViewById(R.id.commentTipsTextView);
        nightTextView = (TextView) findViewById(R.id.commentNightTextView);

        sendButton = (RectangleButton) findViewById(R.id.includeInputButton);
        inputEditText = (TintEditText) findViewById(R.id.includeInputEditText);
        // The draft key joins the fixed prefix, Constant.sCommentType and sId. The same key is
        // written by returnActivity and cleared after a successful send. An item with no stored
        // draft gets "".
        inputEditText.setText(Constant.sharedPreferences.getString("sCommentInputEditText" + Constant.sCommentType + sId, ""));
        // Puts the cursor after the restored draft instead of at its start.
        inputEditText.setSelection(inputEditText.getText().toString().length());
        inputEditText.setHint(Constant.resources.getString(R.string.sentence_have_comment) + sComment);
        // The TextWatcher is attached later, in createEvent, so it never sees this restored text;
        // the button state must be set here by hand.
        if (inputEditText.getText().toString().length() == 0)
        {
            sendButton.setEnabled(false);
        } else
        {
            sendButton.setEnabled(true);
        }

        // Starts the asynchronous first load; the list fills when handlerComment runs.
        getComment();
    }

    private void createEvent()
    {
        inputEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // Checks the untrimmed text, so a field of only spaces enables the button;
                // sendComment rejects that case.
                if (inputEditText.getText().toString().length() != 0)
                {
                    sendButton.setEnabled(true);
                } else
                {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendComment();
            }
        });

        mListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Dragging the list while the field is empty drops the reply target and restores
                // the plain hint. Returning false lets the list still scroll.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && inputEditText.getText().toString().isEmpty())
                {
                    sAid = "-1";
                    inputEditText.setHint(Constant.resources.getString(R.string.sentence_say_more));
                }
                return false;
            }
        });

        // The toolbar back arrow goes through returnActivity, so the draft is saved just as for
        // the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                returnActivity();
            }
        });
    }

    private void sendComment()
    {
        // Trims the outer spaces only, so "a b" is sent as typed. Input made only of spaces
        // becomes empty here even though the button was enabled.
        String sContent = inputEditText.getText().toString().trim();
        if (sContent.isEmpty())
        {
            Android.showToast(activity, Constant.resources.getString(R.string.sentence_input_empty));
        } else
        {
            if (Android.isNetworkConnected(activity))
            {
                // A button that is GONE can't be tapped, so a second post can't start while this
                // one is pending. Both callbacks show it again.
                sendButton.startAnimation(Constant.alphaGoneAnimation);
                sendButton.setVisibility(View.GONE);

                AjaxParams ajaxParams = new AjaxParams();
                // Besides the text, the post carries the comment type, the item id as "tid" and
                // the reply target as "aid".
                ajaxParams.put("submit", "comment_write");
                ajaxParams.put("type", Constant.sCommentType);
                ajaxParams.put("tid", sId);
                ajaxParams.put("aid", sAid);
                ajaxParams.put("content", sContent);
                ajaxParams.put("time", Android.getTimeAll());
                Constant.finalHttp.post(Constant.LINK_API_COMMENT, ajaxParams, new AjaxCallBack<Object>()
                {
                    @Override
                    public void onSuccess(Object o)
                    {
                        super.onSuccess(o);
                        sAid = "-1";
                        // The server's reply body is shown as the toast text.
                        Android.showToast(activity, o.toString());
                        sendButton.startAnimation(Constant.alphaShowAnimation);
                        sendButton.setVisibility(View.VISIBLE);

                        inputEditText.setHint(Constant.resources.getString(R.string.sentence_say_more));
                        // Clearing the field also fires the TextWatcher, which disables the button
                        // again.
                        inputEditText.setText("");
                        // Without this, the sent text could come back later as a draft.
                        Constant.sharedPreferencesEditor.putString("sCommentInputEditText" + Constant.sCommentType + sId, "").commit();

                        // Clearing before getComment makes the reload replace the rows rather than
                        // append a second copy.
                        mArrayList.clear();
                        mAdapter.notifyDataSetChanged();
                        getComment();
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg)
                    {
                        super.onFailure(t, errorNo, strMsg);
                        // The field is left as it was, so the same text can be sent again.
                        Android.showToast(activity, "发送失败...");
                        sendButton.startAnimation(Constant.alphaShowAnimation);
                        sendButton.setVisibility(View.VISIBLE);
                    }
                });
            } else
            {
                Android.showToastNet(activity);
            }
        }
    }

    /**
     * Sends only the type and item id, with no paging fields. A failed request shows a toast and
     * leaves the list as it is.
     */
    private void getComment()
    {
        if (Android.isNetworkConnected(activity))
        {
            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "comment_read_list");
            ajaxParams.put("type", Constant.sCommentType);
            ajaxParams.put("tid", sId);
            Constant.finalHttp.post(Constant.LINK_API_COMMENT, ajaxParams, new AjaxCallBack<Object>()
            {
                @Override
                public void onSuccess(Object o)
                {
                    super.onSuccess(o);
                    handlerComment(o.toString());
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg)
                {
                    super.onFailure(t, errorNo, strMsg);
                    Android.showToastUnknown(activity);
                }
            });
        } else
        {
            Android.showToastNet(activity);
        }
    }

    private void handlerComment(String sData)
    {
        Vector<String> vId = new Vector<String>();
        Vector<String> vContent = new Vector<String>();
        Vector<String> vTime = new Vector<String>();
        Vector<String> vUid = new Vector<String>();
        Vector<String> vHead = new Vector<String>();
        Vector<String> vNickname = new Vector<String>();
        Vector<String> vANickname = new Vector<String>();
        Vector<String> vAContent = new Vector<String>();
        // Row i pairs the i-th element of each tag in document order, so the fields line up only
        // if the reply keeps the same order for every tag.
        Document document = Jsoup.parse(sData);

        // Each field of a comment arrives in its own heading tag, h1 to h8
        for (Element element : document.getElementsByTag("h1"))
        {
            vId.add(element.text());
        }

        for (Element element : document.getElementsByTag("h2"))
        {
            vContent.add(element.text());
        }

        for (Element element : document.getElementsByTag("h3"))
        {
            vTime.add(element.text());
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
            vNickname.add(element.text());
        }

        for (Element element : document.getElementsByTag("h7"))
        {
            vANickname.add(element.text());
        }

        for (Element element : document.getElementsByTag("h8"))
        {
            vAContent.add(element.text());
        }

        // Rows are cut to the shortest tag list. For example, five h1 and four h2 give four rows,
        // and the fifth id is dropped.
        int iCount = minSize(vId, vContent, vTime, vUid, vHead, vNickname, vANickname, vAContent);
        if (iCount != 0)
        {
            for (int i = 0; i < iCount; i++)
            {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("Id", vId.get(i));
                hashMap.put("Content", vContent.get(i));
                hashMap.put("Time", vTime.get(i));
                hashMap.put("Uid", vUid.get(i));
                hashMap.put("Head", vHead.get(i));
                hashMap.put("Nickname", vNickname.get(i));
                hashMap.put("RNickname", vANickname.get(i));
                hashMap.put("RContent", vAContent.get(i));
                mArrayList.add(hashMap);
            }
            tipsTextView.setVisibility(View.GONE);
        } else
        {
            // No rows: the tips text is shown as an empty-thread notice.
            tipsTextView.startAnimation(Constant.alphaShowAnimation);
            tipsTextView.setVisibility(View.VISIBLE);
        }
        // Runs in both branches, so the list view is shown and the adapter refreshed even when the
        // thread is empty.
        mListView.setVisibility(View.VISIBLE);
        mListView.startAnimation(Constant.alphaShowAnimation);
        mAdapter.notifyDataSetChanged();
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

    private void returnActivity()
    {
        // The field is always stored, so an emptied field also replaces a draft saved earlier.
        Constant.sharedPreferencesEditor.putString("sCommentInputEditText" + Constant.sCommentType + sId, inputEditText.getText().toString()).commit();
        Android.finishActivity(activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press of back counts, so a held key doesn't save and finish again. Every
        // key returns false and super is never called.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            returnActivity();
        }
        return false;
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
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        // createControl must run first, because createEvent attaches listeners to the views and
        // the adapter it creates.
        createControl();
        createEvent();
    }
}
