/*
 * Shows the school phone directory as two paged lists: the full directory and the results of a
 * keyword search. Each list has its own data list, adapter, page counter and pull-to-refresh
 * layout, and both share one tips view. A page is requested with start = page ×
 * Constant.SYSTEM_QUERY and number = SYSTEM_QUERY. The counter advances only when a non-empty
 * reply arrives. Stopping the scroll on the last row asks for the next page, and pull-to-refresh
 * resets to page 0. The search button stores the keyword, hides the main list and loads results;
 * emptying the input box switches back to the main list.
 */
package com.norbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.internal.widget.TintEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norbetia.adapter.PhoneListViewAdapter;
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

//通讯录活动
public class PhoneActivity extends ActionBarActivity {

	/**
	 * Set to this instance in createControl and used as the context for toasts, adapters and
	 * activity starts.
	 */
	public static Activity activity;

	//控件
	private Toolbar mToolbar;
	private ListView mListView, searchListView;
	private TextView tipsTextView, nightTextView;
	private TintEditText inputEditText;
	private RectangleButton sendButton;
	private SwipeRefreshLayout mSwipeRefreshLayout, searchSwipeRefreshLayout;

	//列表
	private ArrayList<HashMap<String, String>> mArrayList, searchArrayList;

	//适配器
	private PhoneListViewAdapter mAdapter, searchAdapter;

	//开始
	private int iStart, iSearchStart;

	//搜索关键字与主列表加载中
	private String sKeyword;
	/**
	 * True from the moment getPhoneList posts until either of its callbacks runs. Only the main
	 * list's scroll listener reads it.
	 */
	private boolean bLoading;

	//初始化控件
	private void createControl() {
		//当前活动窗口
		activity = this;

		//默认开始
		iStart = 0;
		// Counters count pages, not rows. For example, with a page size of 20, iStart 2 requests
		// rows from 40.
		iSearchStart = 0;

		//顶部工具栏
		mToolbar = (Toolbar) findViewById(R.id.phoneToolbar);
		mToolbar.setTitle(Constant.resources.getString(R.string.normal_school_phone));
		mToolbar.setNavigationIcon(R.drawable.ic_action_return);
		setSupportActionBar(mToolbar);

		//输入框
		inputEditText = (TintEditText) findViewById(R.id.includeInputEditText);

		//发送按钮
		sendButton = (RectangleButton) findViewById(R.id.includeInputButton);

		//滑动刷新
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.phoneSwipeRefreshLayout);

		//通讯录列表
		mListView = (ListView) findViewById(R.id.phoneListView);
		mArrayList = new ArrayList<>();
		// The main and search lists each own a separate adapter and data list, so searching never
		// disturbs the loaded directory.
		mAdapter = new PhoneListViewAdapter(activity, mArrayList);
		mListView.setAdapter(mAdapter);

