/*
 * Displays one news article in a WebView with a comment box below it. createControl reads Id,
 * Title and Comment from the extras, restores a saved draft, and loads the article from the
 * shared-preferences cache, or from the news API on a cache miss. The send button posts the box
 * text as a news comment. A leftward fling over the page opens CommentActivity with the same
 * extras; a rightward fling, the toolbar arrow and Back all go through returnActivity, which saves
 * the draft before finishing. The draft and the cached article are both stored under keys ending
 * in the article id.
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.view.RectangleButton;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class ReadNewsActivity extends ActionBarActivity implements GestureDetector.OnGestureListener {

    public static Activity activity;
    private Intent intent;
    private Bundle bundle;

    private Toolbar mToolbar;
    private WebView mWebView;
    private TintEditText inputEditText;
    private RectangleButton sendButton;
    private TextView nightTextView;

    /**
     * Fed both by the WebView touch listener and by the activity's own onTouchEvent. This class is
     * its listener, and only onFling acts.
     */
    private GestureDetector mGestureDetector;

    private String sId, sTitle, sComment;

    private void createControl() {

        activity = this;
        intent = getIntent();
        bundle = intent.getExtras();
        sId = bundle.getString("Id");
        sTitle = bundle.getString("Title");
        sComment = bundle.getString("Comment");

        // Shared static; sendComment posts it as the comment type, and it keeps this value after
        // this screen closes until something else sets it.
        Constant.sCommentType = Constant.resources.getString(R.string.normal_news);

        mToolbar = (Toolbar) findViewById(R.id.readNewsToolbar);
        mToolbar.setTitle(sTitle);
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mWebView = (WebView) findViewById(R.id.readNewsWebView);
        mWebView.setBackgroundColor(Constant.resources.getColor(R.color.white));
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBlockNetworkImage(false);

        inputEditText = (TintEditText) findViewById(R.id.includeInputEditText);
        sendButton = (RectangleButton) findViewById(R.id.includeInputButton);
        // Restores the draft returnActivity stored for this id and puts the cursor at its end.
        inputEditText.setText(Constant.sharedPreferences.getString("sreadNewsInputEditText" + sId, ""));
        inputEditText.setSelection(inputEditText.getText().toString().length());
        inputEditText.setHint(Constant.resources.getString(R.string.sentence_have_comment) + sComment + " | 右滑查看评论，左滑退出");
        // Same empty check as onTextChanged, run once here for the restored draft because the
        // watcher is only added later in createEvent.
        if (inputEditText.getText().toString().length() == 0) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }

        nightTextView = (TextView) findViewById(R.id.readNewsNightTextView);

        mGestureDetector = new GestureDetector(this);

        getNewsContent();

    }

    private void createEvent() {

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Sends WebView touches through the detector so flings over the article are seen;
                // the WebView still treats a touch as its own whenever the detector does not
                // report it handled.
                return mGestureDetector.onTouchEvent(event);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment(inputEditText.getText().toString());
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
     * The cache key is "sNewsContent" plus the id. A cached article is shown without any network
     * check or request, and only a non-empty server reply is cached, so once stored the article is
     * not fetched again here.
     */
    private void getNewsContent() {

        String sResult = Constant.sharedPreferences.getString("sNewsContent" + sId, "");
        if (sResult.isEmpty()) {
            if (Android.isNetworkConnected(activity)) {
                AjaxParams ajaxParams = new AjaxParams();
                ajaxParams.put("submit", "news_read_content");
                ajaxParams.put("id", sId);
                Constant.finalHttp.post(Constant.LINK_API_NEWS, ajaxParams, new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        if (t.toString().isEmpty()) {
                            Android.showToastUnknown(activity);
                        } else {
                            Constant.sharedPreferencesEditor.putString("sNewsContent" + sId, t.toString()).commit();
                            if (Constant.bSettingImage) {
                                // With the image setting on, every "img" substring is rewritten to
                                // "other", so img tags become tags the WebView does not load as
                                // images; any text containing "img" is rewritten as well.
                                mWebView.loadData(Android.encodeHtml(t.toString().replace("img", "other")), "text/html; charset=UTF-8", null);
                            } else {
                                mWebView.loadData(Android.encodeHtml(t.toString()), "text/html; charset=UTF-8", null);
                            }
                            mWebView.setVisibility(View.VISIBLE);
                            mWebView.startAnimation(Constant.alphaShowAnimation);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        Android.showToastUnknown(activity);
                    }
                });
            } else {
                // Reached only on a cache miss without a connection; the WebView stays hidden.
                Android.showToastNet(activity);
            }
        } else {
            if (Constant.bSettingImage) {
                mWebView.loadData(Android.encodeHtml(sResult.replace("img", "other")), "text/html; charset=UTF-8", null);
            } else {
                mWebView.loadData(Android.encodeHtml(sResult), "text/html; charset=UTF-8", null);
            }
            mWebView.setVisibility(View.VISIBLE);
            mWebView.startAnimation(Constant.alphaShowAnimation);
        }

    }

    /**
     * The network check comes first, then the empty check; each failing case ends in a toast
     * without a request.
     */
    private void sendComment(final String sContent) {

        if (Android.isNetworkConnected(activity)) {

            if (!sContent.isEmpty()) {

                // The button stays hidden while the post is in flight, so the same text cannot be
                // sent twice from here. Both callbacks show it again.
                sendButton.setVisibility(View.GONE);
                sendButton.startAnimation(Constant.alphaGoneAnimation);

                AjaxParams ajaxParams = new AjaxParams();
                ajaxParams.put("submit", "comment_write");
                ajaxParams.put("type", Constant.sCommentType);
                ajaxParams.put("tid", sId);
                ajaxParams.put("aid", "-1");
                ajaxParams.put("content", sContent);
                // The timestamp is taken on the device at send time, not by the server.
                ajaxParams.put("time", Android.getTimeAll());

                Constant.finalHttp.post(Constant.LINK_API_COMMENT, ajaxParams, new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        Android.showToast(activity, t.toString());
                        // Clearing the box fires onTextChanged, which disables the send button
                        // again. The stored draft is cleared too, so reopening this article starts
                        // empty.
                        inputEditText.setText("");
                        sendButton.setVisibility(View.VISIBLE);
                        sendButton.startAnimation(Constant.alphaShowAnimation);
                        Constant.sharedPreferencesEditor.putString("sreadNewsInputEditText" + sId, "").commit();
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // The typed text is left in the box, so it can be sent again or saved as a
                        // draft on leaving.
                        Android.showToast(activity, "发送失败...");
                        sendButton.setVisibility(View.VISIBLE);
                        sendButton.startAnimation(Constant.alphaShowAnimation);
                    }
                });
            } else {
                Android.showToast(activity, Constant.resources.getString(R.string.sentence_input_empty));
            }
        } else {
            Android.showToastNet(activity);
        }

    }

    /**
     * Shared exit for the toolbar arrow, Back and a rightward fling.
     */
    private void returnActivity() {

        // The box is always saved, so an emptied box also replaces a draft stored earlier.
        Constant.sharedPreferencesEditor.putString("sreadNewsInputEditText" + sId, inputEditText.getText().toString()).commit();

        Android.finishActivity(activity);

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // e1 is the press and e2 the release. A start at x 600 and end at 350 gives 250 > 200, a
        // leftward fling that opens comments. A start at 100 and end at 400 gives -300 < -200 and
        // leaves the screen. Moves within 200 pixels either way do nothing.
        if (e1.getX() - e2.getX() > 200) {
            // Overwrites the intent field, so after this fling it no longer holds the launch
            // intent.
            intent = new Intent(activity, CommentActivity.class);
            intent.putExtra("Id", sId);
            intent.putExtra("Title", sTitle);
            intent.putExtra("Comment", sComment);
            Android.startActivity(activity, intent);
        } else if (e1.getX() - e2.getX() < -200) {
            returnActivity();
        }

        return false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the WebView reach the same detector, so the flings work there as well.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a night-mode change made elsewhere shows on return.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back saves the draft like the other exits; false is returned for every key, leaving the
        // event unhandled.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            returnActivity();
        }

        return false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before createControl looks up views, and createControl must run
        // before createEvent, which attaches listeners to those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_news);
        createControl();
        createEvent();
    }

}
