/*
 * Runs the startup screen: it fills the shared Constant holder with resources, preferences, HTTP
 * clients, animations and saved settings, then works through a chain of server requests before it
 * opens MainActivity. The chain is getDataSystem, then getDataLink, then getDataPost. Each step
 * moves on only when its response passes a check, and it retries itself two seconds after a
 * failure. Once the post list arrives, a saved login goes straight to userLogin; otherwise the
 * login panel appears. userLogin has two paths: a first-time path logs in to the school site and
 * registers the user with the app API, then calls userLogin again; the saved path loads the
 * profile and starts MainActivity.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.internal.widget.TintCheckBox;
import android.support.v7.internal.widget.TintEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.ImageLoader;
import com.norbetia.view.RectangleButton;

import java.util.Vector;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every network result is written into static Constant fields rather than kept on the activity, so
 * the activity holds only its views and the handler.
 */
public class LoadActivity extends Activity {

    //声明控件
    public static Activity activity;
    private WebView loadWebView;
    /**
     * mRelativeLayout is the status area that opens Wi-Fi settings when tapped offline;
     * loginRelativeLayout is made visible and faded in only when the user must type credentials.
     */
    private RelativeLayout mRelativeLayout, loginRelativeLayout;
    /**
     * mTextView shows the loading or no-network status; protocolTextView opens the user protocol
     * dialog.
     */
    private TextView mTextView, protocolTextView;
    private TintEditText usernameEditTextView, passwordEditTextView;
    private TintCheckBox protocolCheckBox;
    /**
     * The button's enabled state follows the three-part rule in createEvent, and its visibility is
     * switched off while a first-time login request is pending.
     */
    private RectangleButton loginButton;

    //Handler线程
    private Handler mHandler = new Handler() {
        // The handler is created when the activity is constructed on the main thread, so this
        // method runs on the main thread even when the message comes from the background polling
        // thread.
        @Override
        public void handleMessage(Message message) {
            // Only what 0 is handled: the network-wait thread sends it once, and any other value
            // is ignored.
            switch (message.what) {
                //有网重新执行
                case 0:
                    // Resets the status text from no-network to loading before the startup chain
                    // restarts from its first request.
                    mTextView.setText(Constant.resources.getString(R.string.sentence_loading));
                    getDataSystem();
                    break;
            }
        }
    };

