/*
 * Displays posts, each a map of string fields, as rows that show a recipient line, a formatted
 * time, an indented body, the author's nickname and college, and a sex icon. getView reads the
 * fields at the given position and fills a new or recycled row through its ViewHolder. The
 * nickname colour and icon follow the Sex value, so the two always change together. The adapter
 * reads the caller's list directly, so changes need notifyDataSetChanged to appear.
 */
package com.norbetia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import java.util.ArrayList;
import java.util.HashMap;

public class LoveListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> mArrayList;
	private Activity activity;

	public LoveListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> mArrayList) {
		this.activity = activity;
		this.mArrayList = mArrayList;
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

	/**
	 * Each field is looked up by key in the map at position; a missing key gives null. For the
	 * recipient this shows as "Dear:null", because string concatenation turns null into "null".
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		String sId = mArrayList.get(position).get("Id");
		String sTo = mArrayList.get(position).get("To");
		String sContent = mArrayList.get(position).get("Content");
		String sNickname = mArrayList.get(position).get("Nickname");
		String sSex = mArrayList.get(position).get("Sex");
		String sCollege = mArrayList.get(position).get("College");
		String sTime = mArrayList.get(position).get("Time");
		ViewHolder holder;
		// Inflation and findViewById run only for a new row; a recycled row gets its views back
		// from the holder stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_love, null);
			holder = new ViewHolder();
			holder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemListLoveRelativeLayout);
			holder.toTextView = (TextView) convertView.findViewById(R.id.itemListLoveToTextView);
			holder.timeTextView = (TextView) convertView.findViewById(R.id.itemListLoveTimeTextView);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.itemListLoveContentTextView);
			holder.nicknameTextView = (TextView) convertView.findViewById(R.id.itemListLoveNicknameTextView);
			holder.sexImageView = (ImageView) convertView.findViewById(R.id.itemListLoveSexImageView);
			holder.collegeTextView = (TextView) convertView.findViewById(R.id.itemListLoveCollegeTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.toTextView.setText("Dear:" + sTo);
		// The time string is formatted by Android.deCodeTime with its flag set to true, the same
		// form the message list uses.
		holder.timeTextView.setText(Android.deCodeTime(sTime, true));
		// Eight leading spaces indent the first line of the body.
		holder.contentTextView.setText("        " + sContent);
		holder.nicknameTextView.setText(sNickname);
		holder.collegeTextView.setText(sCollege);
		// "男" and "女" set both the nickname colour and the icon. Any other value hides the icon and
		// restores the layout's colour, so a recycled row keeps neither from the previous post.
		if (sSex.equals("男")) {
			holder.sexImageView.setVisibility(View.VISIBLE);
			holder.nicknameTextView.setTextColor(Constant.resources.getColor(R.color.boy));
			holder.sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_boy));
		} else if (sSex.equals("女")) {
			holder.sexImageView.setVisibility(View.VISIBLE);
			holder.nicknameTextView.setTextColor(Constant.resources.getColor(R.color.girl));
			holder.sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_girl));
		} else {
			holder.sexImageView.setVisibility(View.GONE);
			holder.nicknameTextView.setTextColor(Constant.resources.getColor(R.color.blackSub));
		}
		holder.mRelativeLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		public RelativeLayout mRelativeLayout;
		public TextView toTextView;
		public TextView timeTextView;
		public TextView contentTextView;
		public TextView nicknameTextView;
		public ImageView sexImageView;
		public TextView collegeTextView;
	}

}
