/*
 * Runs the main tabbed screen: four child activities (Msg, Friend, Find, User) are started through
 * a LocalActivityManager, and their window views are paged in a ViewPager that is driven by four
 * bottom radio buttons. Creating the screen also starts a login request whose failures retry every
 * two seconds, an optional update check that can download and install a new package, and a
 * background thread that reports network state every second through mHandler. onCreate must build
 * the LocalActivityManager before createControl, and createControl must run before createEvent,
 * because the listeners use the views and arrays that createControl fills. onDestroy undoes what
 * createControl started: the child activities, the polling thread and the broadcast receiver.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norbetia.adapter.TabViewPagerAdapter;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.FileManager;
import com.norbetia.view.RectangleButton;

import java.io.File;
import java.util.ArrayList;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class MainActivity extends ActionBarActivity {

    /**
     * Static and set to the newest instance in createControl, so code without a reference can
     * reach this screen.
     */
    public static Activity activity;

    /**
     * Static and assigned in createControl; page indexes are 0 Msg, 1 Friend, 2 Find and 3 User,
     * the same order as mRadioButton.
     */
    public static ViewPager mViewPager;
    private RadioButton[] mRadioButton;
    /**
     * Created in onCreate in single mode before createControl, which starts the four child
     * activities through it.
     */
    private LocalActivityManager mLocalActivityManager;
    private ArrayList<View> mViewArrayList;
    private Toolbar mToolbar;
    private TextView noNetTextView;
    private TextView loadTextView;
    private TextView nightTextView;
    /**
     * Starts at 1 and grows by one on each failed login, so the label reads "( 3 ) ..." on the
     * third attempt.
     */
    private int loginAttempts;
    /**
     * Holds the polling thread so onDestroy can interrupt it.
     */
    private Thread netThread;

    /**
     * Builds the toolbar, the pager pages and the tab buttons, then starts the login, the update
     * check, the network poll and the home-key receiver; every field the later listeners use is
     * set here.
     */
    private void createControl() {

        activity = this;
        loginAttempts = 1;

        mToolbar = (Toolbar) findViewById(R.id.mainToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.app_name));
        setSupportActionBar(mToolbar);

        noNetTextView = (TextView) findViewById(R.id.mainNoNetTextView);
        loadTextView = (TextView) findViewById(R.id.mainLoadTextView);

        mViewPager = (ViewPager) findViewById(R.id.mainViewPager);
        mViewArrayList = new ArrayList<View>();
        // Each child is started under a fixed id, and its decor view becomes one page, so list
        // order fixes the page index.
        mViewArrayList.add(mLocalActivityManager
                .startActivity("Msg", new Intent(activity, MsgActivity.class)).getDecorView());
        mViewArrayList.add(mLocalActivityManager
                .startActivity("Friend", new Intent(activity, FriendActivity.class)).getDecorView());
        mViewArrayList.add(mLocalActivityManager
                .startActivity("Find", new Intent(activity, FindActivity.class)).getDecorView());
        mViewArrayList.add(mLocalActivityManager
                .startActivity("User", new Intent(activity, UserActivity.class)).getDecorView());
        mViewPager.setAdapter(new TabViewPagerAdapter(mViewArrayList)); // 加载界面数组
        // The page-change listener is only attached later in createEvent, so this call does not
        // run fixTabIcon.
        mViewPager.setCurrentItem(0);

        // Indexes must match the page order in mViewArrayList, because fixTabIcon and the click
        // listeners both use the same index for a button and its page.
        mRadioButton = new RadioButton[4]; // 根据底部按钮个数初始化按钮组
        mRadioButton[0] = (RadioButton) findViewById(R.id.mainMsgRadioButton); // 按顺序写进按钮组
        mRadioButton[1] = (RadioButton) findViewById(R.id.mainFriendRadioButton);
        mRadioButton[2] = (RadioButton) findViewById(R.id.mainFindRadioButton);
        mRadioButton[3] = (RadioButton) findViewById(R.id.mainUserRadioButton);

        nightTextView = (TextView) findViewById(R.id.mainNightTextView); // 夜间提示

        loginEdu(); // 登录教务
        checkUpdate(); // 检查更新

        // Polls the network state every second and toggles the no-network hint
        netThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until the thread is interrupted; an interrupt that arrives outside sleep
                // leaves the flag set, so the next sleep throws at once and the loop still ends.
                while (true) {
                    try {
                        if (Android.isNetworkConnected(activity)) {
                            // Messages go to mHandler, which was created on the main thread, so
                            // the view changes are made there and not on this thread.
                            Message mMessage = mHandler.obtainMessage();
                            mMessage.what = 1;
                            mMessage.sendToTarget();
                        }
                        else {
                            Message mMessage = mHandler.obtainMessage();
                            mMessage.what = 0;
                            mMessage.sendToTarget();
                        }
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        netThread.start();

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter (Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    }

    /**
     * Wires the tab buttons, pager, no-network hint and toolbar menu; the tab highlight is only
     * changed through onPageSelected.
     */
    private void createEvent() {

        mRadioButton[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the page fires onPageSelected, which restyles the buttons, so the
                // clicks need no styling of their own.
                mViewPager.setCurrentItem(3);
            }
        });

        mRadioButton[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2);
            }
        });

        mRadioButton[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });

        mRadioButton[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Runs for both swipes and button clicks, so the icons always follow the shown
                // page.
                fixTabIcon(position);
            }
        });

        noNetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the no-network hint opens the Wi-Fi settings.
                Android.openSettingWifi(activity);
            }
        });

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_main_search:
                        Android.startActivity(activity, new Intent(activity, SearchFriendActivity.class));
                        break;
                }
                // Returning false for every item, the search one included, reports the click as
                // not consumed.
                return false;
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * Posts the stored login parameters and handles the reply; a failure schedules another call to
     * this method after two seconds, so attempts continue until one succeeds.
     */
    private void loginEdu() {


        // The attempt counter is rewritten here each time, after a failure has replaced the text
        // with the failure message.
        loadTextView.setText("( " + loginAttempts + " ) " + Constant.resources.getString(R.string.sentence_login_edu));

        Constant.eduFinalHttp.post(
                Constant.sSchoolLinkLogin,
                Android.deCodeAjaxParams(),
                new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        super.onSuccess(o);

                        // The loading label is hidden on any reply, before the body is checked.
                        loadTextView.setVisibility(View.GONE);

                         // If the reply contains the normal_check text, the login is treated as
                         // rejected: all saved preferences are cleared and LoadActivity is
                         // started.
                         if (o.toString().contains(Constant.resources.getString(R.string.normal_check))) {
                            Android.showToast(activity, Constant.resources.getString(R.string.sentence_check_password_fix));
                            Constant.sharedPreferencesEditor.clear().commit();

                            Android.startActivity(activity, new Intent(activity, LoadActivity.class));
                        }
                        else {
                            // Only a reply without that text marks the login as done.
                            Constant.bUserLoginEdu = true;
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);

                        // Incremented before the retry, so the next loginEdu call shows the new
                        // count.
                        loginAttempts++;
                        loadTextView.setText(Constant.resources.getString(R.string.sentence_login_failure_edu));

                        // Retry the login after two seconds
                        new CountDownTimer(2000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                // onTick does nothing; only this call after the two seconds
                                // matters.
                                loginEdu();
                            }
                        }.start();
                    }
                }
        );

    }

    /**
     * Gives the selected tab its pressed icon and the backgroundTop text color, and gives the
     * other three their normal icon and the background color; an index outside 0 to 3 changes
     * nothing.
     */
    private void fixTabIcon(int tabId) {

        switch (tabId) {
            case 0:
                mRadioButton[0].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_msg_press), null, null);
                mRadioButton[0].setTextColor(getResources().getColor(R.color.backgroundTop));
                mRadioButton[1].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_friend), null, null);
                mRadioButton[1].setTextColor(getResources().getColor(R.color.background));
                mRadioButton[2].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_find), null, null);
                mRadioButton[2].setTextColor(getResources().getColor(R.color.background));
                mRadioButton[3].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_user), null, null);
                mRadioButton[3].setTextColor(getResources().getColor(R.color.background));
                break;
            case 1:
                mRadioButton[0].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_msg), null, null);
                mRadioButton[0].setTextColor(getResources().getColor(R.color.background));
                mRadioButton[1].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_friend_press), null, null);
                mRadioButton[1].setTextColor(getResources().getColor(R.color.backgroundTop));
                mRadioButton[2].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_find), null, null);
                mRadioButton[2].setTextColor(getResources().getColor(R.color.background));
                mRadioButton[3].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_user), null, null);
                mRadioButton[3].setTextColor(getResources().getColor(R.color.background));
                break;
            case 2:
                mRadioButton[0].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_msg), null, null);
                mRadioButton[0].setTextColor(getResources().getColor(R.color.background));
                mRadioButton[1].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_friend), null, null);
                mRadioButton[1].setTextColor(getResources().getColor(R.color.background));
                mRadioButton[2].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_find_press), null, null);
                mRadioButton[2].setTextColor(getResources().getColor(R.color.backgroundTop));
                mRadioButton[3].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_user), null, null);
                mRadioButton[3].setTextColor(getResources().getColor(R.color.background));
                break;
            case 3:
                mRadioButton[0].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_msg), null, null);
                mRadioButton[0].setTextColor(getResources().getColor(R.color.background));
                mRadioButton[1].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_friend), null, null);
                mRadioButton[1].setTextColor(getResources().getColor(R.color.background));
                mRadioButton[2].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_find), null, null);
                mRadioButton[2].setTextColor(getResources().getColor(R.color.background));
                mRadioButton[3].setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_main_user_press), null, null);
                mRadioButton[3].setTextColor(getResources().getColor(R.color.backgroundTop));
                break;
        }
    }

    /**
     * Shows an update prompt only when updates are enabled in settings and the server version
     * string is greater than the built-in one.
     */
    private void checkUpdate() {
        if (!Constant.bSettingUpdate) {
            return;
        }

        // Only a server version newer than this build's means an update is available
        if (Constant.sSystemVersion.compareTo(Constant.SYSTEM_VERSION) > 0) {
            // String.compareTo compares the two version strings character by character; the
            // prompt's confirm action closes Constant.dialog and then starts the download.
            Android.showDialogQuery(
                    activity,
                    Constant.resources.getString(R.string.sentence_find_new_version),
                    Constant.sUpdateContent,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Constant.dialog.cancel();
                            downApk();
                        }
                    }
            );
        }
    }

    /**
     * Opens a progress dialog, deletes any earlier package at the target path, downloads the new
     * one and installs it on success; the dialog's single button asks for confirmation and then
     * stops the download.
     */
    private void downApk() {

        // The dialog is shown before setContentView on its window, so the custom layout replaces
        // the default content.
        final Dialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_query);

        final TextView titleTextView = (TextView) window.findViewById(R.id.dialogQueryTitleTextView);
        final TextView contentTextView = (TextView) window.findViewById(R.id.dialogQueryContentTextView);
        final RectangleButton confirmButton = (RectangleButton) window.findViewById(R.id.dialogQueryYesButton);
        final RectangleButton cancelButton = (RectangleButton) window.findViewById(R.id.dialogQueryNoButton);

        // Only one button is kept, and it is relabelled as cancel.
        cancelButton.setVisibility(View.GONE);
        confirmButton.setBackgroundColor(Constant.resources.getColor(R.color.backgroundTop));
        confirmButton.setText(Constant.resources.getString(R.string.normal_cancel));

        titleTextView.setText(Constant.resources.getString(R.string.sentence_start_down));
        contentTextView.setText("已下载: 0 %");
        final String filePath = FileManager.getDownFilePath() + "/nnxy.apk";

        // Remove any previously downloaded package
        File fFile = new File(filePath);
        // Any earlier file at this path is deleted before the download writes there.
        if (fFile.exists()) {
            fFile.delete();
        }

        // The returned handler is kept so the cancel button can stop this transfer.
        final HttpHandler httpHandler = Constant.finalHttp.download(
                Constant.sLinkDownServer,
                filePath,
                new AjaxCallBack<File>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        titleTextView.setText(Constant.resources.getString(R.string.sentence_start_down));
                        contentTextView.setText("已下载: 0 %");
                    }

                    @Override
                    public void onLoading(long count, long current) {
                        super.onLoading(count, current);
                        int downPer;
                        // Bytes done over total, times 100, cut to an int: 512 of 2048 gives 25.
                        // When the two are equal, 100 is set directly, which also covers a count
                        // of 0 without dividing by zero.
                        if (current != count) {
                            downPer = (int) (((float) current / count) * 100);
                        }
                        else {
                            downPer = 100;
                        }
                        contentTextView.setText("已下载: " + downPer + " %");
                    }

                    @Override
                    public void onSuccess(File t) {
                        super.onSuccess(t);
                        dialog.cancel();
                        // The dialog is closed before the installer is started with the downloaded
                        // file.
                        Android.installApk(activity, new File(filePath));
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        dialog.cancel();
                        // A failed download only closes the dialog and shows a toast; the partial
                        // file is left in place until the next download deletes it.
                        Android.showToast(activity, Constant.resources.getString(R.string.sentence_down_final));
                    }
                }
        );

        // The cancel takes effect only after the second confirmation.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask for confirmation before cancelling the download
                Android.showDialogQuery(
                        activity,
                        Constant.resources.getString(R.string.sentence_confirm_choose),
                        Constant.resources.getString(R.string.sentence_confirm_cancel_download),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Constant.dialog.cancel();
                                // Closes the confirmation, stops the transfer and then closes the
                                // progress dialog.
                                httpHandler.stop();
                                dialog.cancel();
                            }
                        }
                );
            }
        });

    }


    /**
     * Listens for system-dialog-close broadcasts and logs when the reason extra is the home key;
     * nothing else is done.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {

        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey"; //home key

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // TextUtils.equals also accepts a null reason, which simply does not match.
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    Android.writeLog("成功 - " + "返回主界面" + " - 未退出");

                }
            }
        }
    };


    /**
     * Takes the network poll results: what 0 shows the no-network hint and what 1 hides it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    noNetTextView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    noNetTextView.setVisibility(View.GONE);
                    // Runs on every connected poll, so once a second while online.
                    noNetTextView.startAnimation(Constant.alphaGoneAnimation);
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        // Only the first back-key event calls loginOut; repeats from holding the key are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Android.loginOut(activity);
        }
        // Every key event is reported as handled, whatever its code.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so a changed night setting shows when the user comes back to this
        // screen.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        }
        else {
            nightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the destroy on to the child activities, telling them whether this screen is
        // finishing.
        mLocalActivityManager.dispatchDestroy(isFinishing());
        // Wakes the polling thread from its sleep so its loop ends.
        netThread.interrupt();
        unregisterReceiver(mHomeKeyEventReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before createControl starts the child activities, and dispatchCreate hands it
        // the saved state first.
        mLocalActivityManager = new LocalActivityManager(this, true);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // createControl must run first, because createEvent uses the buttons, pager and toolbar
        // that it looks up.
        createControl();
        createEvent();
    }

}
