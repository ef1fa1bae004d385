/*
 * Shows another user's profile from intent extras and lets the current user chat with, add or
 * remove them as a friend. createControl reads Uid, Name, Head, Sex and Class from the extras,
 * fills the header and calls checkFriend. That reply decides whether the add or the delete button
 * shows, and a successful reply also goes on to getUserInfo, whose HTML handlerUserInfo parses
 * into nickname, profile, email and phone before revealing the scroll view. Add and delete each
 * ask for confirmation, show a progress dialog, post to the friend API and swap the two buttons
 * when the reply contains the success text.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.view.RectangleButton;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//好友资料
public class UserFriendActivity extends ActionBarActivity {

    private Activity activity; //局部注入
    private Bundle bundle;
    private Intent intent;

    private Toolbar mToolbar;
    private ScrollView mScrollView;
    private ImageView headImageView, sexImageView;
    private TextView nameTextView, classTextView, nightTextView; //名称、班级、夜间模式
    private TextView nickNameTextView, profileTextView; //昵称、简介
    private TextView emailTextView, phoneTextView; //邮箱、电话
    private RectangleButton sendButton, addButton, delButton; //聊天、添加、删除

    /**
     * Start empty and are overwritten from the extras in createControl; the chat, add, delete and
     * profile handlers reuse them afterwards.
     */
    private String sUid = "";
    private String sHead = "";
    private String sName = "";
    private String sClass = "";
    private String sSex = "";

    private void createControl() {
        activity = this; //局部注入

        intent = getIntent();
        bundle = intent.getExtras();
        // Uid identifies the other user in every request this screen makes and is forwarded to the
        // chat screen.
        sUid = bundle.getString("Uid");
        sName = bundle.getString("Name");
        sHead = bundle.getString("Head");
        sSex = bundle.getString("Sex");
        sClass = bundle.getString("Class");

        mToolbar = (Toolbar) findViewById(R.id.userFriendToolbar); //顶部工具栏
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_detailed_info));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mScrollView = (ScrollView) findViewById(R.id.userFriendScrollView);
        headImageView = (ImageView) findViewById(R.id.userFriendHeadImageView);
        nameTextView = (TextView) findViewById(R.id.userFriendNameTextView);
        sexImageView = (ImageView) findViewById(R.id.userFriendSexImageView);
        classTextView = (TextView) findViewById(R.id.userFriendClassTextView);
        nightTextView = (TextView) findViewById(R.id.userFriendNightTextView);

        nickNameTextView = (TextView) findViewById(R.id.userFriendNicknameTextView);
        profileTextView = (TextView) findViewById(R.id.userFriendProfileTextView);

        emailTextView = (TextView) findViewById(R.id.userFriendEmailTextView);
        phoneTextView = (TextView) findViewById(R.id.userFriendPhoneTextView);

        sendButton = (RectangleButton) findViewById(R.id.userFriendSendButton);
        addButton = (RectangleButton) findViewById(R.id.userFriendAddButton);
        delButton = (RectangleButton) findViewById(R.id.userFriendDelButton);

        Constant.imageLoader.displayImage(sHead, headImageView, false);

        nameTextView.setText(sName);
        //设置性别
        if (sSex.equals("男")) {
            // Only the exact male string selects the boy icon; every other Sex value falls to the
            // else branch and gets the girl icon.
            sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_boy));
        } else {
            sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_girl));
        }

        classTextView.setText(sClass);
        addButton.setTextColor(Constant.resources.getColor(R.color.backgroundTop)); //按钮文字颜色

        // Besides setting the buttons, this also starts the profile load, because checkFriend
        // calls getUserInfo on success.
        checkFriend(); //是否已添加好友
    }

    private void createEvent() {
        //查看大头像
        headImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Android.startActivity(activity, new Intent(
                        activity, ImageActivity.class).putExtra("Link", sHead));
            }
        });
        //发信息
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new local intent that shadows the intent field. Sid is sent as "0", and the
                // other user's extras are passed on unchanged.
                Intent intent = new Intent(activity, ChatOnlyActivity.class);
                intent.putExtra("Sid", "0");
                intent.putExtra("Uid", sUid);
                intent.putExtra("Name", sName);
                intent.putExtra("Head", sHead);
                intent.putExtra("Sex", sSex);
                intent.putExtra("Class", sClass);

                Android.startActivity(activity, intent);
            }
        });
        //删除
        delButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deletion runs only after the user confirms. The confirm handler cancels
                // Constant.dialog, shows a progress dialog, and then calls delFriend, whose
                // callbacks cancel Constant.dialog again when the reply arrives.
                Android.showDialogQuery(activity, Constant.resources.getString(R.string.sentence_confirm_choose),
                        Constant.resources.getString(R.string.sentence_confirm_del) + sName + "嘛？", new View.OnClickListener() {
                            public void onClick(View v) {
                                Constant.dialog.cancel();

                                Android.showDialogProgress(activity);

                                delFriend(); //删除好友
                            }
                        });
            }
        });
        //添加
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same confirmation flow as delete, ending in addFriend; the question text is
                // built from the confirm-add string plus the friend's name.
                Android.showDialogQuery(activity, Constant.resources.getString(R.string.sentence_confirm_choose),
                        Constant.resources.getString(R.string.sentence_confirm_add) + sName + "嘛？", new View.OnClickListener() {
                            public void onClick(View v) {
                                Constant.dialog.cancel();

                                Android.showDialogProgress(activity);

                                addFriend(); //添加好友
                            }
                        });
            }
        });
        //顶部工具栏
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Android.finishActivity(activity);
            }
        });
    }

    //返回键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press finishes the screen through Android.finishActivity, and
        // held-key repeats are ignored. The method returns false for every key, including back, so
        // the event is reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Android.finishActivity(activity);
        }
        return false;
    }

    //判断是否已有好友
    private void checkFriend() {
        // A reply of "1" means the two are already friends, so only delete shows; "0" shows only
        // add; any other text leaves both buttons as they were.
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "friend_check");
        ajaxParams.put("uid", sUid);

        Constant.finalHttp.post(Constant.LINK_API_FRIEND, ajaxParams, new AjaxCallBack<Object>() {
            public void onSuccess(Object o) {
                super.onSuccess(o);

                if (o.toString().equals("1")) {
                    addButton.setVisibility(View.GONE);
                    delButton.setVisibility(View.VISIBLE);
                } else if (o.toString().equals("0")) {
                    delButton.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                }

                // Called after every successful reply, whatever its text. On failure it is never
                // reached, so handlerUserInfo never runs and the scroll view is never made
                // visible.
                getUserInfo();
            }

            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Android.showToastUnknown(activity);
            }
        });
    }

    //增加好友
    private void addFriend() {
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "friend_add");
        ajaxParams.put("uid", sUid);
        // Along with the other user's uid, the request sends the current time from
        // Android.getTimeAll; delFriend sends the same pair.
        ajaxParams.put("time", Android.getTimeAll());

        Constant.finalHttp.post(Constant.LINK_API_FRIEND, ajaxParams, new AjaxCallBack<Object>() {
            public void onSuccess(Object response) {
                super.onSuccess(response);
                Constant.dialog.cancel();

                // The server's reply is shown as the toast in every success case. The buttons swap
                // only when that text contains the localized success string, so any other reply
                // leaves the add button in place.
                Android.showToast(activity, response.toString());

                if (response.toString().contains(Constant.resources.getString(R.string.normal_success))) {
                    addButton.setVisibility(View.GONE);
                    delButton.setVisibility(View.VISIBLE);
                    delButton.startAnimation(Constant.alphaShowAnimation);
                }
            }

            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Constant.dialog.cancel();
                Android.showToastUnknown(activity);
            }
        });
    }

    //删除好友
    private void delFriend() {
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "friend_del");
        ajaxParams.put("uid", sUid);
        ajaxParams.put("time", Android.getTimeAll());

        Constant.finalHttp.post(Constant.LINK_API_FRIEND, ajaxParams, new AjaxCallBack<Object>() {
            public void onSuccess(Object response) {
                super.onSuccess(response);
                Constant.dialog.cancel();

                Android.showToast(activity, response.toString());

                // Mirror of addFriend: when the reply contains the success string, delete hides
                // and add reappears with the shared fade-in animation.
                if (response.toString().contains(Constant.resources.getString(R.string.normal_success))) {
                    delButton.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                    addButton.startAnimation(Constant.alphaShowAnimation);
                }
            }

            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Constant.dialog.cancel();
                Android.showToastUnknown(activity);
            }
        });
    }

    //获取好友信息
    private void getUserInfo() {
        // Without a connection no request is made and only the network toast shows, so the profile
        // fields stay unfilled.
        if (Android.isNetworkConnected(activity)) {
            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "user_read_info");
            ajaxParams.put("uid", sUid);

            Constant.finalHttp.post(Constant.LINK_API_USER, ajaxParams, new AjaxCallBack<Object>() {
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    handlerUserInfo(o.toString());
                }

                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    Android.showToastUnknown(activity);
                }
            });
        } else {
            Android.showToastNet(activity);
        }
    }

    //处理好友信息
    private void handlerUserInfo(String html) {
        // setText is called only inside the loops, so a tag missing from the reply leaves its text
        // view as it was; these locals only carry the text between the loop steps.
        String sNickname = "";
        String sProfile = "";
        String sEmail = "";
        String sPhone = "";

        if (!html.isEmpty()) {
            Document document = Jsoup.parse(html);

            Elements elements = document.getElementsByTag("h1"); //昵称
            // Each loop writes every matching element in turn, so with several h1 tags the last
            // one's text is what stays on screen; the same holds for h2, h3 and h4.
            for (Element e : elements) {
                sNickname = e.text();

                nickNameTextView.setText(sNickname);
            }

            elements = document.getElementsByTag("h2"); //简介
            for (Element e : elements) {
                sProfile = e.text();

                // The profile is cut to its first 16 characters. A 20-character text keeps
                // characters 0 to 15, and a text of exactly 16 comes back whole from substring(0,
                // 16).
                if (sProfile.length() >= 16) {
                    sProfile = sProfile.substring(0, 16);
                }

                profileTextView.setText(sProfile);
            }

            elements = document.getElementsByTag("h3"); //邮箱
            for (Element e : elements) {
                sEmail = e.text();

                emailTextView.setText(sEmail);
            }

            elements = document.getElementsByTag("h4"); //电话
            for (Element e : elements) {
                sPhone = e.text();

                phoneTextView.setText(sPhone);
            }

            // This is the only place the scroll view is made visible, after parsing, fading in
            // with the shared show animation. An empty reply takes the else branch and shows the
            // unknown-error toast instead.
            mScrollView.setVisibility(View.VISIBLE);
            mScrollView.startAnimation(Constant.alphaShowAnimation);
        } else {
            Android.showToastUnknown(activity);
        }
    }

    //在Activity返回的时候调用更改风格
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, so the night-mode hint follows
        // Constant.bSettingNight even if another screen changed it in the meantime.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView must come first so the lookups in createControl find views. createEvent
        // must follow createControl because it attaches listeners to those views.
        setContentView(R.layout.activity_user_friend);

        createControl();

        createEvent();
    }
}
