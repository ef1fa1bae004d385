/*
 * Shows the user's feedback thread fetched from the server and lets them post new feedback.
 * onCreate calls createControl, which sets up the views and fields and starts the first load, and
 * then createEvent, which attaches listeners that use those fields, so that order must hold.
 * getOpinionList posts a request and passes the HTML reply to handlerOpinionList, which parses it
 * into maps appended to mArrayList, the list the adapter shows. sendOpinion posts the typed text
 * and, when the reply reports success, clears the list and reloads it. Unsent text is kept in
 * shared preferences under "sOpinionEditText" between visits.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.internal.widget.TintEditText;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.adapter.OpinionListViewAdapter;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.view.RectangleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//意见反馈活动
public class OpinionActivity extends ActionBarActivity {

	/**
	 * Set to this instance in createControl; the callbacks and listeners use it as the context for
	 * toasts and the adapter.
	 */
	public static Activity activity;

	//控件
	private Toolbar mToolbar;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mListView;
	private TintEditText inputEditText;
	private RectangleButton sendButton;
	private TextView tipsTextView, nightTextView;

	//列表
	private ArrayList<HashMap<String, String>> mArrayList;
	private OpinionListViewAdapter mAdapter;

	//初始化控件
	private void createControl() {
		//当前活动窗口
		activity = this;
		//顶部工具栏
		mToolbar = (Toolbar) findViewById(R.id.opinionToolbar);
		mToolbar.setTitle(Constant.resources.getString(R.string.normal_my_opinion));
		mToolbar.setNavigationIcon(R.drawable.ic_action_return);
		setSupportActionBar(mToolbar);
		//滑动刷新
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.opinionSwipeRefreshLayout);
		//意见列表
		mListView = (ListView) findViewById(R.id.opinionListView);
		//输入框
		inputEditText = (TintEditText) findViewById(R.id.includeInputChatEditText);
		// Restores the draft that returnActivity saved, or an empty box when none is stored.
		inputEditText.setText(Constant.sharedPreferences.getString("sOpinionEditText", ""));
		// Puts the cursor after the restored text, e.g. at index 3 for "abc".
		inputEditText.setSelection(inputEditText.getText().toString().length());
		//发送按钮
		sendButton = (RectangleButton) findViewById(R.id.includeInputChatButton);
		//提示信息
		tipsTextView = (TextView) findViewById(R.id.opinionTipsTextView);
		//夜间模式提示
		nightTextView = (TextView) findViewById(R.id.opinionNightTextView);
		//意见列表
		mArrayList = new ArrayList<>();
		// The adapter holds this same list object, so changes to mArrayList followed by
		// notifyDataSetChanged update the screen; the field must not be replaced with a new list.
		mAdapter = new OpinionListViewAdapter(activity, mArrayList);
		mListView.setAdapter(mAdapter);
		//加载意见
		getOpinionList();

	}

	//绑定事件
	private void createEvent() {
		//发送按钮
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network is checked before the text. Only plain spaces are stripped for the
				// empty check, so "   " is rejected but other whitespace counts as content.
				if (Android.isNetworkConnected(activity)) {
					String sOpinion = inputEditText.getText().toString();
					if (sOpinion.replace(" ", "").isEmpty()) {
						Android.showToast(activity, Constant.resources.getString(R.string.sentence_input_empty));
					} else { sendOpinion(sOpinion); }
				} else { Android.showToastNet(activity); }
			}
		});

		//滑动刷新
		mSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The refresh waits 1000 ms before acting.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!Android.isNetworkConnected(activity)) {
									Android.showToastNet(activity);
									// No request is sent when offline, so the spinner has to be
									// stopped here.
									mSwipeRefreshLayout.setRefreshing(false);
								} else {
									// Clearing first is required because handlerOpinionList
									// appends rows rather than replacing them.
									mArrayList.clear();
									mAdapter.notifyDataSetChanged();
									getOpinionList();
								}
							}
						}, 1000);
					}
				}
		);

		//返回按钮
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnActivity();
			}
		});

	}

	//获取反馈列表
	private void getOpinionList() {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("submit", "opinion_read_list");
		Constant.finalHttp.post(Constant.LINK_API_OPINION, ajaxParams, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object o) {
				super.onSuccess(o);
				handlerOpinionList(o.toString());
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Stops the pull-to-refresh spinner, because a failed load never reaches
				// handlerOpinionList.
				super.onFailure(t, errorNo, strMsg);
				mSwipeRefreshLayout.setRefreshing(false);
				Android.showToastUnknown(activity);
			}
		});
	}


	//处理反馈列表
	private void handlerOpinionList(String html) {

		// Parallel lists, one per tag, matched by index into rows.
		Vector<String> vId, vReview, vContent, vTime;
		vId = new Vector<>();
		vReview = new Vector<>();
		vContent = new Vector<>();
		vTime = new Vector<>();

		//开始解析
		Document document = Jsoup.parse(html);

		//获取列表
		Elements eId = document.getElementsByTag("h1");
		// Tags map to fields: h1 id, h2 content, h3 review, h4 time. Row i takes the i-th element
		// of each, and the h1 count sets the row count, so the reply needs at least that many h2,
		// h3 and h4 elements.
		for (Element element : eId) {
			vId.add(element.text());
		}
		Elements eContent = document.getElementsByTag("h2");
		for (Element element : eContent) {
			vContent.add(element.text());
		}
		Elements eReview = document.getElementsByTag("h3");
		for (Element element : eReview) {
			vReview.add(element.text());
		}
		Elements eTime = document.getElementsByTag("h4");
		for (Element element : eTime) {
			vTime.add(element.text());
		}

		//填充意见列表
		if (vId.size() != 0) {
			for (int i = 0; i < vId.size(); i++) {
				HashMap<String, String> mHashMap = new HashMap<>();
				mHashMap.put("Id", vId.get(i));
				mHashMap.put("Content", vContent.get(i));
				mHashMap.put("Review", vReview.get(i));
				mHashMap.put("Time", vTime.get(i));
				mArrayList.add(mHashMap);
			}
			// A non-empty reply hides the empty-list tip; with no h1 elements the tip fades in
			// instead.
			tipsTextView.setVisibility(View.GONE);
		} else {
			tipsTextView.startAnimation(Constant.alphaShowAnimation);
			tipsTextView.setVisibility(View.VISIBLE);
		}

		//更新适配器
		mAdapter.notifyDataSetChanged();

		//列表显示
		if (mSwipeRefreshLayout.getVisibility() == View.GONE) {
			// Shown with a fade-in only while it is gone, so later reloads do not replay the
			// animation.
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
		}
		//自动滚至最后一项
		mListView.setSelection(mAdapter.getCount() - 1);

		// Ends the spinner for both the first load and pull-to-refresh reloads.
		mSwipeRefreshLayout.setRefreshing(false);
	}

	//发送反馈
	private void sendOpinion(String content) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("submit", "opinion_write");
		ajaxParams.put("content", content);
		// The time sent is taken on the device when the send starts.
		ajaxParams.put("time", Android.getTimeAll());
		Constant.finalHttp.post(Constant.LINK_API_OPINION, ajaxParams, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object o) {
				super.onSuccess(o);
				// Success is judged by whether the reply contains the localized success string;
				// any other reply shows the generic error toast.
				if (o.toString().contains(Constant.resources.getString(R.string.normal_success))) {
					inputEditText.setText("");
					// Clears the stored draft as well, so a later visit does not restore text that
					// was already sent.
					Constant.sharedPreferencesEditor.putString("sOpinionEditText", "").commit();
					mArrayList.clear();
					mAdapter.notifyDataSetChanged();
					// handlerOpinionList refills the cleared list and notifies the adapter again.
					getOpinionList();
				} else { Android.showToastUnknown(activity); }
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Android.showToastUnknown(activity);
			}
		});
	}

	//处理返回
	private void returnActivity() {
		// Saves the current text as the draft before closing; both the toolbar return icon and the
		// back key come through here.
		Constant.sharedPreferencesEditor.putString("sOpinionEditText", inputEditText.getText().toString()).commit();
		Android.finishActivity(activity);

	}

	//回到前台
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so a night-mode setting changed elsewhere takes effect when the
		// user comes back.
		if (Constant.bSettingNight) { nightTextView.setVisibility(View.VISIBLE);
		} else { nightTextView.setVisibility(View.GONE); }
	}

	//返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled; repeats from a held key are ignored. The method
		// returns false for every key, including the handled back press.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { returnActivity(); }
		return false;
	}

	//活动创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion);
		createControl();
		createEvent();
	}

}
