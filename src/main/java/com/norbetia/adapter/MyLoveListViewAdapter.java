/*
 * Binds a list of row maps, each keyed Id, To, Content and Time, to item_list_love rows and lets
 * the user delete a row on the server. getView fills a cached ViewHolder and sets a row click that
 * opens a confirm dialog. Confirming posts love_del with the row's Id to Constant.LINK_API_LOVE;
 * on success the entry is removed from the caller's list and the list redraws. Dialogs go through
 * the shared Constant.dialog field.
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

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class MyLoveListViewAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Kept by reference. getCount and getView read it live and the delete callback removes from
     * it, so the screen that owns the list sees the same contents.
     */
    private ArrayList<HashMap<String, String>> mArrayList;
    private LayoutInflater mInflater;

    public MyLoveListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {
        this.activity = activity;
        mArrayList = arrayList;
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Values are looked up by key at bind time. A missing key gives null, which shows as the
        // text null in the concatenated To and Content lines.
        final String sId = mArrayList.get(position).get("Id");
        final String sTo = mArrayList.get(position).get("To");
        final String sContent = mArrayList.get(position).get("Content");
        final String sTime = mArrayList.get(position).get("Time");
        final ViewHolder holder;
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // child views are found once and stored in the tag. A recycled row reuses that holder and
        // skips the lookups.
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
        holder.timeTextView.setText(Android.deCodeTime(sTime, true));
        // Eight leading spaces indent the first line of the message body.
        holder.contentTextView.setText("        " + sContent);
        // Nickname, college and sex come from Constant, not from the row map, so every row shows
        // the same signed-in user's details.
        holder.nicknameTextView.setText(Constant.sUserNickname);
        holder.collegeTextView.setText(Constant.sUserCollege);

        // Every branch sets the icon's visibility because a recycled row may still show the icon
        // from its last use. A sex value that matches neither literal hides the icon.
        if (Constant.sUserSex.equals("男")) {
            holder.sexImageView.setVisibility(View.VISIBLE);
            holder.nicknameTextView.setTextColor(Constant.resources.getColor(R.color.boy));
            holder.sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_boy));
        } else if (Constant.sUserSex.equals("女")) {
            holder.sexImageView.setVisibility(View.VISIBLE);
            holder.nicknameTextView.setTextColor(Constant.resources.getColor(R.color.girl));
            holder.sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_girl));
        } else {
            holder.sexImageView.setVisibility(View.GONE);
        }

        holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping a row only asks for confirmation; the delete request is sent from the
                // dialog's positive listener.
                Android.showDialogQuery(activity, Constant.resources.getString(R.string.sentence_confirm_choose), Constant.resources.getString(R.string.sentence_confirm_del), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The confirm dialog is cancelled before the progress dialog is shown.
                        // Both callbacks below cancel Constant.dialog again once the request ends.
                        Constant.dialog.cancel();
                        Android.showDialogProgress(activity);
                        final AjaxParams ajaxParams = new AjaxParams();
                        ajaxParams.put("submit", "love_del");
                        ajaxParams.put("id", sId);
                        Constant.finalHttp.post(Constant.LINK_API_LOVE, ajaxParams, new AjaxCallBack<Object>() {

                            @Override
                            public void onSuccess(Object o) {
                                super.onSuccess(o);
                                // Removes the entry at the position captured when this row was
                                // bound. notifyDataSetChanged then makes the list rebind, so later
                                // rows move up by one.
                                mArrayList.remove(position);
                                notifyDataSetChanged();
                                Constant.dialog.cancel();
                                Android.showToast(activity, o.toString());
                            }

                            @Override
                            public void onFailure(Throwable t, int errorNo, String strMsg) {
                                super.onFailure(t, errorNo, strMsg);
                                // A failed request leaves the list unchanged; it only closes the
                                // dialog and shows a generic message.
                                Constant.dialog.cancel();
                                Android.showToastUnknown(activity);
                            }
                        });
                    }
                });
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
