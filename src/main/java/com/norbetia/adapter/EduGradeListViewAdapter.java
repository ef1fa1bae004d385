/*
 * Binds a list of course grade records, each a map of string fields, to rows whose colours and
 * icon depend on whether the course was passed. Rows are recycled through a ViewHolder in the row
 * tag. Tapping a row opens a query dialog through Android.showDialogQuery that lists every field
 * of that record, and the dialog's button listener closes it through the shared Constant.dialog.
 */
package com.norbetia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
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

public class EduGradeListViewAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater mInflater;
	/**
	 * Kept by reference; each map is read for the Pass, Code, Name, Grade, Credit, Courses and
	 * Type keys.
	 */
	private ArrayList<HashMap<String, String>> mArrayList;

	public EduGradeListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {

		this.activity = activity;

		mInflater = LayoutInflater.from(activity);

		mArrayList = arrayList;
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

		final String sPass = mArrayList.get(position).get("Pass");
		final String sCode = mArrayList.get(position).get("Code");
		final String sName = mArrayList.get(position).get("Name");
		final String sGrade = mArrayList.get(position).get("Grade");
		final String sCredit = mArrayList.get(position).get("Credit");
		final String sCourses = mArrayList.get(position).get("Courses");
		final String sType = mArrayList.get(position).get("Type");

		ViewHolder mViewHolder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.item_list_edu_grade, null);

			mViewHolder = new ViewHolder();

			mViewHolder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemListEduGradeRelativeLayout);
			mViewHolder.passImageView = (ImageView) convertView.findViewById(R.id.itemListEduGradePassImageView);
			mViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.itemListEduGradeNameTextView);
			mViewHolder.infoTextView = (TextView) convertView.findViewById(R.id.itemListEduGradeInfoTextView);

			convertView.setTag(mViewHolder);

		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		// Only the exact string "√" counts as passed; any other value, including an empty one,
		// gets red text and the other icon. Both branches set both text colours and the icon, so a
		// recycled row never keeps the previous record's state.
		if (sPass.equals("√")) {
			mViewHolder.nameTextView.setTextColor(Constant.resources.getColor(R.color.girl));
			mViewHolder.infoTextView.setTextColor(Constant.resources.getColor(R.color.girl));
			mViewHolder.passImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_edu_grade_yes));
		} else {
			mViewHolder.nameTextView.setTextColor(Constant.resources.getColor(R.color.red));
			mViewHolder.infoTextView.setTextColor(Constant.resources.getColor(R.color.red));
			mViewHolder.passImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_edu_grade_no));
		}

		mViewHolder.nameTextView.setText(sName);

		// The grade is shown with a unit suffix; for example, "85" becomes "85分".
		mViewHolder.infoTextView.setText(sGrade + "分");

		mViewHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The message is six label:value lines in a fixed order (pass, code, grade,
				// credit, courses, type), each ending in a newline, and the dialog title is the
				// course name.
				Android.showDialogQuery(activity, sName, Constant.resources.getString(R.string.normal_pass) + ":" + sPass + "\n" + Constant.resources.getString(R.string.normal_code) + ":" + sCode + "\n" + Constant.resources.getString(R.string.normal_grade) + ":" + sGrade + "\n" + Constant.resources.getString(R.string.normal_credit) + ":" + sCredit + "\n" + Constant.resources.getString(R.string.normal_courses) + ":" + sCourses + "\n" + Constant.resources.getString(R.string.normal_type) + ":" + sType + "\n", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Constant.dialog.cancel();
					}
				});
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		public RelativeLayout mRelativeLayout;
		public ImageView passImageView;
		public TextView nameTextView;
		public TextView infoTextView;
	}
}
