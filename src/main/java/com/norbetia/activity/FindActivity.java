/*
 * A hub screen that links each of its text views to another screen or action. Most entries write a
 * log line and open the target activity through the Android helper. The schedule and grade entries
 * open only when the static edu-login flag is set or cached HTML exists in shared preferences;
 * otherwise they show a toast. The dork entry needs a one-time consent: the first tap shows a
 * confirm dialog, posts the consent to the server, and only on success stores a preference flag
 * and opens the screen. createControl must run before createEvent, because the listeners use the
 * views and the static activity it sets.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FindActivity extends ActionBarActivity {

    /**
     * Static reference to the most recently created instance; every listener below passes it as
     * the Context for intents, toasts and dialogs.
     */
    public static Activity activity;
    private TextView phoneTextView;
    private TextView dorkTextView;
    private TextView loveTextView;
    private TextView moreTextView;
    private TextView newsTextView;
    private TextView eduTextView;
    private TextView eduScheduleTextView;
    private TextView eduGradeTextView;
    private TextView shakeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);
        // Order matters: createEvent attaches listeners to views that are looked up here, so
        // calling it first would dereference null fields.
        createControl();
        createEvent();
    }

    private void createControl() {
        // Assigned before any listener exists, so a click can never see a null context from this
        // instance.
        activity = this;
        phoneTextView = (TextView) findViewById(R.id.findPhoneTextView);
        newsTextView = (TextView) findViewById(R.id.findNewsTextView);
        dorkTextView = (TextView) findViewById(R.id.findDorkTextView);
        loveTextView = (TextView) findViewById(R.id.findLoveTextView);
        shakeTextView = (TextView) findViewById(R.id.findEduShakeTextView);
        eduTextView = (TextView) findViewById(R.id.findEduTextView);
        eduGradeTextView = (TextView) findViewById(R.id.findEduGradeTextView);
        eduScheduleTextView = (TextView) findViewById(R.id.findEduScheduleTextView);
        moreTextView = (TextView) findViewById(R.id.findMoreTextView);

    }

    private void createEvent() {
        eduTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.writeLog("成功 - 使用教务系统");
                Android.startActivity(activity, new Intent(activity, EduActivity.class));
            }
        });

        eduScheduleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two ways in: a live login in this session, or schedule HTML cached under
                // "sEduScheduleHtml". A missing key yields the default empty string, which counts
                // as nothing cached and gives the not-logged-in toast.
                if (Constant.bUserLoginEdu) {
                    Android.writeLog("成功 - 查看个人课表");
                    Android.startActivity(activity, new Intent(activity, EduScheduleActivity.class));
                } else {
                    String html = Constant.sharedPreferences.getString("sEduScheduleHtml", "");
                    if (html.isEmpty()) {
                        Android.showToast(activity, Constant.resources.getString(R.string.sentence_no_login_edu));
                    } else {
                        Android.writeLog("成功 - 查看个人课表");
                        Android.startActivity(activity, new Intent(activity, EduScheduleActivity.class));
                    }
                }
            }
        });

        eduGradeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the schedule entry, but the cache is read from "sEduGradeHtml".
                if (Constant.bUserLoginEdu) {
                    Android.writeLog("成功 - 查看个人成绩");
                    Android.startActivity(activity, new Intent(activity, EduGradeActivity.class));
                } else {
                    String html = Constant.sharedPreferences.getString("sEduGradeHtml", "");
                    if (html.isEmpty()) {
                        Android.showToast(activity, Constant.resources.getString(R.string.sentence_no_login_edu));
                    } else {
                        Android.writeLog("成功 - 查看个人成绩");
                        Android.startActivity(activity, new Intent(activity, EduGradeActivity.class));
                    }
                }
            }
        });

        loveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.writeLog("成功 - 打开了表白墙");
                Android.startActivity(activity, new Intent(activity, LoveActivity.class));
            }
        });

        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only navigation entry here that writes no log line before opening its
                // screen.
                Android.startActivity(activity, new Intent(activity, PhoneActivity.class));
            }
        });

        shakeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.writeLog("成功 - 打开了摇一摇");
                Android.startActivity(activity, new Intent(activity, ShakeActivity.class));
            }
        });

        dorkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The consent flag defaults to false, so the first tap always goes through the
                // confirm dialog below.
                if (Constant.sharedPreferences.getBoolean("bDorkProtocol", false)) {
                    Android.writeLog("成功 - 查看谁是学霸");
                    Android.startActivity(activity, new Intent(activity, DorkActivity.class));
                } else {
                    String title = Constant.resources.getString(R.string.sentence_confirm_choose);
                    String content = Constant.resources.getString(R.string.sentence_share_grade);
                    // This listener runs when the dialog's confirm action is pressed. It closes
                    // the query dialog, shows a progress dialog, and posts the consent request;
                    // both callbacks then cancel whatever Constant.dialog holds.
                    Android.showDialogQuery(activity, title, content, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Constant.dialog.cancel();
                            Android.showDialogProgress(activity);
                            AjaxParams ajaxParams = new AjaxParams();
                            // The server receives the single field submit=dork_set_confirm at
                            // LINK_API_DORK.
                            ajaxParams.put("submit", "dork_set_confirm");
                            Constant.finalHttp.post(Constant.LINK_API_DORK, ajaxParams, new AjaxCallBack<Object>() {
                                @Override
                                public void onSuccess(Object o) {
                                    super.onSuccess(o);
                                    Constant.dialog.cancel();
                                    Android.writeLog("成功 - 查看谁是学霸");
                                    Android.startActivity(activity, new Intent(activity, DorkActivity.class));
                                    // The flag is stored only after a successful reply, so a
                                    // failed request leaves it false and the next tap asks again.
                                    // commit writes synchronously.
                                    Constant.sharedPreferencesEditor.putBoolean("bDorkProtocol", true).commit();
                                }

                                @Override
                                public void onFailure(Throwable t, int errorNo, String strMsg) {
                                    super.onFailure(t, errorNo, strMsg);
                                    // On failure nothing is stored and only a generic error toast
                                    // is shown.
                                    Constant.dialog.cancel();
                                    Android.showToastUnknown(activity);
                                }
                            });
                        }
                    });
                }
            }
        });

        newsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.writeLog("成功 - 查看校园新闻");
                Android.startActivity(activity, new Intent(activity, NewsActivity.class));
            }
        });

        moreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a fixed toast and opens nothing.
                Android.showToast(activity, "敬请期待");
            }
        });

    }
}
