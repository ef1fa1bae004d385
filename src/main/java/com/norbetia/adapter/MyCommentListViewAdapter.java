/*
 * Lists the user's own comments and lets each one be deleted on the server or opened. Every row
 * shows the same head and name from Constant, plus the comment's time, its content and a "Type :
 * Title" line. The delete button asks for confirmation and then posts a comment_del request with
 * the comment's Id. The row is removed from the caller's list only when that request succeeds. A
 * tap on a row opens ReadNewsActivity, but only for news comments.
 */
package com.norbetia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.activity.ReadNewsActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.ImageLoader;
import com.norbetia.view.RectangleButton;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class MyCommentListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> mArrayList;
	private Activity activity;
	private ImageLoader mImageLoader;

	public MyCommentListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> mArrayList) {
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
	 * position is final because the delete callback uses it later, after the request returns, to
	 * remove the row.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String sId = mArrayList.get(position).get("Id");
		final String sType = mArrayList.get(position).get("Type");
		final String sContent = mArrayList.get(position).get("Content");
		final String sTime = mArrayList.get(position).get("Time");
		final String sTitle = mArrayList.get(position).get("Title");
		final String sTid = mArrayList.get(position).get("Tid");
		final String sComment = mArrayList.get(position).get("Comment");

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_my_comment, null);
			holder = new ViewHolder();
			holder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemListMyCommentRelativeLayout);
			holder.headImageView = (ImageView) convertView.findViewById(R.id.itemListMyCommentHeadImageView);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.itemListMyCommentNameTextView);
			holder.timeTextView = (TextView) convertView.findViewById(R.id.itemListMyCommentTimeTextView);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.itemListMyCommentContentTextView);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.itemListMyCommentTitleTextView);
			holder.delButton = (RectangleButton) convertView.findViewById(R.id.itemListMyCommentDelButton);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The head and name come from Constant.sUserHead and Constant.sUserName, not from the map,
		// so every row shows the same head and name.
		mImageLoader.displayImage(Constant.sUserHead, holder.headImageView, false);
		holder.nameTextView.setText(Constant.sUserName);
		holder.timeTextView.setText(Android.deCodeTime(sTime));
		holder.contentTextView.setText(sContent);
		// Example: a Type of "A" and a Title of "B" give "A : B".
		holder.titleTextView.setText(sType + " : " + sTitle);

		holder.delButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Android.showDialogQuery(activity, Constant.resources.getString(R.string.sentence_confirm_choose),
						Constant.resources.getString(R.string.sentence_confirm_del), new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The first cancel closes the confirmation dialog before the
								// progress dialog opens; the callbacks below cancel whatever
								// Constant.dialog holds at that moment.
								Constant.dialog.cancel();
								Android.showDialogProgress(activity);

								// The request body carries submit=comment_del and id set to the
								// comment's Id, and it is posted to Constant.LINK_API_COMMENT.
								AjaxParams ajaxParams = new AjaxParams();
								ajaxParams.put("submit", "comment_del");
								ajaxParams.put("id", sId);
								Constant.finalHttp.post(Constant.LINK_API_COMMENT, ajaxParams,
										new AjaxCallBack<Object>() {
											@Override
											public void onSuccess(Object o) {
												super.onSuccess(o);
												// The server's reply text is shown as the toast.
												Android.showToast(activity, o.toString());
												Constant.dialog.cancel();
												// The row leaves the list only after success.
												// notifyDataSetChanged makes the ListView bind the
												// remaining rows again, which captures their new
												// positions in fresh handlers.
												mArrayList.remove(position);
												notifyDataSetChanged();
											}

											@Override
											public void onFailure(Throwable t, int errorNo, String strMsg) {
												super.onFailure(t, errorNo, strMsg);
												// On failure the list is left unchanged and only a
												// general toast is shown.
												Android.showToastUnknown(activity);
												Constant.dialog.cancel();
											}
										});
							}
						});
			}
		});

		holder.mRelativeLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only comments whose Type equals the normal_news string open a screen, and other
				// types ignore the tap. Tid is passed as the news Id, together with Title and
				// Comment.
				if (sType.equals(Constant.resources.getString(R.string.normal_news))) {
					Intent intent = new Intent(activity, ReadNewsActivity.class);
					intent.putExtra("Id", sTid);
					intent.putExtra("Title", sTitle);
					intent.putExtra("Comment", sComment);
					Android.startActivity(activity, intent);
				}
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
		public TextView titleTextView;
		public RectangleButton delButton;
	}

}
