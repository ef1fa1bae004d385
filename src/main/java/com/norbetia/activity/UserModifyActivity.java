/*
 * Edits one field of the signed-in user's profile. The caller passes Name for the toolbar title,
 * Title as the field key sent to the server and used to pick which Constant field to update, and
 * Value as the current text. The submit button stays disabled until the box holds text that is
 * non-empty and differs from Value. Pressing it posts the new text; on a reply containing the
 * success string the matching Constant field is updated, and the screen closes.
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
import android.view.View;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.view.RectangleButton;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

//修改资料
public class UserModifyActivity extends ActionBarActivity {

    /**
     * Static and reassigned for each new instance; the handlers and callbacks below use it as
     * their context and to finish the screen.
     */
    public static Activity activity;//局部注入

    private Bundle bundle;
    private Intent intent;

    private String sName = ""; //名称
    private String sValue = ""; //属性
    private String sTitle = ""; //标识

    private Toolbar mToolbar;
    private RectangleButton mButton;
    private TintEditText mEditText;
    private TextView nightTextView; //夜间模式

    private void createControl() {
        activity = this; //局部注入

        intent = getIntent();
        bundle = intent.getExtras();
        sName = bundle.getString("Name");
        sTitle = bundle.getString("Title");
        sValue = bundle.getString("Value");

        mToolbar = (Toolbar) findViewById(R.id.userModifyToolbar); //顶部工具栏
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_modify_info) + " - " + sName);
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        mEditText = (TintEditText) findViewById(R.id.userModifyEditText);
        mButton = (RectangleButton) findViewById(R.id.userModifyButton);
        nightTextView = (TextView) findViewById(R.id.userModifyNightTextView); //夜间模式提示

        // Starts disabled because the box is about to be filled with Value unchanged; only the
        // text watcher below enables it.
        mButton.setEnabled(false); //设置按钮不能点击

        mEditText.setText(sValue);
        mEditText.setSelection(mEditText.getText().length()); //设置光标显示在最后
    }

    private void createEvent() {
        //输入框事件
        mEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example with Value "abc": typing "abcd" enables the button, deleting back to
                // "abc" disables it, and clearing the box disables it too.
                if (mEditText.getText().toString().equals(sValue)) {
                    mButton.setEnabled(false);
                } else if (mEditText.getText().toString().length() == 0) {
                    mButton.setEnabled(false);
                } else {
                    mButton.setEnabled(true);
                }
            }

            public void afterTextChanged(Editable edit) {

            }
        });
        //修改按钮
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checked again at click time, so an unchanged text sends no request.
                if (!mEditText.getText().toString().equals(sValue)) {
                    modifyInfo();
                }
            }
        });
        //顶部工具栏
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Android.finishActivity(activity);
            }
        });
    }

    //修改个人信息
    private void modifyInfo() {
        if (Android.isNetworkConnected(activity)) {
            // The progress dialog appears only after the network check passes; both callbacks then
            // cancel it through Constant.dialog.
            Android.showDialogProgress(activity);

            AjaxParams ajaxParams = new AjaxParams();
            ajaxParams.put("submit", "user_modify_info");
            ajaxParams.put("title", sTitle);
            ajaxParams.put("value", mEditText.getText().toString());

            Constant.finalHttp.post(Constant.LINK_API_USER, ajaxParams, new AjaxCallBack<Object>() {
                public void onSuccess(Object response) {
                    super.onSuccess(response);
                    Constant.dialog.cancel();

                    //保存新值, 用户中心回到前台时显示
                    if (response.toString().contains(Constant.resources.getString(R.string.normal_success))) {
                        String sNew = mEditText.getText().toString();
                        // A Title outside these six keys updates nothing locally, although the
                        // reply is still shown as a toast and the screen still closes.
                        switch (sTitle) {
                            case "nickname": Constant.sUserNickname = sNew; break;
                            case "profile": Constant.sUserProfile = sNew; break;
                            case "province": Constant.sUserProvince = sNew; break;
                            case "city": Constant.sUserCity = sNew; break;
                            case "email": Constant.sUserEmail = sNew; break;
                            case "phone": Constant.sUserPhone = sNew; break;
                        }
                    }

                    Android.showToast(activity, response.toString());
                    // Any successful HTTP reply closes the screen, even one whose text lacks the
                    // success string. On failure the dialog is cancelled and the screen stays open
                    // with the edited text, without a toast.
                    activity.finish();
                }

                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    Constant.dialog.cancel();
                }
            });
        } else {
            Android.showToastNet(activity);
        }
    }

    //在Activity返回的时候调用更改风格
    protected void onResume() {
        super.onResume();

        // Re-evaluated on every resume, so the night-mode hint follows Constant.bSettingNight as
        // it stands when the user returns.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    //返回键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press finishes the screen, held-key repeats are ignored, and false
        // is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Android.finishActivity(activity);
        }
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_modify);

        createControl();

        createEvent();
    }
}
