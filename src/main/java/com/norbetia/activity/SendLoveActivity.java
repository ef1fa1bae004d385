/*
 * Lets the user write a message to a named recipient and posts it to the love API. The recipient
 * and content are kept as a draft in shared preferences. The draft is saved when leaving by back
 * or the toolbar, restored on create, and cleared only when the server reply contains the success
 * string. The text colour is chosen from the user's stored sex.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.view.CenterTextView;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class SendLoveActivity extends ActionBarActivity{

    private Toolbar mToolbar;
    private TextView dearTextView;
    private EditText toEditText;
    private EditText contentEditText;
    private CenterTextView sendTextView;
    private TextView nightTextView;
    /**
     * Static handle to the latest instance, set in createControl and used as the Context by
     * callbacks.
     */
    public static Activity activity;

    private void createControl() {

        activity = this;

        mToolbar = (Toolbar) findViewById(R.id.sendLoveToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_send_love));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        dearTextView = (TextView) findViewById(R.id.sendLoveDearTextView);
        toEditText = (EditText) findViewById(R.id.sendLoveToEditText);
        contentEditText = (EditText) findViewById(R.id.sendLoveContentEditText);
        sendTextView = (CenterTextView) findViewById(R.id.sendLoveTextView);
        nightTextView = (TextView) findViewById(R.id.sendLoveNightTextView);

        dearTextView.setText("Dear : ");
        // Restores the saved draft, or empty text if none exists, and places the cursor at the end
        // of the recipient.
        toEditText.setText(Constant.sharedPreferences.getString("sEditTextSendLoveTo", ""));
        contentEditText.setText(Constant.sharedPreferences.getString("sEditTextSendLoveContent", ""));
        toEditText.setSelection(toEditText.getText().toString().length());

        // A user whose sex is "男" gets the girl colour. Any other value gets the boy colour.
        if (Constant.sUserSex.equals("男")){
            dearTextView.setTextColor(Constant.resources.getColor(R.color.girl));
            toEditText.setTextColor(Constant.resources.getColor(R.color.girl));
            contentEditText.setTextColor(Constant.resources.getColor(R.color.girl));
            sendTextView.setTextColor(Constant.resources.getColor(R.color.girl));
        } else {
            dearTextView.setTextColor(Constant.resources.getColor(R.color.boy));
            toEditText.setTextColor(Constant.resources.getColor(R.color.boy));
            contentEditText.setTextColor(Constant.resources.getColor(R.color.boy));
            sendTextView.setTextColor(Constant.resources.getColor(R.color.boy));
        }
    }

    private void createEvent() {

        sendTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(Android.isNetworkConnected(activity)) {
                    final String sTo = toEditText.getText().toString();
                    final String sContent = contentEditText.getText().toString();
                    // Only plain spaces are removed before counting, so tabs and newlines still
                    // count. The content needs at least 24 other characters: "hello world" leaves
                    // 10 and is rejected.
                    if (sTo.replace(" ", "").isEmpty()) {
                        Android.showToast(activity, Constant.resources.getString(R.string.sentence_love_input_short_to));
                    } else if (sContent.replace(" ", "").length() < 24) {
                        Android.showToast(activity, Constant.resources.getString(R.string.sentence_love_input_short_content));
                    } else {
                        sendLove(sTo, sContent);
                    }
                } else {
                    Android.showToastNet(activity);
                }
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                returnActivity();
            }
        });
    }

    private void sendLove(String sTo, String sContent) {
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "love_write");
        ajaxParams.put("to", sTo);
        ajaxParams.put("content", sContent);
        ajaxParams.put("time", Android.getTimeAll());
        Constant.finalHttp.post(Constant.LINK_API_LOVE, ajaxParams, new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                // The server reply is shown to the user as it stands. It counts as a success only
                // if it contains the normal_success string.
                Android.showToast(activity, t.toString());
                if (t.toString().contains(Constant.resources.getString(R.string.normal_success))){
                    // The draft is cleared before finishing, so the next visit starts empty. On
                    // any other reply the screen stays open with the text intact.
                    Constant.sharedPreferencesEditor.putString("sEditTextSendLoveTo","").commit();
                    Constant.sharedPreferencesEditor.putString("sEditTextSendLoveContent","").commit();
                    activity.finish();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Android.showToastUnknown(activity);
            }
        });
    }

    /**
     * Saves the current text as the draft, then closes. Both the toolbar's back arrow and the back
     * key use it, so neither exit loses the text.
     */
    private void returnActivity() {
        String sTo = toEditText.getText().toString();
        String sContent = contentEditText.getText().toString();
        Constant.sharedPreferencesEditor.putString("sEditTextSendLoveTo",sTo).commit();
        Constant.sharedPreferencesEditor.putString("sEditTextSendLoveContent",sContent).commit();
        Android.finishActivity(activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press saves and closes; auto-repeats are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
            returnActivity();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The night overlay is reapplied on every resume, so a change made elsewhere shows on
        // return.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_love);
        createControl();
        createEvent();
    }
}
