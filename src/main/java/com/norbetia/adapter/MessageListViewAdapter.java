/*
 * Shows conversations as rows built from string maps and opens a chat or a profile when a row is
 * touched. getView reads the Sid, Uid, Name, Head, Sex, Class, Content and Time entries at each
 * position, binds them to a new or recycled row, and captures them in listeners. A tap opens
 * ChatOnlyActivity with six of these fields, and a long press opens UserFriendActivity unless Sid
 * is "-1". A tap on the head opens ImageActivity with the head link.
 */
package com.norbetia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.activity.ChatOnlyActivity;
import com.norbetia.activity.ImageActivity;
import com.norbetia.activity.UserFriendActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> mArrayList;
	private Activity activity;
	private ImageLoader mImageLoader;

	public MessageListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> mArrayList) {
		this.activity = activity;
		this.mArrayList = mArrayList;
		mInflater = LayoutInflater.from(activity);
		mImageLoader = new ImageLoader(activity);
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
	 * The entries are read up front as final locals, so each listener keeps the values of the row
	 * it was created for even after the view is recycled.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final String sSid = mArrayList.get(position).get("Sid");
		String sContent = mArrayList.get(position).get("Content");
		String sTime = mArrayList.get(position).get("Time");
		final String sUid = mArrayList.get(position).get("Uid");
		final String sName = mArrayList.get(position).get("Name");
		final String sHead = mArrayList.get(position).get("Head");
		final String sSex = mArrayList.get(position).get("Sex");
		final String sClass = mArrayList.get(position).get("Class");
		ViewHolder holder;
		// A new row is inflated once and keeps its holder in its tag; later calls reuse that
		// holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_message, null);
			holder = new ViewHolder();
			holder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemListMessageRelativeLayout);
			holder.headImageView = (ImageView) convertView.findViewById(R.id.itemListMessageHeadImageView);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.itemListMessageNameTextView);
			holder.timeTextView = (TextView) convertView.findViewById(R.id.itemListMessageTimeTextView);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.itemListMessageContentTextView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		mImageLoader.displayImage(sHead, holder.headImageView, false);
		holder.nameTextView.setText(sName);
		holder.timeTextView.setText(Android.deCodeTime(sTime, true));
		holder.contentTextView.setText(sContent);
		// A Sid of "-1" makes the name red and turns off the long-press profile below. Every map
		// must hold a Sid, since equals is called on it. Both branches set a colour, so a recycled
		// row never keeps red from an earlier item.
		if (sSid.equals("-1")) {
			holder.nameTextView.setTextColor(Constant.resources.getColor(R.color.red));
		} else {
			holder.nameTextView.setTextColor(Constant.resources.getColor(R.color.black));
		}

		holder.headImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Android.startActivity(activity, new Intent(activity, ImageActivity.class).putExtra("Link", sHead));
			}
		});

		// Tap and long press are the reverse of the friend list: here a tap opens the chat and a
		// long press opens the profile.
		holder.mRelativeLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!sSid.equals("-1")) {
					Intent intent = new Intent(activity, UserFriendActivity.class);
					intent.putExtra("Uid", sUid);
					intent.putExtra("Name", sName);
					intent.putExtra("Head", sHead);
					intent.putExtra("Sex", sSex);
					intent.putExtra("Class", sClass);
					Android.startActivity(activity, intent);
				}
				// True is returned even when nothing opens, so a long press on a "-1" row is
				// consumed and does not go on to trigger the chat tap.
				return true;
			}
		});

		holder.mRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chat screen gets Sid as well as the user fields, unlike the profile screen,
				// which gets only the user fields.
				Intent intent = new Intent(activity, ChatOnlyActivity.class);
				intent.putExtra("Sid", sSid);
				intent.putExtra("Uid", sUid);
				intent.putExtra("Name", sName);
				intent.putExtra("Head", sHead);
				intent.putExtra("Sex", sSex);
				intent.putExtra("Class", sClass);
				Android.startActivity(activity, intent);
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		public RelativeLayout mRelativeLayout;
		public ImageView headImageView;
		public TextView nameTextView;
		public TextView timeTextView;
		public TextView contentTextView;
	}

}
