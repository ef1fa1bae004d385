/*
 * Binds a ranked list of entries, each a map of string fields, to rows showing a rank badge, an
 * avatar, a name and the Grade value. getView recycles rows through a ViewHolder in the row tag
 * and sets every visual property on each bind, so a recycled row carries nothing over from its
 * earlier position. The current user's row is found by matching Name against Constant.sUserName
 * and is marked and tinted differently. Taps on the avatar and on the row start two different
 * activities, passing the row's fields as intent extras.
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

import com.norbetia.activity.ReadDorkActivity;
import com.norbetia.activity.UserFriendActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class DorkListViewAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	/**
	 * Kept by reference; each map is read for the Rank, Id, Grade, Number, Uid, Head, Name, Sex
	 * and Class keys.
	 */
	private ArrayList<HashMap<String, String>> mArrayList;

	public DorkListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {
		this.activity = activity;
		mArrayList = arrayList;
		mInflater = LayoutInflater.from(activity);
		mImageLoader = new ImageLoader(activity);
	}

	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		final String sRank = mArrayList.get(i).get("Rank");
		final String sId = mArrayList.get(i).get("Id");
		final String sGrade = mArrayList.get(i).get("Grade");
		final String sNumber = mArrayList.get(i).get("Number");
		final String sUid = mArrayList.get(i).get("Uid");
		final String sHead = mArrayList.get(i).get("Head");
		final String sName = mArrayList.get(i).get("Name");
		final String sSex = mArrayList.get(i).get("Sex");
		final String sClass = mArrayList.get(i).get("Class");

		ViewHolder mViewHolder;

		if (view == null) {

			view = mInflater.inflate(R.layout.item_list_dork, null);

			mViewHolder = new ViewHolder();

			mViewHolder.mRelativeLayout = (RelativeLayout) view.findViewById(R.id.itemListDorkRelativeLayout);

			mViewHolder.rankTextView = (TextView) view.findViewById(R.id.itemListDorkRankTextView);
			mViewHolder.headImageView = (ImageView) view.findViewById(R.id.itemListDorkHeadImageView);
			mViewHolder.nameTextView = (TextView) view.findViewById(R.id.itemListDorkNameTextView);
			mViewHolder.contentTextView = (TextView) view.findViewById(R.id.itemListDorkContentTextView);

			view.setTag(mViewHolder);

		} else {

			mViewHolder = (ViewHolder) view.getTag();
		}
		// Ranks "1" to "3" show a top drawable with empty text. Other ranks clear the drawable,
		// which a recycled row may still carry, and show the number, or ".." when it has more than
		// two characters. For example, "7" shows 7 and "120" shows "..".
		if (sRank.equals("1")) {
			mViewHolder.rankTextView.setCompoundDrawablesWithIntrinsicBounds(null, Constant.resources.getDrawable(R.drawable.ic_rank_one), null, null);
			mViewHolder.rankTextView.setText("");
		} else if (sRank.equals("2")) {
			mViewHolder.rankTextView.setCompoundDrawablesWithIntrinsicBounds(null, Constant.resources.getDrawable(R.drawable.ic_rank_two), null, null);
			mViewHolder.rankTextView.setText("");
		} else if (sRank.equals("3")) {
			mViewHolder.rankTextView.setCompoundDrawablesWithIntrinsicBounds(null, Constant.resources.getDrawable(R.drawable.ic_rank_thr), null, null);
			mViewHolder.rankTextView.setText("");
		} else {
			if (sRank.length() > 2) {
				mViewHolder.rankTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mViewHolder.rankTextView.setText("..");
			} else {
				mViewHolder.rankTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mViewHolder.rankTextView.setText(sRank);
			}
		}

		mImageLoader.displayImage(sHead, mViewHolder.headImageView, false);

		// The current user's entry is detected by name equality and gets a suffix and the
		// alternate background. Every other row resets to the default background, so a recycled
		// row never keeps the highlight.
		if (sName.equals(Constant.sUserName)) {
			mViewHolder.nameTextView.setText(sName + " ( 你 ) ");
			mViewHolder.mRelativeLayout.setBackgroundDrawable(Constant.resources.getDrawable(R.drawable.selector_color_sub_hui));
		} else {
			mViewHolder.nameTextView.setText(sName);
			mViewHolder.mRelativeLayout.setBackgroundDrawable(Constant.resources.getDrawable(R.drawable.selector_color_white_sub));
		}

		// Any value other than the two literals, including an empty one, falls back to the same
		// colour as the first case.
		if (sSex.equals("男"))
			mViewHolder.nameTextView.setTextColor(Constant.resources.getColor(R.color.boy));
		else if (sSex.equals("女"))
			mViewHolder.nameTextView.setTextColor(Constant.resources.getColor(R.color.girl));
		else
			mViewHolder.nameTextView.setTextColor(Constant.resources.getColor(R.color.boy));

		mViewHolder.contentTextView.setText(sGrade);

		// The avatar opens UserFriendActivity with Uid, Name, Head, Sex and Class, while a tap
		// elsewhere on the row opens ReadDorkActivity with only Uid and Name.
		mViewHolder.headImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent mIntent = new Intent(activity, UserFriendActivity.class);
				mIntent.putExtra("Uid", sUid);
				mIntent.putExtra("Name", sName);
				mIntent.putExtra("Head", sHead);
				mIntent.putExtra("Sex", sSex);
				mIntent.putExtra("Class", sClass);
				Android.startActivity(activity, mIntent);
			}
		});

		mViewHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(activity, ReadDorkActivity.class);
				mIntent.putExtra("Uid", sUid);
				mIntent.putExtra("Name", sName);
				Android.startActivity(activity, mIntent);
			}
		});
		return view;
	}

	/**
	 * Caches the row's child views found at inflation so that later binds reuse them.
	 */
	public final class ViewHolder {

		public RelativeLayout mRelativeLayout;
		public TextView rankTextView;
		public ImageView headImageView;
		public TextView nameTextView;
		public TextView contentTextView;
	}
}