    /**
     * 创建控件
     */
    private void createControl() {
        //实例化对象
        activity = LoadActivity.this;
        // Stored first because nearly every later step and callback reads its strings through
        // Constant.resources.
        Constant.resources = getResources();
        Constant.sharedPreferences = getSharedPreferences(Constant.SYSTEM_NAME_SHARED, Context.MODE_PRIVATE);
        // One editor is created here and shared; the login callback later writes the saved
        // credentials through it.
        Constant.sharedPreferencesEditor = Constant.sharedPreferences.edit();
        // Two clients are kept: this UTF-8 one for the app server, and a GBK one (eduFinalHttp)
        // used here only for the school login and info pages; both time out after 5000 ms.
        Constant.finalHttp = new FinalHttp();
        Constant.finalHttp.configCharset("UTF-8");
        Constant.finalHttp.configTimeout(5000);
        Constant.eduFinalHttp = new FinalHttp();
        Constant.eduFinalHttp.configCharset("GBK");
        Constant.eduFinalHttp.configTimeout(5000);

        // Fade-in goes from 0.1 to full opacity and fade-out from full to 0, each over 500 ms;
        // these shared objects are reused by every show and hide below.
        Constant.alphaShowAnimation = new AlphaAnimation(0.1f, 1.0f);
        Constant.alphaShowAnimation.setDuration(500);
        Constant.alphaGoneAnimation = new AlphaAnimation(1.0f, 0.0f);
        Constant.alphaGoneAnimation.setDuration(500);
        Constant.imageLoader = new ImageLoader(activity);

        // Twenty border drawables are built from eleven colour resources: indexes 0 to 10 use each
        // colour once, 11 to 14 repeat 0 to 3, 15 repeats 10, and 16 to 19 repeat 0 to 3 again, so
        // for example index 13 gets the same resource as index 2.
        Constant.drawableBorder = new Drawable[20];
        Constant.drawableBorder[0] = Constant.resources.getDrawable(R.drawable.border_color_bohelv);
        Constant.drawableBorder[1] = Constant.resources.getDrawable(R.drawable.border_color_cheng);
        Constant.drawableBorder[2] = Constant.resources.getDrawable(R.drawable.border_color_cyan);
        Constant.drawableBorder[3] = Constant.resources.getDrawable(R.drawable.border_color_fen);
        Constant.drawableBorder[4] = Constant.resources.getDrawable(R.drawable.border_color_huang);
        Constant.drawableBorder[5] = Constant.resources.getDrawable(R.drawable.border_color_kafei);
        Constant.drawableBorder[6] = Constant.resources.getDrawable(R.drawable.border_color_lan);
        Constant.drawableBorder[7] = Constant.resources.getDrawable(R.drawable.border_color_lv);
        Constant.drawableBorder[8] = Constant.resources.getDrawable(R.drawable.border_color_molan);
        Constant.drawableBorder[9] = Constant.resources.getDrawable(R.drawable.border_color_tao);
        Constant.drawableBorder[10] = Constant.resources.getDrawable(R.drawable.border_color_tuhuang);
        Constant.drawableBorder[11] = Constant.resources.getDrawable(R.drawable.border_color_bohelv);
        Constant.drawableBorder[12] = Constant.resources.getDrawable(R.drawable.border_color_cheng);
        Constant.drawableBorder[13] = Constant.resources.getDrawable(R.drawable.border_color_cyan);
        Constant.drawableBorder[14] = Constant.resources.getDrawable(R.drawable.border_color_fen);
        Constant.drawableBorder[15] = Constant.resources.getDrawable(R.drawable.border_color_tuhuang);
        Constant.drawableBorder[16] = Constant.resources.getDrawable(R.drawable.border_color_bohelv);
        Constant.drawableBorder[17] = Constant.resources.getDrawable(R.drawable.border_color_cheng);
        Constant.drawableBorder[18] = Constant.resources.getDrawable(R.drawable.border_color_cyan);
        Constant.drawableBorder[19] = Constant.resources.getDrawable(R.drawable.border_color_fen);

        // When a key is missing, night, image and font default to off and refresh and update
        // default to on.
        Constant.bSettingNight = Constant.sharedPreferences.getBoolean("bSettingNight", false);
        Constant.bSettingImage = Constant.sharedPreferences.getBoolean("bSettingImage", false);
        Constant.bSettingFont = Constant.sharedPreferences.getBoolean("bSettingFont", false);
        Constant.bSettingRefresh = Constant.sharedPreferences.getBoolean("bSettingRefresh", true);
        Constant.bSettingUpdate = Constant.sharedPreferences.getBoolean("bSettingUpdate", true);
        // The device model is sent with every login request to the app API.
        Constant.sPhoneModel = Build.MODEL;

        // The post vectors are reset to empty here because getDataPost only ever appends to them.
        Constant.vSchoolPostPara = new Vector<>();
        Constant.vSchoolPostValue = new Vector<>();
        Constant.vSchoolPostMark = new Vector<>();
        // The edu flag is cleared on every start and is never read from preferences.
        Constant.bUserLoginEdu = false;
        // Saved login state: when the keys are absent, the username and password default to the
        // literal string "null", not to a Java null.
        Constant.bUserLogin = Constant.sharedPreferences.getBoolean("bUserLogin", false);
        Constant.sUserUsername = Constant.sharedPreferences.getString("sUserUsername", "null");
        Constant.sUserPassword = Constant.sharedPreferences.getString("sUserPassword", "null");

        mRelativeLayout = (RelativeLayout) findViewById(R.id.loadRelativeLayout);
        mTextView = (TextView) findViewById(R.id.loadTextView);
        loginRelativeLayout = (RelativeLayout) findViewById(R.id.loadLoginRelativeLayout);
        usernameEditTextView = (TintEditText) findViewById(R.id.loadLoginUsernameEditText);
        passwordEditTextView = (TintEditText) findViewById(R.id.loadLoginPasswordEditText);
        protocolTextView = (TextView) findViewById(R.id.loadLoginProtocolTextView);
        protocolCheckBox = (TintCheckBox) findViewById(R.id.loadLoginProtocolCheckBox);
        loginButton = (RectangleButton) findViewById(R.id.loadLoginButton);
        // Disabled at start; only the listeners in createEvent enable it.
        loginButton.setEnabled(false);
        loadWebView = (WebView) findViewById(R.id.loadWebView);

        // The WebView uses GBK as its default text encoding, has JavaScript, DOM storage and
        // database enabled, bypasses the cache, blocks network images and lays out in a single
        // column.
        loadWebView.getSettings().setDefaultTextEncodingName("GBK");
        loadWebView.getSettings().setDomStorageEnabled(true);
        loadWebView.getSettings().setDatabaseEnabled(true);
        loadWebView.getSettings().setLoadWithOverviewMode(true);
        loadWebView.getSettings().setUseWideViewPort(true);
        loadWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        loadWebView.getSettings().setJavaScriptEnabled(true);
        loadWebView.getSettings().setSupportZoom(true);
        loadWebView.getSettings().setBuiltInZoomControls(true);
        loadWebView.getSettings().setBlockNetworkImage(true);
        loadWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        loadWebView.loadUrl("http://m.qzone.com/profile?hostuin=10000001&no_topbar=1&srctype=10&stat=&g_f=2000000209#mine?res_uin=10000001&ticket=");

        //判断当前是否有网
        if (Android.isNetworkConnected(activity)) {
            // When online, the startup chain begins at once on the main thread.
            getDataSystem();
        } else {
            // When offline, the no-network message is shown and a background thread waits for
            // connectivity.
            mTextView.setText(Constant.resources.getString(R.string.sentence_no_network));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Polls once a second with no upper bound, so the thread lives until a
                        // network appears or it is interrupted.
                        while (!Android.isNetworkConnected(activity)) {
                            Thread.sleep(1000);
                        }
                        // Hands off through the handler instead of calling getDataSystem directly,
                        // because mTextView may only be changed on the main thread.
                        Message mMessage = mHandler.obtainMessage();
                        mMessage.what = 0;
                        mMessage.sendToTarget();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    /**
     * 创建事件
     */
    private void createEvent() {
        // The dialog takes its body from the protocol.txt asset, and its button cancels the dialog
        // held in Constant.dialog.
        protocolTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.showDialogQuery(activity
                        , Constant.resources.getString(R.string.normal_user_protocol)
                        , Android.getAssets("protocol.txt")
                        , new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Constant.dialog.cancel();
                            }
                        });
            }
        });

        // All three listeners apply the same rule: the button is enabled only when both fields are
        // non-empty and the box is checked. For example, username "a", an empty password and a
        // checked box give a disabled button. Each listener rechecks all three inputs, so the
        // order of the user's edits does not matter.
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (usernameEditTextView.getText().toString().length() != 0
                        && passwordEditTextView.getText().toString().length() != 0
                        && protocolCheckBox.isChecked()) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        passwordEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (usernameEditTextView.getText().toString().length() != 0
                        && passwordEditTextView.getText().toString().length() != 0
                        && protocolCheckBox.isChecked()) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same rule, triggered by edits to the username.
        usernameEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (usernameEditTextView.getText().toString().length() != 0
                        && passwordEditTextView.getText().toString().length() != 0
                        && protocolCheckBox.isChecked()) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The panel holding this button is shown only after Constant.bUserLogin has become false,
        // so userLogin always takes the first-time school-site path from here.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameEditTextView.getText().toString();
                final String password = passwordEditTextView.getText().toString();
                // Emptiness is checked before length, so an empty field gets the empty-input
                // message rather than the username error.
                if (!username.isEmpty() && !password.isEmpty()) {
                    // The username must be exactly 11 characters: a 10-character entry only shows
                    // a toast and sends no request.
                    if (username.length() != 11) {
                        Android.showToast(activity, Constant.resources.getString(R.string.sentence_error_username));
                    } else {
                        // Credentials are copied into Constant only after validation, because
                        // userLogin reads them from there, not from the fields.
                        Constant.sUserUsername = username;
                        Constant.sUserPassword = password;
                        userLogin();
                    }
                } else {
                    Android.showToast(activity, Constant.resources.getString(R.string.sentence_error_empty));
                }
            }
        });

        // Tapping the status area opens Wi-Fi settings only while offline; once connected, a tap
        // does nothing.
        mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Android.isNetworkConnected(activity)) {
                    Android.openSettingWifi(activity);
                }
            }
        });
    }

    /**
     * 读取程序的服务器发布状态
     */
    private void getDataSystem() {
        // Acts as a version gate: the response body must contain the marker "V4.0:1" for startup
        // to continue.
        Constant.finalHttp.get(Constant.LINK_WEB_SYSTEM, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                // A plain substring test, so the marker passes wherever it appears in the body.
                if (o.toString().contains("V4.0:1")) {
                    getDataLink();
                } else {
                    // Any other body shows a dialog whose button opens LINK_WEB_SIDE and finishes
                    // the activity, so MainActivity is never reached.
                    Android.showDialogQuery(activity
                            , Constant.resources.getString(R.string.sentence_go_homepage)
                            , Constant.resources.getString(R.string.sentence_version_no_use)
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Android.openURL(activity, Constant.LINK_WEB_SIDE);
                                    Constant.dialog.cancel();
                                    LoadActivity.this.finish();
                                }
                            });
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Android.showToast(activity, Constant.resources.getString(R.string.sentence_failure_get_link));
                // CountDownTimer(2000, 1000) ignores its ticks and fires onFinish after 2 s, which
                // retries; retries go on without limit while failures continue.
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        getDataSystem();
                    }
                }.start();
            }
        });
    }

    /**
     * 获取相关链接
     */
    private void getDataLink() {
        // Asks the app API for the link list (submit=system_read_list): h2 texts carry values in a
        // fixed order, and the h3 text carries notes.
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "system_read_list");

        Constant.finalHttp.post(Constant.LINK_API_SYSTEM, ajaxParams, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                Vector<String> vValue = new Vector<>();
                Vector<String> vMark = new Vector<>();

                Document mDocument = Jsoup.parse(o.toString());
                Elements mElements = mDocument.getElementsByTag("h2");
                // Texts are collected in document order, which is what gives each index below its
                // meaning.
                for (Element mElement : mElements) {
                    vValue.add(mElement.text());
                }
                mElements = mDocument.getElementsByTag("h3");
                for (Element mElement : mElements) {
                    vMark.add(mElement.text());
                }

                // A non-empty h2 list counts as valid. Position 0 is the version, 1 and 2 are
                // download links, and 3 to 7 are school endpoints; the first h3 is the update
                // content. Once any h2 exists, at least eight h2 and one h3 are required.
                if (vValue.size() != 0) {
                    Constant.sSystemVersion = vValue.get(0);
                    Constant.sLinkDownServer = vValue.get(1);
                    Constant.sLinkDownBaiDu = vValue.get(2);
                    Constant.sSchoolLinkLogin = vValue.get(3);
                    Constant.sSchoolLinkInfo = vValue.get(4);
                    Constant.sSchoolLinkGrade = vValue.get(5);
                    Constant.sSchoolLinkSchedule = vValue.get(6);
                    Constant.sSchoolLinkModify = vValue.get(7);
                    Constant.sUpdateContent = vMark.get(0);
                    // The next stage runs only after the school links are set, because userLogin
                    // reads sSchoolLinkLogin and sSchoolLinkInfo.
                    getDataPost();
                } else {
                    // An empty list is requested again at once, with no 2 s pause, unlike the
                    // failure path below.
                    getDataLink();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Android.showToast(activity, Constant.resources.getString(R.string.sentence_failure_get_link));
                // After a network failure, the link list is requested again 2 s later.
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        getDataLink();
                    }
                }.start();
            }
        });
    }

    /**
     * 获取校园发布
     */
    private void getDataPost() {
        // Requests the campus post list (submit=post_read_list): the texts of all h1, h2 and h3
        // elements are appended in document order to the para, value and mark vectors.
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "post_read_list");

        Constant.finalHttp.post(Constant.LINK_API_POST, ajaxParams, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                Document mDocument = Jsoup.parse(o.toString());
                Elements mElements = mDocument.getElementsByTag("h1");
                for (Element mElement : mElements) {
                    Constant.vSchoolPostPara.add(mElement.text());
                }
                mElements = mDocument.getElementsByTag("h2");
                for (Element mElement : mElements) {
                    Constant.vSchoolPostValue.add(mElement.text());
                }
                mElements = mDocument.getElementsByTag("h3");
                for (Element mElement : mElements) {
                    Constant.vSchoolPostMark.add(mElement.text());
                }

                // Success means at least one h1 was found; the vectors are only appended to, so a
                // retried call adds to any entries already there.
                if (Constant.vSchoolPostPara.size() != 0) {
                    // A saved login skips the panel and goes straight to userLogin, which takes
                    // its saved path.
                    if (Constant.bUserLogin) {
                        userLogin();
                    } else {
                        // Without a saved login, the panel fades in for the user to type
                        // credentials.
                        loginRelativeLayout.setVisibility(View.VISIBLE);
                        loginRelativeLayout.startAnimation(Constant.alphaShowAnimation);
                    }
                } else {
                    // An empty list is treated like a network failure: a toast, then a retry 2 s
                    // later.
                    Android.showToast(activity, Constant.resources.getString(R.string.sentence_failure_get_post));
                    new CountDownTimer(2000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            getDataPost();
                        }
                    }.start();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Android.showToast(activity, Constant.resources.getString(R.string.sentence_failure_get_post));
                // After a network failure, the post list is requested again 2 s later with the
                // same parameters.
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        getDataPost();
                    }
                }.start();
            }
        });
    }

    /**
     * 登录逻辑
     */
    private void userLogin() {
        // Each call replaces both clients with new instances that have the same charset and
        // timeout as in createControl.
        Constant.finalHttp = new FinalHttp();
        Constant.finalHttp.configCharset("UTF-8");
        Constant.finalHttp.configTimeout(5000);
        Constant.eduFinalHttp = new FinalHttp();
        Constant.eduFinalHttp.configCharset("GBK");
        Constant.eduFinalHttp.configTimeout(5000);

        // This block catches only exceptions raised while the requests are being built; the
        // callbacks run later and are outside it.
        try {
            // True means the saved path, using stored credentials against the app API; false means
            // the first-time path through the school site.
            if (Constant.bUserLogin) {

                // An empty login link, or the literal "null", counts as links not loaded: a
                // generic toast is shown and onCreate runs again, which rebuilds the screen and
                // restarts the startup chain.
                if (Constant.sSchoolLinkLogin.isEmpty() || Constant.sSchoolLinkLogin.equals("null")) {
                    Android.showToastUnknown(activity);
                    LoadActivity.this.onCreate(new Bundle());
                } else {
                    // Sends the stored credentials with submit=user_login_main, plus the system
                    // type, device model, app version and the current time from
                    // Android.getTimeAll.
                    AjaxParams ajaxParams = new AjaxParams();
                    ajaxParams.put("submit", "user_login_main");
                    ajaxParams.put("username", Constant.sUserUsername);
                    ajaxParams.put("password", Constant.sUserPassword);
                    ajaxParams.put("system", Constant.SYSTEM_TYPE);
                    ajaxParams.put("model", Constant.sPhoneModel);
                    ajaxParams.put("version", Constant.SYSTEM_VERSION);
                    ajaxParams.put("time", Android.getTimeAll());

                    Constant.finalHttp.post(Constant.LINK_API_USER, ajaxParams, new AjaxCallBack<Object>() {
                        @Override
                        public void onSuccess(Object o) {
                            super.onSuccess(o);
                            // A body containing the normal_error string counts as a rejection: the
                            // in-memory flag is cleared and the panel is shown so the user can
                            // type the credentials again.
                            if (o.toString().contains(Constant.resources.getString(R.string.normal_error))) {
                                Android.showToast(activity, Constant.resources.getString(R.string.sentence_error_school_info));
                                Constant.bUserLogin = false;
                                loginRelativeLayout.setVisibility(View.VISIBLE);
                                loginRelativeLayout.startAnimation(Constant.alphaShowAnimation);
                            } else {
                                // The profile comes from tags h1 to h15, which Jsoup matches by
                                // name even beyond h6. Each loop keeps the text of the last
                                // matching element, and a missing tag leaves the earlier Constant
                                // value unchanged.
                                Document mDocument = Jsoup.parse(o.toString());
                                Elements mElements = mDocument.getElementsByTag("h1");
                                for (Element mElement : mElements) {
                                    Constant.sUserProvince = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h2");
                                for (Element mElement : mElements) {
                                    Constant.sUserCity = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h3");
                                for (Element mElement : mElements) {
                                    Constant.sUserCollege = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h4");
                                for (Element mElement : mElements) {
                                    Constant.sUserProfessional = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h5");
                                for (Element mElement : mElements) {
                                    Constant.sUserClass = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h6");
                                for (Element mElement : mElements) {
                                    Constant.sUserName = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h7");
                                for (Element mElement : mElements) {
                                    Constant.sUserNickname = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h8");
                                for (Element mElement : mElements) {
                                    Constant.sUserHead = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h9");
                                for (Element mElement : mElements) {
                                    Constant.sUserEmail = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h10");
                                for (Element mElement : mElements) {
                                    Constant.sUserPhone = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h11");
                                for (Element mElement : mElements) {
                                    Constant.sUserSex = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h12");
                                for (Element mElement : mElements) {
                                    Constant.sUserBirthday = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h13");
                                for (Element mElement : mElements) {
                                    Constant.sUserProfile = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h14");
                                for (Element mElement : mElements) {
                                    Constant.sUserVisibility = mElement.text();
                                }
                                mElements = mDocument.getElementsByTag("h15");
                                for (Element mElement : mElements) {
                                    Constant.sUserStatus = mElement.text();
                                }

                                // Finishing after the start removes the load screen from the back
                                // stack.
                                Android.startActivity(activity, new Intent(activity, MainActivity.class));
                                activity.finish();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            // Only the in-memory flag is cleared; the saved preference keeps its
                            // value, so the next start tries the saved login again.
                            Constant.bUserLogin = false;
                            Android.showToast(activity, Constant.resources.getString(R.string.sentence_login_failure_api_error));
                            loginRelativeLayout.setVisibility(View.VISIBLE);
                            loginRelativeLayout.startAnimation(Constant.alphaShowAnimation);
                        }
                    });
                }
            } else {
                // The button is hidden while the request is pending, and every failure below shows
                // it again.
                loginButton.setVisibility(View.GONE);
                loginButton.startAnimation(Constant.alphaGoneAnimation);
                // Posts to the school login URL with the GBK client, using the parameters built by
                // Android.deCodeAjaxParams.
                Constant.eduFinalHttp.post(Constant.sSchoolLinkLogin
                        , Android.deCodeAjaxParams()
                        , new AjaxCallBack<Object>() {
                            @Override
                            public void onSuccess(Object o) {
                                super.onSuccess(o);
                                // A body containing the normal_check string means the school site
                                // refused the credentials; the button comes back without a fade.
                                if (o.toString().contains(Constant.resources.getString(R.string.normal_check))) {
                                    loginButton.setVisibility(View.VISIBLE);
                                    Android.showToast(activity, Constant.resources.getString(R.string.sentence_error_login));
                                } else {
                                    // Any other body counts as logged in, and the student info
                                    // page is fetched with the same GBK client.
                                    Constant.eduFinalHttp.get(Constant.sSchoolLinkInfo, new AjaxCallBack<Object>() {
                                        @Override
                                        public void onSuccess(Object o) {
                                            super.onSuccess(o);
                                            try {
                                                Vector<String> info = new Vector<String>();
                                                int j = 0;
                                                Document mDocument = Jsoup.parse(o.toString());
                                                Elements mElements = mDocument.getElementsByTag("td");
                                                for (Element mElement : mElements) {
                                                    info.add(mElement.text());
                                                }

                                                // Cells 3, 4 and 6 give college, major and class,
                                                // each with its first three characters dropped: a
                                                // 9-character cell becomes substring(3, 9), its last
                                                // six characters. Fewer than seven cells, or a cell
                                                // shorter than three characters, throws and lands in
                                                // the catch below.
                                                Constant.sUserCollege = info.get(3).substring(3, info.get(3).length());
                                                Constant.sUserProfessional = info.get(4).substring(3, info.get(4).length());
                                                Constant.sUserClass = info.get(6).substring(3, info.get(6).length());

                                                Elements mInputElements = mDocument.select("input");
                                                // Counter j picks inputs by position: index 2 is the
                                                // name, 3 the sex, 5 the birthday. j is incremented
                                                // after the checks and the loop stops at 5, so
                                                // indexes 0, 1 and 4 are skipped.
                                                for (Element mElement : mInputElements) {
                                                    if (j == 2) {
                                                        Constant.sUserName = mElement.attr("value");
                                                    }
                                                    if (j == 3) {
                                                        Constant.sUserSex = mElement.attr("value");
                                                    }
                                                    if (j == 5) {
                                                        Constant.sUserBirthday = mElement.attr("value");
                                                        break;
                                                    }
                                                    j++;
                                                }

                                                // Sex must equal one of the two expected values;
                                                // this serves as the check that the info page parsed
                                                // as expected before anything is sent.
                                                if (Constant.sUserSex.equals("男") || Constant.sUserSex.equals("女")) {
                                                    // Registers the scraped profile with the app API
                                                    // (submit=user_login_edu), together with the
                                                    // credentials and device details.
                                                    AjaxParams ajaxParams = new AjaxParams();
                                                    ajaxParams.put("submit", "user_login_edu");
                                                    ajaxParams.put("username", Constant.sUserUsername);
                                                    ajaxParams.put("password", Constant.sUserPassword);
                                                    ajaxParams.put("college", Constant.sUserCollege);
                                                    ajaxParams.put("professional", Constant.sUserProfessional);
                                                    ajaxParams.put("class", Constant.sUserClass);
                                                    ajaxParams.put("name", Constant.sUserName);
                                                    ajaxParams.put("sex", Constant.sUserSex);
                                                    ajaxParams.put("birthday", Constant.sUserBirthday);
                                                    ajaxParams.put("system", Constant.SYSTEM_TYPE);
                                                    ajaxParams.put("model", Constant.sPhoneModel);
                                                    ajaxParams.put("time", Android.getTimeAll());
                                                    ajaxParams.put("version", Constant.SYSTEM_VERSION);
                                                    Constant.finalHttp.post(Constant.LINK_API_USER, ajaxParams, new AjaxCallBack<Object>() {
                                                        @Override
                                                        public void onSuccess(Object o) {
                                                            super.onSuccess(o);
                                                            // On the normal_success string, the flag and
                                                            // credentials are saved (commit writes
                                                            // synchronously) and userLogin runs again. With the
                                                            // flag now true, it takes the saved path, loads the
                                                            // full profile and opens MainActivity.
                                                            if (o.toString().contains(Constant.resources.getString(R.string.normal_success))) {
                                                                Constant.bUserLogin = true;
                                                                Constant.sharedPreferencesEditor.putBoolean("bUserLogin", true);
                                                                Constant.sharedPreferencesEditor.putString("sUserUsername", Constant.sUserUsername);
                                                                Constant.sharedPreferencesEditor.putString("sUserPassword", Constant.sUserPassword);
                                                                Constant.sharedPreferencesEditor.commit();
                                                                userLogin();
                                                            } else {
                                                                // Any other body shows a generic toast and brings
                                                                // the button back so the user can retry.
                                                                Android.showToastUnknown(activity);
                                                                loginButton.setVisibility(View.VISIBLE);
                                                                loginButton.startAnimation(Constant.alphaShowAnimation);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                                                            super.onFailure(t, errorNo, strMsg);
                                                            Android.showToast(activity, Constant.resources.getString(R.string.sentence_login_failure_api_error));
                                                            loginButton.setVisibility(View.VISIBLE);
                                                            loginButton.startAnimation(Constant.alphaShowAnimation);
                                                        }
                                                    });
                                                } else {
                                                    Android.showToast(activity, Constant.resources.getString(R.string.sentence_login_edu_info_error));
                                                    loginButton.setVisibility(View.VISIBLE);
                                                    loginButton.startAnimation(Constant.alphaShowAnimation);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                loginButton.setVisibility(View.VISIBLE);
                                                loginButton.startAnimation(Constant.alphaShowAnimation);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                                            super.onFailure(t, errorNo, strMsg);
                                            // A failed info-page request shows the school-info
                                            // error and brings the button back.
                                            Android.showToast(activity, Constant.resources.getString(R.string.sentence_error_school_info));
                                            loginButton.setVisibility(View.VISIBLE);
                                            loginButton.startAnimation(Constant.alphaShowAnimation);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Throwable t, int errorNo, String strMsg) {
                                super.onFailure(t, errorNo, strMsg);
                                // A failed school-login request shows the API error toast and
                                // brings the button back.
                                Android.showToast(activity, Constant.resources.getString(R.string.sentence_login_failure_api_error));
                                loginButton.setVisibility(View.VISIBLE);
                                loginButton.startAnimation(Constant.alphaShowAnimation);
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only failures while building requests reach here; the button stays in whatever state
            // it was in.
            Android.showToast(activity, Constant.resources.getString(R.string.sentence_login_error));
        }
    }

    /**
     * Order matters: the layout must be set before createControl looks up the views, and
     * createEvent runs last because its listeners attach to those view fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load);
        createControl();
        createEvent();
    }

}
