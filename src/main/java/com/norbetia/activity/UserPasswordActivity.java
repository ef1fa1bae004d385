/*
 * Changes the user's password through the school connection. Three fields hold the old password,
 * the new one and its confirmation. Text watchers keep the button disabled until all three are
 * non-empty. On click, the old password is checked against Constant.sUserPassword and the two new
 * entries against each other, and only then does modifyPassword post the change through
 * eduFinalHttp. When the reply confirms the change, stored preferences are wiped, the earlier
 * screens are closed and the user is sent to LoadActivity.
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

public class UserPasswordActivity extends ActionBarActivity {

    /**
     * Set to this in createControl so the callbacks and the key handler can refer to the running
     * screen.
     */
    public static Activity activity;

    private Toolbar mToolbar;
    private TextView nightTextView;
    private RectangleButton mButton;
    private TintEditText[] mEditText;

    private void createControl() {

        activity = this;

        mToolbar = (Toolbar) findViewById(R.id.userPasswordToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_modify_info) + " - " + Constant.resources.getString(R.string.normal_password));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        // Index order matters: 0 is the current password, 1 the new one and 2 the confirmation.
        // checkInput and the click handler both read the fields by these positions.
        mEditText = new TintEditText[3];
        mEditText[0] = (TintEditText) findViewById(R.id.userPasswordEditText);
        mEditText[1] = (TintEditText) findViewById(R.id.userPasswordNewEditText);
        mEditText[2] = (TintEditText) findViewById(R.id.userPasswordTwoEditText);

        mButton = (RectangleButton) findViewById(R.id.userPasswordButton);
        nightTextView = (TextView) findViewById(R.id.userPasswordNightTextView);
        // Disabled at start because all fields are empty. Only the text watchers below turn it on.
        mButton.setEnabled(false);

    }

    private void createEvent() {

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] sInput = new String[3];
                for (int i = 0; i < mEditText.length; i++) {
                    sInput[i] = mEditText[i].getText().toString();
                }
                // Checks run in order, so a wrong old password is reported even if the new entries
                // also differ. For example, a correct old password with new "abc1" and
                // confirmation "abc2" gives the mismatch toast and sends nothing.
                if (!sInput[0].equals(Constant.sUserPassword)) {
                    Android.showToast(activity, Constant.resources.getString(R.string.sentence_old_password_error));
                } else if (!sInput[1].equals(sInput[2])) {
                    Android.showToast(activity, Constant.resources.getString(R.string.sentence_two_password_error));
                } else {
                    modifyPassword(sInput[1]);
                }
            }
        });

        // The same watcher logic is attached to all three fields, so the button state follows any
        // edit. Clearing any one field disables the button again.
        mEditText[2].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (checkInput()) {
                    mButton.setEnabled(true);
                } else {
                    mButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditText[1].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (checkInput()) {
                    mButton.setEnabled(true);
                } else {
                    mButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditText[0].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (checkInput()) {
                    mButton.setEnabled(true);
                } else {
                    mButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.finishActivity(activity);
            }
        });

    }

    /**
     * Returns true only when every field has at least one character, and whitespace counts as a
     * character. It does not compare values; the click handler does that.
     */
    private boolean checkInput() {
        String[] sInput = new String[3];
        for (int i = 0; i < mEditText.length; i++) {
            sInput[i] = mEditText[i].getText().toString();
        }
        return !sInput[0].isEmpty() && !sInput[1].isEmpty() && !sInput[2].isEmpty();
    }

    private void modifyPassword(String password) {

        // With no network nothing is sent and only the network toast is shown.
        if (Android.isNetworkConnected(activity)) {
            Android.showDialogProgress(activity);

            AjaxParams mAjaxParams = new AjaxParams();
            // Entries 5 and 6 of the shared school parameter lists are sent as name/value pairs,
            // matched by index between vSchoolPostPara and vSchoolPostValue.
            mAjaxParams.put(Constant.vSchoolPostPara.get(5), Constant.vSchoolPostValue.get(5));
            mAjaxParams.put(Constant.vSchoolPostPara.get(6), Constant.vSchoolPostValue.get(6));
            mAjaxParams.put("sbtn", " \u4fee \u6539 ");
            mAjaxParams.put("tname", Constant.sUserUsername);
            mAjaxParams.put("user_account", Constant.sUserName);
            // The old password sent is the stored Constant.sUserPassword, which the click handler
            // has already found equal to the typed one. The new password goes into both
            // user_passwd1 and user_passwd2.
            mAjaxParams.put("user_passwd", Constant.sUserPassword);
            mAjaxParams.put("user_passwd1", password);
            mAjaxParams.put("user_passwd2", password);

            Constant.eduFinalHttp.post(Constant.sSchoolLinkModify, mAjaxParams, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);

                    Constant.dialog.cancel();

                    // Success is judged only by whether the returned page contains the localized
                    // success sentence. Any other reply that arrives here shows the unknown-error
                    // toast and leaves the user logged in.
                    if (o.toString().contains(Constant.resources.getString(R.string.sentence_password_modify_success))) {
                        Android.showToast(activity, Constant.resources.getString(R.string.sentence_password_modify_success));
                        Android.writeLog("\u6210\u529f - \u4fee\u6539\u4e2a\u4eba\u5bc6\u7801");
                        // Preferences are cleared with a synchronous commit. The main and
                        // user-center screens held in their static activity fields are then
                        // finished before LoadActivity starts and this screen closes.
                        Constant.sharedPreferencesEditor.clear().commit();
                        MainActivity.activity.finish();
                        UserMyActivity.activity.finish();
                        Android.startActivity(activity, new Intent(activity, LoadActivity.class));
                        activity.finish();
                    } else {
                        Android.showToastUnknown(activity);
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);

                    // A failed request closes the progress dialog and shows the unknown-error
                    // toast; the fields keep their text so the user can retry.
                    Constant.dialog.cancel();
                    Android.showToastUnknown(activity);
                }
            });
        } else {
            Android.showToastNet(activity);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on each resume so a night-mode change made elsewhere applies when this screen
        // returns.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent mKeyEvent) {
        // Only the first back-key event closes the screen through Android.finishActivity. Repeats
        // from a held key are ignored.
        if (iKeyCode == KeyEvent.KEYCODE_BACK && mKeyEvent.getRepeatCount() == 0) {
            Android.finishActivity(activity);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_password);
        createControl();
        createEvent();
    }

}
