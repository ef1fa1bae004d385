/*
 * Shows an about page in a WebView whose title and source come from intent extras: with Model
 * "Local" it renders the bundled about.txt asset as HTML, and otherwise it loads the Link URL.
 * onCreate inflates the layout, then createControl reads the extras and configures the views, then
 * createEvent wires the toolbar back arrow. That order is needed because the listener uses
 * mToolbar, which createControl assigns.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

public class AboutActivity extends ActionBarActivity {

    /**
     * Set to this instance in createControl so the click listener and the key handler can pass it
     * to Android.finishActivity.
     */
    public static Activity activity;

    private Intent intent;
    private Bundle bundle;

    private String sModel;
    private String sTitle;
    private String sLink;

    private Toolbar mToolbar;
    private WebView mWebView;
    private TextView nightTextView;

    private void createControl() {
        activity = this;
        intent = getIntent();
        bundle = intent.getExtras();

        // The caller must supply Model, because sModel.equals is called on it directly below.
        sModel = bundle.getString("Model");
        sTitle = bundle.getString("Title");
        sLink = bundle.getString("Link");

        mToolbar = (Toolbar) findViewById(R.id.aboutToolbar);
        mToolbar.setTitle(sTitle);
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mWebView = (WebView) findViewById(R.id.aboutWebView);
        mWebView.setBackgroundColor(Constant.resources.getColor(R.color.white));
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBlockNetworkImage(false);

        nightTextView = (TextView) findViewById(R.id.aboutNightTextView);

        if (sModel.equals("Local")) {
            mWebView.loadData(Android.encodeHtml(
                    Android.getAssets("about.txt"))
                    , "text/html; charset=UTF-8", null);
        } else {
            mWebView.loadUrl(sLink);
        }

        // Night mode is read only once, at creation, and here the overlay is only ever made
        // visible.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        }
    }

    private void createEvent() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.finishActivity(activity);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first event of a held back key, so finishActivity
        // is called once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Android.finishActivity(activity);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        createControl();
        createEvent();
    }
}
