/*
 * Shows a list of named links and turns a tap on a row into a page load in a WebView the caller
 * supplies. getView reads the "Name" and "Link" entries of each map, shows the name, and binds a
 * click action. That action loads the link, shows a loading toast and hides the static list of
 * EduActivity with a fade animation. The adapter keeps the caller's list itself, so the caller
 * must call notifyDataSetChanged after changing it.
 */
package com.norbetia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.activity.EduActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import java.util.ArrayList;
import java.util.HashMap;

public class EduListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> mArrayList;
	private Activity activity;
	/**
	 * Every row's click loads its link into this one WebView, which all rows share.
	 */
	private WebView mWebView;

	public EduListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> mArrayList, WebView webView) {
		this.activity = activity;
		this.mArrayList = mArrayList;
		this.mWebView = webView;
		mInflater = LayoutInflater.from(activity);
	}

	public int getCount() {
		return mArrayList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		String sName = mArrayList.get(position).get("Name");
		final String sLink = mArrayList.get(position).get("Link");
		ViewHolder holder;
		// A new row is inflated once and tagged with its ViewHolder; a recycled row reuses the
		// holder from its tag and skips the findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_text, null);
			holder = new ViewHolder();
			holder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemListTextRelativeLayout);
			holder.mTextView = (TextView) convertView.findViewById(R.id.itemListTextTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mTextView.setText(sName);

		// Listeners are set again on each call, so a recycled row always opens the link of its
		// current position, not the one it showed before. The same action is bound to both the
		// text and the layout around it, so a tap on either opens the page.
		holder.mTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl(sLink);
				Android.showToast(activity, Constant.resources.getString(R.string.sentence_loading));
				// Hiding the list leaves the screen to the WebView, and the fade animation runs on
				// the list as it goes.
				EduActivity.mListView.setVisibility(View.GONE);
				EduActivity.mListView.startAnimation(Constant.alphaGoneAnimation);
			}
		});

		holder.mRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl(sLink);
				Android.showToast(activity, Constant.resources.getString(R.string.sentence_loading));
				EduActivity.mListView.setVisibility(View.GONE);
				EduActivity.mListView.startAnimation(Constant.alphaGoneAnimation);
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		public RelativeLayout mRelativeLayout;
		public TextView mTextView;
	}

}
