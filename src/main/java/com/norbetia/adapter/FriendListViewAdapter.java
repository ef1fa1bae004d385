/*
 * Lists friends from a list of FriendBean, groups the rows under letter headers and sends taps to
 * other screens. getView binds each bean's head image, name, sex icon and profile text. It uses
 * the two SectionIndexer methods to show a header only on the first row of each letter group. A
 * tap on the head opens ImageActivity with the head link, and a tap on the row opens
 * UserFriendActivity with the friend's details. A long press opens ChatOnlyActivity for that
 * friend with Sid "0". Grouping only works if the list is sorted by sLetters, because each letter
 * gets a header just once.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norbetia.activity.ChatOnlyActivity;
import com.norbetia.activity.ImageActivity;
import com.norbetia.activity.UserFriendActivity;
import com.norbetia.model.FriendBean;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.ImageLoader;

import java.util.List;

public class FriendListViewAdapter extends BaseAdapter implements SectionIndexer {

	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private List<FriendBean> list;
	private Activity activity;

	public FriendListViewAdapter(Activity activity, List<FriendBean> list) {
		this.list = list;
		this.activity = activity;
		imageLoader = new ImageLoader(activity);
		inflater = LayoutInflater.from(activity);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The position itself serves as the id, so ids change when the list is reordered.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		final FriendBean friendBean = list.get(position);
		// A new row is inflated and tagged with its holder once; a recycled row takes the holder
		// back from its tag.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_list_friend, null);
			holder.mRelativeLayout = (RelativeLayout) view.findViewById(R.id.itemListFriendRelativeLayout);
			holder.letterTextView = (TextView) view.findViewById(R.id.itemListFriendLetterTextView);
			holder.headImageView = (ImageView) view.findViewById(R.id.itemListFriendHeadImageView);
			holder.nameTextView = (TextView) view.findViewById(R.id.itemListFriendNameTextView);
			holder.sexImageView = (ImageView) view.findViewById(R.id.itemListFriendSexImageView);
			holder.contentTextView = (TextView) view.findViewById(R.id.itemListFriendContentTextView);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Example: sLetters "amy", "Ann" and "bob" give sections 65, 65 and 66.
		// getPositionForSection returns 0 for 65 and 2 for 66, so rows 0 and 2 show a header and
		// row 1 hides it. The header text is the whole sLetters value, not only its first
		// character.
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			holder.letterTextView.setVisibility(View.VISIBLE);
			holder.letterTextView.setText(friendBean.getSLetters());
		} else {
			holder.letterTextView.setVisibility(View.GONE);
		}
		imageLoader.displayImage(friendBean.getSHead(), holder.headImageView, false);
		holder.nameTextView.setText(friendBean.getSName());
		// Sex must not be null, because equals is called on it. Values other than "男" and "女" hide
		// the icon. Every branch sets the visibility, so a recycled row never shows the previous
		// friend's icon.
		if (friendBean.getSSex().equals("男")) {
			holder.sexImageView.setVisibility(View.VISIBLE);
			holder.sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_boy));
		} else if (friendBean.getSSex().equals("女")) {
			holder.sexImageView.setVisibility(View.VISIBLE);
			holder.sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_girl));
		} else {
			holder.sexImageView.setVisibility(View.GONE);
		}
		holder.contentTextView.setText(friendBean.getSProfile());

		// Handlers are set on every call, so a recycled row acts on the friend now at its
		// position.
		holder.headImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Android.startActivity(activity, new Intent(activity, ImageActivity.class)
						.putExtra("Link", friendBean.getSHead()));
			}
		});

		holder.mRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, UserFriendActivity.class);
				intent.putExtra("Uid", friendBean.getSUid());
				intent.putExtra("Name", friendBean.getSName());
				intent.putExtra("Head", friendBean.getSHead());
				intent.putExtra("Sex", friendBean.getSSex());
				intent.putExtra("Class", friendBean.getSClass());
				Android.startActivity(activity, intent);
			}
		});

		holder.mRelativeLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent(activity, ChatOnlyActivity.class);
				intent.putExtra("Sid", "0");
				intent.putExtra("Uid", friendBean.getSUid());
				intent.putExtra("Name", friendBean.getSName());
				intent.putExtra("Head", friendBean.getSHead());
				intent.putExtra("Sex", friendBean.getSSex());
				intent.putExtra("Class", friendBean.getSClass());
				Android.startActivity(activity, intent);
				// Returning true consumes the long press, so the row's click handler does not also
				// fire and open the profile.
				return true;
			}
		});
		return view;
	}

	/**
	 * Returns the code of the upper-cased first character of sLetters, so "bob" gives 66. An empty
	 * sLetters throws StringIndexOutOfBoundsException.
	 */
	public int getSectionForPosition(int position) {
		return list.get(position).getSLetters().toUpperCase().charAt(0);
	}

	/**
	 * Scans from index 0 and returns the first index whose upper-cased sLetters starts with the
	 * character whose code is section, or -1 when no row matches. Each call is a full pass over
	 * the list, and getView calls it once for every row it binds.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	public Object[] getSections() {
		return null;
	}

	static final class ViewHolder {

		TextView letterTextView;
		ImageView headImageView;
		TextView nameTextView;
		ImageView sexImageView;
		TextView contentTextView;
		RelativeLayout mRelativeLayout;

	}

}
