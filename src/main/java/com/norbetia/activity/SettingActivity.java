/*
 * Shows the settings screen, where five check boxes mirror boolean flags kept on Constant and four
 * text entries open AboutActivity or the night overlay. onCreate inflates the layout,
 * createControl binds the views and checks each box whose flag is true, and only then does
 * createEvent attach listeners. That order matters: a listener attached before setChecked would
 * fire and rewrite the same flag and preference. Each toggle writes its flag back to Constant,
 * logs it and commits it to the preferences editor under the flag's own name, so screens that read
 * Constant see the change on their next check. The static activity field lets the anonymous
 * listeners reach this instance.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.internal.widget.TintCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

public class SettingActivity extends ActionBarActivity {

    /**
     * Set to the current instance in createControl; every listener below uses it as the Context
     * for intents and for finishing the screen.
     */
    public static Activity activity;
    private Toolbar mToolbar;

    /**
     * Each box pairs with the Constant flag and preference key of the same suffix, such as
     * nightCheckBox with bSettingNight.
     */
    private TintCheckBox nightCheckBox;
    private TintCheckBox imageCheckBox;
    private TintCheckBox fontCheckBox;
    private TintCheckBox refreshCheckBox;
    private TintCheckBox updateCheckBox;

    private TextView aboutTextView;
    /**
     * Overlay that is visible only while night mode is on; it is shown at start-up and toggled by
     * the night check box.
     */
    private TextView nightTextView;
    private TextView helpTextView;
    private TextView webSideTextView;

    /**
     * Must run after setContentView, because findViewById looks up views in the inflated layout
     * and would otherwise return null.
     */
    private void createControl() {
        activity = this;

        mToolbar = (Toolbar) findViewById(R.id.settingToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_setting));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        nightCheckBox = (TintCheckBox) findViewById(R.id.settingNightCheckBox);
        imageCheckBox = (TintCheckBox) findViewById(R.id.settingImageCheckBox);
        fontCheckBox = (TintCheckBox) findViewById(R.id.settingFontCheckBox);
        refreshCheckBox = (TintCheckBox) findViewById(R.id.settingRefreshCheckBox);
        updateCheckBox = (TintCheckBox) findViewById(R.id.settingUpdateCheckBox);
        aboutTextView = (TextView) findViewById(R.id.settingAboutTextView);
        nightTextView = (TextView) findViewById(R.id.settingNightTextView);
        helpTextView = (TextView) findViewById(R.id.settingHelpTextView);
        webSideTextView = (TextView) findViewById(R.id.settingWebSideTextView);

        // Only true flags touch the views; a false flag leaves the box and the overlay as the
        // layout defines them.
        if (Constant.bSettingNight) {
            nightCheckBox.setChecked(true);
            nightTextView.setVisibility(View.VISIBLE);
        }
        if (Constant.bSettingImage) {
            imageCheckBox.setChecked(true);
        }
        if (Constant.bSettingFont) {
            fontCheckBox.setChecked(true);
        }
        if (Constant.bSettingRefresh) {
            refreshCheckBox.setChecked(true);
        }
        if (Constant.bSettingUpdate) {
            updateCheckBox.setChecked(true);
        }
    }

    private void createEvent() {

        // The site and help entries both open AboutActivity in "Web" mode and differ only in the
        // title resource and the link passed as extras.
        webSideTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.writeLog("成功 - 查看使用帮助");
                Intent intent = new Intent(SettingActivity.activity, AboutActivity.class);
                intent.putExtra("Model", "Web");
                intent.putExtra("Title", Constant.resources.getString(R.string.normal_web_side));
                intent.putExtra("Link", Constant.LINK_WEB_SIDE);
                Android.startActivity(SettingActivity.activity, intent);
            }
        });

        helpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.writeLog("成功 - 查看使用帮助");
                Intent intent = new Intent(SettingActivity.activity, AboutActivity.class);
                intent.putExtra("Model", "Web");
                intent.putExtra("Title", Constant.resources.getString(R.string.normal_help));
                intent.putExtra("Link", Constant.LINK_WEB_HELP);
                Android.startActivity(SettingActivity.activity, intent);
            }
        });

        // Switches night mode at once: the overlay visibility, its fade animation and the stored
        // flag all follow the new checked state.
        nightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Constant.bSettingNight = true;
                    nightTextView.setVisibility(View.VISIBLE);
                    Android.writeLog("成功 - 设置夜间模式 - 打开");
                    nightTextView.startAnimation(Constant.alphaShowAnimation);
                    // Committing each change keeps the stored value equal to the Constant flag;
                    // the key string must match whatever reads the preference at start-up.
                    Constant.sharedPreferencesEditor.putBoolean("bSettingNight", true).commit();
                } else {
                    Constant.bSettingNight = false;
                    nightTextView.setVisibility(View.GONE);
                    Android.writeLog("成功 - 设置夜间模式 - 关闭");
                    nightTextView.startAnimation(Constant.alphaGoneAnimation);
                    Constant.sharedPreferencesEditor.putBoolean("bSettingNight", false).commit();
                }
            }
        });

        // The image, font, refresh and update boxes follow the same pattern with no view change:
        // set the Constant flag, log, and commit the same value under the matching key.
        imageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Constant.bSettingImage = true;
                    Android.writeLog("成功 - 设置无图模式 - 打开");
                    Constant.sharedPreferencesEditor.putBoolean("bSettingImage", true).commit();
                } else {
                    Constant.bSettingImage = false;
                    Android.writeLog("成功 - 设置无图模式 - 关闭");
                    Constant.sharedPreferencesEditor.putBoolean("bSettingImage", false).commit();
                }
            }
        });

        fontCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Constant.bSettingFont = true;
                    Android.writeLog("成功 - 设置大号字体 - 打开");
                    Constant.sharedPreferencesEditor.putBoolean("bSettingFont", true).commit();
                } else {
                    Constant.bSettingFont = false;
                    Android.writeLog("成功 - 设置大号字体 - 关闭");
                    Constant.sharedPreferencesEditor.putBoolean("bSettingFont", false).commit();
                }
            }
        });

        refreshCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Constant.bSettingRefresh = true;
                    Android.writeLog("成功 - 设置自动刷新 - 打开");
                    Constant.sharedPreferencesEditor.putBoolean("bSettingRefresh", true).commit();
                } else {
                    Constant.bSettingRefresh = false;
                    Android.writeLog("成功 - 设置自动刷新 - 关闭");
                    Constant.sharedPreferencesEditor.putBoolean("bSettingRefresh", false).commit();
                }
            }
        });

        updateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Constant.bSettingUpdate = true;
                    Android.writeLog("成功 - 设置自动更新 - 打开");
                    Constant.sharedPreferencesEditor.putBoolean("bSettingUpdate", true).commit();
                } else {
                    Constant.bSettingUpdate = false;
                    Android.writeLog("成功 - 设置自动更新 - 关闭");
                    Constant.sharedPreferencesEditor.putBoolean("bSettingUpdate", false).commit();
                }
            }
        });

        // Opens AboutActivity in "Local" mode; the link extra is the literal four-letter text
        // "null", not a null reference.
        aboutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.writeLog("成功 - 查看关于我们");
                Intent intent = new Intent(SettingActivity.activity, AboutActivity.class);
                intent.putExtra("Model", "Local");
                intent.putExtra("Title", Constant.resources.getString(R.string.normal_about));
                intent.putExtra("Link", "null");
                Android.startActivity(SettingActivity.activity, intent);
            }
        });

        // The toolbar arrow closes the screen through the same helper as the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.finishActivity(SettingActivity.activity);
            }
        });
    }


    /**
     * 返回键退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check means holding back finishes the screen once, not once per
        // auto-repeat.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Android.finishActivity(SettingActivity.activity);
        }
        // Returns false for every key, so this method never reports a key as consumed.
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Controls must be bound before createEvent, which attaches listeners to those view
        // fields.
        createControl();
        createEvent();
    }

}
