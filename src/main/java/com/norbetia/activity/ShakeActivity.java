/*
 * Detects a shake from the accelerometer, asks a server for another user who shook at about the
 * same time, and shows that user on a card. A spike calls onShake, which vibrates, slides two
 * images apart and after one second calls sendShake; a successful write waits 1.5 seconds and
 * calls getShake, whose reply goes to handlerShake for parsing and display. isShake is the guard
 * shared by these steps, and each of the three ending paths (parse done, write failure, read
 * failure) clears it and hides the loading panel. The sensor listener lives between onResume and
 * onPause, so shakes count only while the screen is in front.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ShakeActivity extends ActionBarActivity implements SensorEventListener {

    /**
     * Holds the current instance for use as a Context inside callbacks and listeners.
     */
    public static Activity activity;
    private Toolbar mToolbar;

    private ImageView topImageView;
    private ImageView bottomImageView;
    private RelativeLayout loadRelativeLayout;
    private RelativeLayout userRelativeLayout;
    private ImageView headImageView;
    private TextView nameTextView;
    private TextView contentTextView;
    private ImageView sexImageView;
    private TextView nightTextView;

    private SensorManager mSensorManager = null;
    private Vibrator mVibrator = null;
    /**
     * True from the start of a shake until the read finishes or the write or read fails. While it
     * is true, further accelerometer spikes are ignored.
     */
    private boolean isShake;

    /**
     * Fields filled by handlerShake from the server reply; the card's click handlers pass them on,
     * so before the first successful read they are still null.
     */
    private String sId;
    private String sUid;
    private String sHead;
    private String sName;
    private String sSex;
    private String sCollege;
    private String sClass;

    private void createControl() {
        activity = this;

        // Starts unguarded so the first spike after opening the screen can begin a round.
        isShake = false;
        mSensorManager = (SensorManager) ShakeActivity.this.getSystemService(SENSOR_SERVICE);
        mVibrator = (Vibrator) ShakeActivity.this.getSystemService(VIBRATOR_SERVICE);

        // Stored on Constant for later use by onShake; the top image moves 150 pixels up and the
        // bottom 150 pixels down, each over 500 ms.
        Constant.topTranslateAnimation = new TranslateAnimation(0, 0, 0, -150);
        Constant.topTranslateAnimation.setDuration(500);
        Constant.bottomTranslateAnimation = new TranslateAnimation(0, 0, 0, 150);
        Constant.bottomTranslateAnimation.setDuration(500);

        mToolbar = (Toolbar) findViewById(R.id.shakeToolbar);
        mToolbar.setTitle(Constant.resources.getString(R.string.normal_shake));
        mToolbar.setNavigationIcon(R.drawable.ic_action_return);
        setSupportActionBar(mToolbar);

        topImageView = (ImageView) findViewById(R.id.shakeTopImageView);
        bottomImageView = (ImageView) findViewById(R.id.shakeBottomImageView);
        loadRelativeLayout = (RelativeLayout) findViewById(R.id.shakeLoadRelativeLayout);
        userRelativeLayout = (RelativeLayout) findViewById(R.id.shakeUserRelativeLayout);
        headImageView = (ImageView) findViewById(R.id.shakeHeadImageView);
        nameTextView = (TextView) findViewById(R.id.shakeNameTextView);
        sexImageView = (ImageView) findViewById(R.id.shakeSexImageView);
        contentTextView = (TextView) findViewById(R.id.shakeContentTextView);
        nightTextView = (TextView) findViewById(R.id.shakeNightTextView);
    }

    private void createEvent() {

        // A tap opens the matched user's profile with the fields from the last parsed reply.
        userRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShakeActivity.activity, UserFriendActivity.class);
                intent.putExtra("Uid", sUid);
                intent.putExtra("Name", sName);
                intent.putExtra("Head", sHead);
                intent.putExtra("Sex", sSex);
                intent.putExtra("Class", sClass);
                Android.startActivity(ShakeActivity.activity, intent);
            }
        });

        // A long press opens a chat with that user, with Sid fixed to "0"; returning true consumes
        // the press so the tap handler does not also run.
        userRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(ShakeActivity.activity, ChatOnlyActivity.class);
                intent.putExtra("Sid", "0");
                intent.putExtra("Uid", sUid);
                intent.putExtra("Name", sName);
                intent.putExtra("Head", sHead);
                intent.putExtra("Sex", sSex);
                intent.putExtra("Class", sClass);
                Android.startActivity(ShakeActivity.activity, intent);
                return true;
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Android.finishActivity(ShakeActivity.activity);
            }
        });
    }

    /**
     * Starts one round: sets the guard first, so spikes arriving during the vibration and delays
     * cannot start a second round.
     */
    private void onShake() {
        isShake = true;
        mVibrator.vibrate(1000);
        topImageView.startAnimation(Constant.topTranslateAnimation);
        bottomImageView.startAnimation(Constant.bottomTranslateAnimation);
        // Hides a card left from an earlier round so the new result appears fresh.
        if (userRelativeLayout.getVisibility() == View.VISIBLE) {
            userRelativeLayout.setVisibility(View.GONE);
            userRelativeLayout.startAnimation(Constant.alphaGoneAnimation);
        }
        // With an empty onTick the timer works as a one-shot one-second delay; onFinish then sends
        // the write and shows the loading panel, which stays up until a callback hides it.
        new CountDownTimer(1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                sendShake();
                loadRelativeLayout.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Posts a shake_write request with the full current time; only success continues to the read.
     */
    private void sendShake() {
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "shake_write");
        ajaxParams.put("time", Android.getTimeAll());
        Constant.finalHttp.post(Constant.LINK_API_SHAKE, ajaxParams, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                // Another one-shot timer: waits 1.5 seconds after the write before asking for a
                // match.
                new CountDownTimer(1500, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        getShake();
                    }
                }.start();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // On a failed write the round ends here: a toast, guard cleared, panel hidden, and
                // getShake never runs.
                super.onFailure(t, errorNo, strMsg);
                Android.showToastUnknown(ShakeActivity.activity);
                isShake = false;
                loadRelativeLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Posts a shake_read request carrying a shortened time and passes the reply text to
     * handlerShake.
     */
    private void getShake() {
        String time = Android.getTimeAll();
        // Cuts the time two characters before its last colon; for a value ending "12:34:56" the
        // last colon is at the sixth character, so the text ends at "12:", dropping minutes and
        // seconds. The time text must contain a colon at index 2 or later, otherwise the end index
        // is negative and substring throws.
        time = time.substring(0, time.lastIndexOf(":") - 2);
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("submit", "shake_read");
        ajaxParams.put("time", time);
        Constant.finalHttp.post(Constant.LINK_API_SHAKE, ajaxParams, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                handlerShake(o.toString());
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Android.showToastUnknown(ShakeActivity.activity);
                isShake = false;
                loadRelativeLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads the reply as markup in which tags h1 to h7 each carry one field; an empty reply only
     * shows the no-match toast.
     */
    private void handlerShake(String html) {
        if (html.isEmpty()) {
            Android.showToast(ShakeActivity.activity, Constant.resources.getString(R.string.sentence_shake_empty));
        } else {
            Document document = Jsoup.parse(html);
            Elements elements = document.getElementsByTag("h1");
            // Each loop keeps the text of the last matching tag; a tag that is absent leaves its
            // field holding the previous round's value.
            for (Element e : elements) {
                sId = e.text();
            }
            elements = document.getElementsByTag("h2");
            for (Element e : elements) {
                sUid = e.text();
            }
            elements = document.getElementsByTag("h3");
            for (Element e : elements) {
                sHead = e.text();
            }
            elements = document.getElementsByTag("h4");
            for (Element e : elements) {
                sName = e.text();
            }
            elements = document.getElementsByTag("h5");
            for (Element e : elements) {
                sSex = e.text();
            }
            elements = document.getElementsByTag("h6");
            for (Element e : elements) {
                sCollege = e.text();
            }
            elements = document.getElementsByTag("h7");
            for (Element e : elements) {
                sClass = e.text();
            }
            // Any exception while filling the card, such as sSex still null when equals is called,
            // is caught and shown as the no-match toast.
            try {
                Constant.imageLoader.displayImage(sHead, headImageView, false);
                nameTextView.setText(sName);
                // Only a sex value equal to the fixed string gets the boy icon; any other value
                // gets the girl icon.
                if (sSex.equals("男")) {
                    sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_boy));
                } else {
                    sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_girl));
                }
                contentTextView.setText(sCollege);
                // The fade-in runs only when the card was hidden, so it is not replayed over a
                // visible card.
                if (userRelativeLayout.getVisibility() == View.GONE) {
                    userRelativeLayout.setVisibility(View.VISIBLE);
                    userRelativeLayout.startAnimation(Constant.alphaShowAnimation);
                }
            } catch (Exception e) {
                Android.showToast(ShakeActivity.activity, Constant.resources.getString(R.string.sentence_shake_empty));
                e.printStackTrace();
            }
        }
        // Reached after both the empty and parsed cases, ending the round so the next spike can
        // start another.
        isShake = false;
        loadRelativeLayout.setVisibility(View.GONE);
        loadRelativeLayout.startAnimation(Constant.alphaGoneAnimation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events count; values are in metres per second squared.
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // A reading above 14 on any single axis counts as a shake; a phone lying still reads
            // about 9.8 on one axis, so resting does not trigger it.
            if ((Math.abs(values[0]) > 14) || Math.abs(values[1]) > 14 || Math.abs(values[2]) > 14) {
                // The network check comes before the guard, so while offline every spike shows a
                // toast even during a round.
                if (Android.isNetworkConnected(ShakeActivity.activity)) {
                    if (!isShake) {
                        onShake();
                    }
                } else {
                    Android.showToastNet(ShakeActivity.activity);
                }
            }
        }
    }



    /**
     * 返回键退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same back handling as the settings screen: finish once on the first press and report no
        // key as consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Android.finishActivity(ShakeActivity.activity);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on each resume so a night-mode change made in the settings screen shows when
        // the user returns here.
        if (Constant.bSettingNight) {
            nightTextView.setVisibility(View.VISIBLE);
        } else {
            nightTextView.setVisibility(View.GONE);
        }

        // Registered here and removed in onPause and onStop, so sensor events arrive only while
        // this screen is in the foreground.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake);
        // Controls and the sensor manager must exist before createEvent and before onResume
        // registers the listener.
        createControl();
        createEvent();
    }
    
}
