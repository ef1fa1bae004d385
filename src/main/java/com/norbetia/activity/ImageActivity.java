/*
 * Shows one zoomable image whose URL arrives as the "Link" intent extra. The image is loaded at
 * creation and revealed with a fade once a 2 s timer ends. A night-mode overlay is shown or hidden
 * on every resume from Constant.bSettingNight. The back key and the toolbar's navigation icon both
 * close the screen through Android.finishActivity.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.view.TouchImageView;

public class ImageActivity extends ActionBarActivity {

    public static Activity activity;
    private Toolbar mToolbar;
    private TouchImageView mImageView;
    private TextView nightTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        createControl();
        createEvent();
    }

    private void createControl() {
        activity = this;
        mToolbar = (Toolbar) findViewById(R.id.imageToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_image));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        mImageView = (TouchImageView) findViewById(R.id.imageImageView);
        nightTextView = (TextView) findViewById(R.id.imageTextView);
        // getExtras() must not be null, so the starting intent has to carry the "Link" extra.
        Constant.imageLoader.displayImage(getIntent().getExtras().getString("Link"), mImageView, false);
        setSupportActionBar(mToolbar);
        // Only onFinish does work: after 2000 ms the image view is made visible and faded in. The
        // 1000 ms ticks do nothing.
        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.startAnimation(Constant.alphaShowAnimation);
            }
        }.start();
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
        // A repeat count of 0 means a held back key finishes the screen only once. The method
        // returns false for every key without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Android.finishActivity(activity);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so a setting changed on another screen takes effect when the
        // user returns here.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

}
