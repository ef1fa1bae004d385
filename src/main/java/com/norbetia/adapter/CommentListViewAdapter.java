/*
 * Binds comments, each a map of string fields, to rows with an avatar, nickname, decoded time,
 * text and an optional quoted reply line. Rows are recycled through a ViewHolder kept in the row
 * tag. Tapping a row writes into the static CommentActivity.sAid and
 * CommentActivity.inputEditText, so both must be set up before any row is tapped.
 */
package com.norbetia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.activity.CommentActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.ImageLoader;
import com.norbetia.view.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentListViewAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	/**
	 * Kept by reference; each map is read for the Id, Content, Time, Uid, Head, Nickname,
	 * RNickname and RContent keys.
	 */
	private ArrayList<HashMap<String, String>> mArrayList;

	public CommentListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {

		this.activity = activity;

		mArrayList = arrayList;

		mInflater = LayoutInflater.from(activity);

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

	public View getView(int position, View convertView, ViewGroup parent) {

		final String sId = mArrayList.get(position).get("Id");
		final String sContent = mArrayList.get(position).get("Content");
		final String sTime = mArrayList.get(position).get("Time");
		final String sUid = mArrayList.get(position).get("Uid");
		final String sHead = mArrayList.get(position).get("Head");
		final String sNickname = mArrayList.get(position).get("Nickname");
		final String sRNickname = mArrayList.get(position).get("RNickname");
		final String sRContent = mArrayList.get(position).get("RContent");

		ViewHolder mViewHolder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.item_list_comment, null);

			mViewHolder = new ViewHolder();

			mViewHolder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemListCommentRelativeLayout);
			mViewHolder.headImageView = (CircularImageView) convertView.findViewById(R.id.itemListCommentHeadImageView);
			mViewHolder.nicknameTextView = (TextView) convertView.findViewById(R.id.itemListCommentNicknameTextView);
			mViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.itemListCommentTimeTextView);
			mViewHolder.contentTextView = (TextView) convertView.findViewById(R.id.itemListCommentContentTextView);
			mViewHolder.reviewTextView = (TextView) convertView.findViewById(R.id.itemListCommentReviewTextView);

			convertView.setTag(mViewHolder);

		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		mImageLoader.displayImage(sHead, mViewHolder.headImageView, false);

		mViewHolder.nicknameTextView.setText(sNickname);

		mViewHolder.timeTextView.setText(Android.deCodeTime(sTime));

		mViewHolder.contentTextView.setText(sContent);

		// When a reply is absent its fields carry the literal text "null", and the line is hidden
		// only if both fields equal it. For example, RNickname "Ann" with RContent "ok" shows the
		// review prefix followed by "Ann : ok".
		if (sRContent.equals("null") && sRNickname.equals("null")) {

			mViewHolder.reviewTextView.setVisibility(View.GONE);

		} else {

			mViewHolder.reviewTextView.setVisibility(View.VISIBLE);

			mViewHolder.reviewTextView.setText(Constant.resources.getString(R.string.sentence_review) + sRNickname + " : " + sRContent);
		}

		// A tap while the input box is empty targets this comment: its Id goes into sAid and the
		// hint becomes the review prefix plus the nickname. A tap while the box holds text changes
		// nothing.
		mViewHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (CommentActivity.inputEditText.getText().toString().isEmpty()) {
					CommentActivity.sAid = sId;
					CommentActivity.inputEditText.setHint(Constant.resources.getString(R.string.sentence_review) + sNickname + " : ");
				}
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		public RelativeLayout mRelativeLayout;
		public CircularImageView headImageView;
		public TextView nicknameTextView;
		public TextView timeTextView;
		public TextView contentTextView;
		public TextView reviewTextView;
	}
}
