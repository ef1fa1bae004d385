/*
 * Shows a read-only page of the user's college, profession, class, name, sex and birthday, all
 * read from static fields of Constant. onCreate inflates the layout, then createControl binds the
 * views and fills them, then createEvent attaches the toolbar handler, which needs mToolbar to be
 * bound already. onResume toggles a night-mode label, and both the toolbar arrow and the back key
 * close the screen through Android.finishActivity.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

public class UserMoreActivity extends ActionBarActivity {

    /**
     * Set to this in createControl so the anonymous toolbar listener and the key handler can pass
     * the running instance to Android.finishActivity.
     */
    public static Activity activity;

    private Toolbar mToolbar;
    private TextView nightTextView;
    private TextView collegeTextView, professionalTextView, classTextView, nameTextView, sexTextView, birthdayTextView;

    private void createControl() {

        activity = this;

        mToolbar = (Toolbar) findViewById(R.id.userMoreToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_user_center) + " - " + Constant.resources.getString(R.string.normal_more));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        collegeTextView = (TextView) findViewById(R.id.userMoreCollegeTextView);
        professionalTextView = (TextView) findViewById(R.id.userMoreProfessionalTextView);
        classTextView = (TextView) findViewById(R.id.userMoreClassTextView);
        nameTextView = (TextView) findViewById(R.id.userMoreNameTextView);
        sexTextView = (TextView) findViewById(R.id.userMoreSexTextView);
        birthdayTextView = (TextView) findViewById(R.id.userMoreBirthdayTextView);

        // These values are copied once, at creation. Unlike the night label they are not read
        // again in onResume, so they show Constant as it stood when the screen opened.
        collegeTextView.setText(Constant.sUserCollege);
        professionalTextView.setText(Constant.sUserProfessional);
        classTextView.setText(Constant.sUserClass);
        nameTextView.setText(Constant.sUserName);
        sexTextView.setText(Constant.sUserSex);
        birthdayTextView.setText(Constant.sUserBirthday);

        nightTextView = (TextView) findViewById(R.id.userMoreNightTextView);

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
    protected void onResume() {
        super.onResume();

        // Checked on every resume rather than once, so a night-mode change made while this screen
        // was in the background applies when it comes back. GONE also removes the label from the
        // layout.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent mKeyEvent) {
        // Only the first back-key event closes the screen. Repeats from a held key have a nonzero
        // repeat count and are skipped.
        if (iKeyCode == KeyEvent.KEYCODE_BACK && mKeyEvent.getRepeatCount() == 0) {
            Android.finishActivity(activity);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_more);
        createControl();
        createEvent();
    }

}