		//刷新布局
		searchSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.phoneSearchSwipeRefreshLayout);

		//列表
		searchListView = (ListView) findViewById(R.id.phoneSearchListView);
		searchArrayList = new ArrayList<>();
		searchAdapter = new PhoneListViewAdapter(activity, searchArrayList);
		// Each adapter reads its list object directly, so the handlers append to these same lists
		// and then notify.
		searchListView.setAdapter(searchAdapter);

		//提示信息
		tipsTextView = (TextView) findViewById(R.id.phoneTipsTextView);

		//夜间模式提示
		nightTextView = (TextView) findViewById(R.id.phoneNightTextView);

		//输入框提示
		inputEditText.setHint(Constant.resources.getString(R.string.sentence_input_keyword));

		//设置按钮不可用
		sendButton.setEnabled(false);

		//获取通讯录列表
		getPhoneList();
	}

	//绑定事件
	private void createEvent() {
		//发送按钮
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only plain spaces are stripped for the empty check.
				if (inputEditText.getText().toString().replace(" ", "").length() == 0) {
					//空内容检查
					Android.showToast(activity, Constant.resources.getString(R.string.sentence_input_empty));
				} else {
					// An exact match with Constant.sUserName opens UserMyActivity instead of
					// searching. Clearing the box then fires onTextChanged, which disables the
					// button again.
					if (inputEditText.getText().toString().equals(Constant.sUserName)) {
						inputEditText.setText("");
						Android.startActivity(activity, new Intent(activity, UserMyActivity.class));
					} else {
						// A new search starts from page 0 with an empty result list. The main list
						// and tip are hidden here, and the search list appears when
						// handlerPhoneListSearch runs.
						iSearchStart = 0;
						searchArrayList.clear();
						searchAdapter.notifyDataSetChanged();
						if (mSwipeRefreshLayout.getVisibility() == View.VISIBLE) {
							mSwipeRefreshLayout.setVisibility(View.GONE);
							mSwipeRefreshLayout.startAnimation(Constant.alphaGoneAnimation);
						}
						if (tipsTextView.getVisibility() == View.VISIBLE) {
							tipsTextView.setVisibility(View.GONE);
							tipsTextView.startAnimation(Constant.alphaGoneAnimation);
						}
						sKeyword = inputEditText.getText().toString();
						getPhoneListSearch();
					}
				}
			}
		});
		//输入框监听
		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emptying the box disables the button and, if search results are showing, swaps
				// back to the main list. The main list keeps its loaded rows and page.
				if (inputEditText.getText().toString().length() == 0) {
					sendButton.setEnabled(false);
					if (searchSwipeRefreshLayout.getVisibility() == View.VISIBLE) {
						searchSwipeRefreshLayout.setVisibility(View.GONE);
						searchSwipeRefreshLayout.startAnimation(Constant.alphaGoneAnimation);
						mSwipeRefreshLayout.setVisibility(View.VISIBLE);
						mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
					}
				} else { sendButton.setEnabled(true); }
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		//搜索列表的滚动监听
		searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// The next page is requested when the scroll stops with the last row
						// visible, e.g. index 19 of 20 rows. Otherwise any visible tip is hidden.
						if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
							// Unlike the main list, this path has no in-flight check.
							if (Android.isNetworkConnected(activity)) { getPhoneListSearch();
							} else { Android.showToastNet(activity); }
						} else { if (tipsTextView.getVisibility() == View.VISIBLE) {tipsTextView.setVisibility(View.GONE); tipsTextView.startAnimation(Constant.alphaGoneAnimation); }}
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

		});

		//滑动刷新搜索
		searchSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!Android.isNetworkConnected(activity)) {
									Android.showToastNet(activity);
									searchSwipeRefreshLayout.setRefreshing(false);
								} else {
									// Refreshing the search keeps sKeyword, so it repeats the last
									// submitted search from page 0.
									iSearchStart = 0;
									searchArrayList.clear();
									searchAdapter.notifyDataSetChanged();
									getPhoneListSearch();
								}
							}
						}, 1000);
					}
				}
		);

		//主界面列表的滚动监听
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// Same paging rule for the main list: stopping on the last row asks for
						// the next page, unless a page request is still in flight.
						if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
							if (Android.isNetworkConnected(activity)) { if (!bLoading) { getPhoneList(); }
							} else { Android.showToastNet(activity); }
						} else { if (tipsTextView.getVisibility() == View.VISIBLE) {tipsTextView.setVisibility(View.GONE); tipsTextView.startAnimation(Constant.alphaGoneAnimation); }}
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

		});

		//滑动刷新
		mSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!Android.isNetworkConnected(activity)) {
									Android.showToastNet(activity);
									mSwipeRefreshLayout.setRefreshing(false);
								} else {
									// Resets to page 0 and empties the list, because
									// handlerPhoneList appends.
									iStart = 0;
									mArrayList.clear();
									mAdapter.notifyDataSetChanged();
									getPhoneList();
								}
							}
						}, 1000);
					}
				}
		);

		//工具栏按钮点击事件
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// No menu items are handled; every click returns false.
				switch (menuItem.getItemId()) {
				}
				return false;
			}
		});

		//工具栏返回按钮
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Android.finishActivity(activity);
			}
		});
	}

	//获取通讯录列表
	private void getPhoneList() {

		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("submit", "phone_read_list");
		// The offset is in rows, computed from the page counter, for example page 3 with a size of
		// 20 gives "60".
		ajaxParams.put("start", String.valueOf(iStart * Constant.SYSTEM_QUERY));
		ajaxParams.put("number", String.valueOf(Constant.SYSTEM_QUERY));
		// Set before posting and cleared in both callbacks; it is cleared before parsing so a
		// reply that throws while parsing does not leave it set.
		bLoading = true;

		Constant.finalHttp.post(Constant.LINK_API_PHONE, ajaxParams, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object o) {
				super.onSuccess(o);
				bLoading = false;
				handlerPhoneList(o.toString());
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				bLoading = false;
				// A failed load never reaches handlerPhoneList, so the spinner is stopped here.
				mSwipeRefreshLayout.setRefreshing(false);
				Android.showToastUnknown(activity);
			}
		});
	}

	//处理通讯录列表
	private void handlerPhoneList(String html) {

		Vector<String> vName, vPosition, vUid, vAddress, vPhone;
		vName = new Vector<>();
		vPosition = new Vector<>();
		vUid = new Vector<>();
		vAddress = new Vector<>();
		vPhone = new Vector<>();

		// An empty reply means there are no more rows: the tip is shown and the page is not
		// advanced, so the next scroll to the bottom asks for the same page again.
		if (html.isEmpty()) {
			if (tipsTextView.getVisibility() == View.GONE) {
				tipsTextView.setVisibility(View.VISIBLE);
				tipsTextView.startAnimation(Constant.alphaShowAnimation);
			}
		} else {
			// The page advances for any non-empty reply, even one that yields no rows and only
			// shows the error toast.
			iStart++;
			//开始解析
			Document document = Jsoup.parse(html);

			//获取列表
			Elements eUid = document.getElementsByTag("h1");
			// Tags map to fields: h1 uid, h2 name, h3 position, h4 address, h5 phone. Row i takes
			// the i-th element of each, so the reply needs as many of each tag as of h1.
			for (Element element : eUid) {
				vUid.add(element.text());
			}
			Elements eName = document.getElementsByTag("h2");
			for (Element element : eName) {
				vName.add(element.text());
			}
			Elements ePosition = document.getElementsByTag("h3");
			for (Element element : ePosition) {
				vPosition.add(element.text());
			}
			Elements eAddress = document.getElementsByTag("h4");
			for (Element element : eAddress) {
				vAddress.add(element.text());
			}
			Elements ePhone = document.getElementsByTag("h5");
			for (Element element : ePhone) {
				vPhone.add(element.text());
			}

			//填充通讯录
			if (vUid.size() != 0) {
				for (int i = 0; i < vUid.size(); i++) {
					HashMap<String, String> mHashMap = new HashMap<>();
					mHashMap.put("Uid", vUid.get(i));
					mHashMap.put("Name", vName.get(i));
					mHashMap.put("Position", vPosition.get(i));
					mHashMap.put("Address", vAddress.get(i));
					mHashMap.put("Phone", vPhone.get(i));
					mArrayList.add(mHashMap);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				Android.showToastUnknown(activity);
			}
		}

		// The spinner is stopped whether the reply was empty, had rows or had none.
		mSwipeRefreshLayout.setRefreshing(false);

		//列表显示
		if (mSwipeRefreshLayout.getVisibility() == View.GONE) {
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
		}
	}

	//获取通讯录搜索列表
	private void getPhoneListSearch() {
		// Checks the network itself, because the search button and refresh paths call it without
		// checking.
		if (Android.isNetworkConnected(activity)) {

			AjaxParams ajaxParams = new AjaxParams();
			ajaxParams.put("submit", "phone_read_search");
			// The keyword is the one the search button took, as typed, including the spaces that
			// the empty check ignored; later edits to the box do not change it.
			ajaxParams.put("keyword", sKeyword);
			// Uses the search counter, which is separate from the main list's iStart.
			ajaxParams.put("start", String.valueOf(iSearchStart * Constant.SYSTEM_QUERY));
			ajaxParams.put("number", String.valueOf(Constant.SYSTEM_QUERY));

			Constant.finalHttp.post(Constant.LINK_API_PHONE, ajaxParams, new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object o) {
							super.onSuccess(o);
							handlerPhoneListSearch(o.toString());
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							searchSwipeRefreshLayout.setRefreshing(false);
							Android.showToastUnknown(activity);
						}
					}
			);
		} else { Android.showToastNet(activity); }
	}

	//处理通讯录搜索列表
	private void handlerPhoneListSearch(String html) {

		Vector<String> vName, vPosition, vUid, vAddress, vPhone;
		vName = new Vector<>();
		vPosition = new Vector<>();
		vUid = new Vector<>();
		vAddress = new Vector<>();
		vPhone = new Vector<>();

		// An empty reply leaves iSearchStart unchanged, so scrolling to the bottom repeats the
		// same page request.
		if (html.isEmpty()) {
			if (tipsTextView.getVisibility() == View.GONE) {
				tipsTextView.setVisibility(View.VISIBLE);
				tipsTextView.startAnimation(Constant.alphaShowAnimation);
			}
		} else {
			// The counter advances before parsing, so a non-empty reply with no h1 elements still
			// moves to the next page.
			iSearchStart++;
			//开始解析
			Document document = Jsoup.parse(html);

			//获取列表
			Elements eUid = document.getElementsByTag("h1");
			for (Element element : eUid) {
				vUid.add(element.text());
			}
			Elements eName = document.getElementsByTag("h2");
			for (Element element : eName) {
				vName.add(element.text());
			}
			Elements ePosition = document.getElementsByTag("h3");
			for (Element element : ePosition) {
				vPosition.add(element.text());
			}
			Elements eAddress = document.getElementsByTag("h4");
			for (Element element : eAddress) {
				vAddress.add(element.text());
			}
			Elements ePhone = document.getElementsByTag("h5");
			// Same tag-to-field mapping and index pairing as handlerPhoneList, appended to the
			// search list.
			for (Element element : ePhone) {
				vPhone.add(element.text());
			}

			//填充通讯录
			if (vUid.size() != 0) {
				for (int i = 0; i < vUid.size(); i++) {
					HashMap<String, String> mHashMap = new HashMap<>();
					mHashMap.put("Uid", vUid.get(i));
					mHashMap.put("Name", vName.get(i));
					mHashMap.put("Position", vPosition.get(i));
					mHashMap.put("Address", vAddress.get(i));
					mHashMap.put("Phone", vPhone.get(i));
					searchArrayList.add(mHashMap);
				}
				searchAdapter.notifyDataSetChanged();
			} else {
				Android.showToastUnknown(activity);
			}
		}

		// Stops the search spinner in every branch.
		searchSwipeRefreshLayout.setRefreshing(false);

		//列表显示
		if (searchSwipeRefreshLayout.getVisibility() == View.GONE) {
			// Shown when the first results arrive after the search button was pressed.
			searchSwipeRefreshLayout.setVisibility(View.VISIBLE);
			searchSwipeRefreshLayout.startAnimation(Constant.alphaShowAnimation);
		}
	}

	//返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes on the first back press without saving the input; repeats are ignored, and the
		// method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { Android.finishActivity(activity); }
		return false;
	}

	//回到前台
	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on every resume so a night-mode change made elsewhere shows on return.
		if (Constant.bSettingNight) { nightTextView.setVisibility(View.VISIBLE);
		} else { nightTextView.setVisibility(View.GONE); }
	}

	//活动创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// createControl must run before createEvent, because the listeners use the views and lists
		// that it assigns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone);
		createControl();
		createEvent();
	}

}
