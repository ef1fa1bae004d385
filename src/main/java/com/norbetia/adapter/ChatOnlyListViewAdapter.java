/*
 * Binds a list of chat messages, each a map of string fields, to rows that show the message either
 * on the friend's side or on the current user's side. getView reuses recycled rows through a
 * ViewHolder stored as the row tag, then picks the side by comparing the row's Fid and Tid against
 * its Uid. Avatars load through one ImageLoader created per adapter: the friend side uses the
 * row's Head value, and the user's side uses Constant.sUserHead. The backing list is kept by
 * reference, not copied, so getCount always reflects its current size.
 */
package com.norbetia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.activity.UserActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatOnlyListViewAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	/**
	 * Each map is read for the Id, Fid, Tid, Content, Time, Uid and Head keys.
	 */
	private ArrayList<HashMap<String, String>> mArrayList;

	public ChatOnlyListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {

		this.activity = activity;

		mInflater = LayoutInflater.from(activity);

		mArrayList = arrayList;

		mImageLoader = new ImageLoader(activity);
	}

	public int getCount() {

		return mArrayList.size();
	}

	public Object getItem(int i) {

		return null;
	}

	public long getItemId(int i) {

		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final String sId = mArrayList.get(position).get("Id");
		final String sFid = mArrayList.get(position).get("Fid");
		final String sTid = mArrayList.get(position).get("Tid");
		final String sContent = mArrayList.get(position).get("Content");
		final String sTime = mArrayList.get(position).get("Time");
		final String sUid = mArrayList.get(position).get("Uid");
		final String sHead = mArrayList.get(position).get("Head");

		ViewHolder mViewHolder;

		// The layout is inflated only when no recycled view is passed in, and the child lookups
		// are cached in the tag, so findViewById runs once per row view rather than on every bind.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.item_list_chat_only, null);

			mViewHolder = new ViewHolder();

			mViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.itemListChatOnlyTimeTextView);
			mViewHolder.headFriendImageView = (ImageView) convertView.findViewById(R.id.itemListChatOnlyFriendHeadImageView);
			mViewHolder.headMyImageView = (ImageView) convertView.findViewById(R.id.itemListChatOnlyMyHeadImageView);
			mViewHolder.dotFriendImageView = (ImageView) convertView.findViewById(R.id.itemListChatOnlyFriendDotImageView);
			mViewHolder.dotMyImageView = (ImageView) convertView.findViewById(R.id.itemListChatOnlyMyDotImageView);
			mViewHolder.contentFriendTextView = (TextView) convertView.findViewById(R.id.itemListChatOnlyFriendTextView);
			mViewHolder.contentMyTextView = (TextView) convertView.findViewById(R.id.itemListChatOnlyMyTextView);

			convertView.setTag(mViewHolder);

		} else {

			mViewHolder = (ViewHolder) convertView.getTag();
		}

		mViewHolder.timeTextView.setText(Android.deCodeTime(sTime, true));

		// The time header depends only on position, not on the actual time gaps: positions 0, 5
		// and 10 show it, and positions 1 to 4 hide it.
		if (position % 5 == 0)
			mViewHolder.timeTextView.setVisibility(View.VISIBLE);
		else
			mViewHolder.timeTextView.setVisibility(View.GONE);

		// If Fid equals Uid the message goes on the friend side, and if Tid equals Uid it goes on
		// the user's side. Each branch sets visibility on both groups of views because a recycled
		// row may have been showing the other side.
		if (sFid.equals(sUid)) {

			mViewHolder.headMyImageView.setVisibility(View.GONE);
			mViewHolder.contentMyTextView.setVisibility(View.GONE);
			mViewHolder.dotMyImageView.setVisibility(View.GONE);

			mViewHolder.headFriendImageView.setVisibility(View.VISIBLE);
			mViewHolder.contentFriendTextView.setVisibility(View.VISIBLE);
			mViewHolder.dotFriendImageView.setVisibility(View.VISIBLE);

			mImageLoader.displayImage(sHead, mViewHolder.headFriendImageView, false);

			mViewHolder.contentFriendTextView.setText(sContent);

			mViewHolder.contentFriendTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

		} else if (sTid.equals(sUid)) {

			mViewHolder.headMyImageView.setVisibility(View.VISIBLE);
			mViewHolder.contentMyTextView.setVisibility(View.VISIBLE);
			mViewHolder.dotMyImageView.setVisibility(View.VISIBLE);

			mViewHolder.headFriendImageView.setVisibility(View.GONE);
			mViewHolder.contentFriendTextView.setVisibility(View.GONE);
			mViewHolder.dotFriendImageView.setVisibility(View.GONE);

			mImageLoader.displayImage(Constant.sUserHead, mViewHolder.headMyImageView, false);

			mViewHolder.contentMyTextView.setText(sContent);

			mViewHolder.contentMyTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// Listeners are attached again on every bind so a recycled row never keeps a handler
			// from its previous position; the avatar opens UserActivity with no extras.
			mViewHolder.headMyImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Android.startActivity(activity, new Intent(activity, UserActivity.class));
				}
			});
		}
		return convertView;
	}

	/**
	 * Holds the child views found once at inflation so that later binds reuse them.
	 */
	public class ViewHolder {
		TextView timeTextView;
		TextView contentFriendTextView;
		TextView contentMyTextView;
		ImageView headFriendImageView;
		ImageView headMyImageView;
		ImageView dotFriendImageView;
		ImageView dotMyImageView;
		RelativeLayout mRelativeLayout;
	}
}
