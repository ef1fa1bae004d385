/*
 * Shows the signed-in user's centre page. The head image, name and class come from values already
 * held in Constant. Three counts (comments, favourites, opinions) are fetched from the server, and
 * each is written into its own text view when its reply arrives. onCreate inflates the layout,
 * then createControl binds the views and starts the requests, then createEvent attaches click
 * handlers that open the other screens, all using the static activity field as their context.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

//个人中心
public class UserActivity extends ActionBarActivity {

    /**
     * Static, so it keeps pointing at the most recently created instance; every click handler
     * below starts screens from this field rather than from UserActivity.this.
     */
    public static Activity activity;//局部注入

    private ImageView headImageView; //头像
    private TextView nameTextView, classTextView; //全名,班级
    private TextView shareTextView, settingTextView; //分享,设置
    private TextView commentTextView, loveTextView, opinionTextView; //我的评论,我的收藏,我的意见
    private RelativeLayout userRelativeLayout; //顶部区域

    private void createControl() {
        activity = this; //局部注入

        userRelativeLayout = (RelativeLayout) findViewById(R.id.userTopRelativeLayout);

        headImageView = (ImageView) findViewById(R.id.userHeadImageView);
        nameTextView = (TextView) findViewById(R.id.userNameTextView);
        classTextView = (TextView) findViewById(R.id.userClassTextView);

        shareTextView = (TextView) findViewById(R.id.userShareTextView);
        settingTextView = (TextView) findViewById(R.id.userSettingTextView);

        commentTextView = (TextView) findViewById(R.id.userCommentTextView);
        loveTextView = (TextView) findViewById(R.id.userLoveTextView);
        opinionTextView = (TextView) findViewById(R.id.userOpinionTextView);

        // Head, name and class are read only once here, and onResume is not overridden, so later
        // changes to these Constant fields show only when the activity is created again.
        Constant.imageLoader.displayImage(Constant.sUserHead, headImageView, false);
        nameTextView.setText(Constant.sUserName);
        classTextView.setText(Constant.sUserClass);

        // The three requests run independently and may finish in any order; each callback touches
        // only its own text view, so no ordering between them is needed.
        getCommentNumber();
        getLoveNumber();
        getOpinionNumber();
    }

    private void createEvent() {
        //我的意见反馈
        opinionTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Android.startActivity(activity, new Intent(activity, OpinionActivity.class));
            }
        });
        //我的收藏
        loveTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Android.startActivity(activity, new Intent(activity, MyLoveActivity.class));
            }
        });
        //我的评论
        commentTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Android.startActivity(activity, new Intent(activity, MyCommentActivity.class));
            }
        });
        //分享
        shareTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Android.openShare(activity, Constant.resources.getString(R.string.sentence_share));
            }
        });
        //设置
        settingTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Android.writeLog("成功 - 查看系统设置");

                Android.startActivity(activity, new Intent(activity, SettingActivity.class));
            }
        });
        //头像
        headImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same Constant.sUserHead link shown in the head view is passed to
                // ImageActivity as the Link extra.
                Android.startActivity(activity, new Intent(
                        activity, ImageActivity.class).putExtra("Link", Constant.sUserHead));
            }
        });
        //顶部区域
        userRelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Android.writeLog("成功 - 查看个人信息");

                Android.startActivity(activity, new Intent(activity, UserMyActivity.class));
            }
        });
    }

    //获取评论数量
    private void getCommentNumber() {
        // Only the submit action is sent, with no user id from this screen. The reply text is
        // shown as-is above the label: a reply of 12 gives "12" on one line and the comment label
        // on the next. Any failure shows 0 instead.
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "comment_read_number");
        Constant.finalHttp.post(Constant.LINK_API_COMMENT, ajaxParams, new AjaxCallBack<Object>() {
            public void onSuccess(Object o) {
                super.onSuccess(o);
                commentTextView.setText(o.toString() + "\n" + Constant.resources.getString(R.string.sentence_comment));
            }

            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                commentTextView.setText("0\n" + Constant.resources.getString(R.string.sentence_comment));
            }
        });
    }

    //获取收藏数量
    private void getLoveNumber() {
        // Same pattern as the comment count, with its own action and API link; failure falls back
        // to 0 above the favourites label.
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "love_read_number");
        Constant.finalHttp.post(Constant.LINK_API_LOVE, ajaxParams, new AjaxCallBack<Object>() {
            public void onSuccess(Object o) {
                super.onSuccess(o);
                loveTextView.setText(o.toString() + "\n" + Constant.resources.getString(R.string.normal_love));
            }

            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                loveTextView.setText("0\n" + Constant.resources.getString(R.string.normal_love));
            }
        });
    }

    //获取意见数量
    private void getOpinionNumber() {
        // Same pattern again for opinions; the text view it fills is also the one that opens
        // OpinionActivity when clicked.
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "opinion_read_number");
        Constant.finalHttp.post(Constant.LINK_API_OPINION, ajaxParams, new AjaxCallBack<Object>() {
            public void onSuccess(Object o) {
                super.onSuccess(o);
                opinionTextView.setText(o.toString() + "\n" + Constant.resources.getString(R.string.normal_opinion));
            }

            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                opinionTextView.setText("0\n" + Constant.resources.getString(R.string.normal_opinion));
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before createControl, because findViewById looks views up in it;
        // createEvent must come after createControl, because it attaches listeners to the fields
        // that call fills.
        setContentView(R.layout.activity_user);

        createControl();

        createEvent();
    }
}
