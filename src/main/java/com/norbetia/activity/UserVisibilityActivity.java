/*
 * Lets the user pick between two visibility options and submits the choice to the user API.
 * onCreate inflates the layout, then createControl binds the views and preselects a radio button
 * from Constant.sUserVisibility, then createEvent attaches the listeners. That order matters
 * because the listeners use the fields that createControl fills. Checking a radio button only
 * updates the local sVisibility, and the global Constant.sUserVisibility changes only after the
 * server replies with a body containing the success string. The static activity field is how the
 * asynchronous callbacks and navigation handlers reach this screen.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.internal.widget.TintRadioButton;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.view.RectangleButton;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class UserVisibilityActivity extends ActionBarActivity {

	/**
	 * Set in createControl and shared statically; the HTTP callbacks and finish calls use it, so
	 * it always points at the most recently created instance.
	 */
	public static Activity activity;
	private Toolbar mToolbar;
	private TintRadioButton showRadioButton, goneRadioButton;
	private RectangleButton mButton;
	private TextView nightTextView;
	/**
	 * Pending choice, seeded from Constant.sUserVisibility and overwritten by whichever radio
	 * button becomes checked; modifyInfo posts this value.
	 */
	private String sVisibility;

	private void createControl() {

		activity = this;

		mToolbar = (Toolbar) findViewById(R.id.userVisibilityToolbar);

		mToolbar.setTitle(Constant.resources.getString(R.string.normal_visibility));

		mToolbar.setNavigationIcon(R.drawable.ic_action_return);

		setSupportActionBar(mToolbar);

		showRadioButton = (TintRadioButton) findViewById(R.id.userVisibilityShowRadioButton);

		goneRadioButton = (TintRadioButton) findViewById(R.id.userVisibilityGoneRadioButton);

		mButton = (RectangleButton) findViewById(R.id.userVisibilityButton);

		nightTextView = (TextView) findViewById(R.id.userVisibilityNightTextView);

		sVisibility = Constant.sUserVisibility;

		// Preselection compares against two literal strings; any other stored value leaves both
		// buttons unchecked and sVisibility unchanged.
		if (Constant.sUserVisibility.equals("可视"))
			showRadioButton.setChecked(true);
		else if (Constant.sUserVisibility.equals("隐藏"))
			goneRadioButton.setChecked(true);
	}

	private void createEvent() {

		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				modifyInfo();
			}
		});

		showRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked)
					sVisibility = Constant.resources.getString(R.string.normal_show);
			}
		});

		goneRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked)
					sVisibility = Constant.resources.getString(R.string.normal_gone);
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
	 * Without a connection it only shows a network toast and sends nothing. Otherwise it posts the
	 * submit, title and value fields and shows a progress dialog, which both callbacks cancel
	 * through Constant.dialog.
	 */
	private void modifyInfo() {

		if (Android.isNetworkConnected(activity)) {

			Android.showDialogProgress(activity);

			AjaxParams ajaxParams = new AjaxParams();

			ajaxParams.put("submit", "user_modify_info");
			ajaxParams.put("title", "visibility");
			ajaxParams.put("value", sVisibility);

			Constant.finalHttp.post(Constant.LINK_API_USER, ajaxParams, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					Constant.dialog.cancel();
					// The reply is matched by substring, so any body containing the success string
					// commits the choice globally; the reply is toasted and the screen closes
					// whatever the body contains.
					if (t.toString().contains(Constant.resources.getString(R.string.normal_success)))
						Constant.sUserVisibility = sVisibility;
					Android.showToast(activity, t.toString());
					activity.finish();
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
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

		if (Constant.bSettingNight)
			nightTextView.setVisibility(View.VISIBLE);
		else
			nightTextView.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first event of a held back key; returning false
		// reports the key as not handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			Android.finishActivity(activity);
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_visibility);
		createControl();
		createEvent();
	}
}
