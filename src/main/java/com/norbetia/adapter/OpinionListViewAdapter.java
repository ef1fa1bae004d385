/*
 * Shows opinion row maps as a two-sided exchange. The user's Content appears beside their own
 * avatar from Constant.sUserHead, and the Review appears beside the launcher icon. getView binds a
 * cached ViewHolder, shows the time on every fifth row, and sets a row click that opens a confirm
 * dialog. Confirming posts opinion_del with the row's Id to Constant.LINK_API_OPINION. On success
 * the entry is removed from the caller's list and the list redraws, and dialogs are handled
 * through the shared Constant.dialog field.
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
import com.norbetia.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class OpinionListViewAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> mArrayList;
    private LayoutInflater mInflater;
    /**
     * One loader is created per adapter and used only for the user's own avatar.
     */
    private ImageLoader mImageLoader;

    public OpinionListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {
        this.activity = activity;
        mInflater = LayoutInflater.from(activity);
        // Kept by reference, so the delete callback's removal changes the caller's list.
        mArrayList = arrayList;
        mImageLoader = new ImageLoader(activity);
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
        // Read by key at bind time; sId is captured for the delete request.
        final String sId = mArrayList.get(position).get("Id");
        final String sContent = mArrayList.get(position).get("Content");
        final String sReview = mArrayList.get(position).get("Review");
        final String sTime = mArrayList.get(position).get("Time");
        final ViewHolder holder;
        // Views are inflated and looked up only when no recycled view is offered; otherwise the
        // holder stored in the tag is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_list_opinion, null);
            holder = new ViewHolder();
            holder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemListOpinionRelativeLayout);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.itemListOpinionTimeTextView);
            holder.headFriendImageView = (ImageView) convertView.findViewById(R.id.itemListOpinionFriendHeadImageView);
            holder.headMyImageView = (ImageView) convertView.findViewById(R.id.itemListOpinionMyHeadImageView);
            holder.dotFriendImageView = (ImageView) convertView.findViewById(R.id.itemListOpinionFriendDotImageView);
            holder.dotMyImageView = (ImageView) convertView.findViewById(R.id.itemListOpinionMyDotImageView);
            holder.contentFriendTextView = (TextView) convertView.findViewById(R.id.itemListOpinionFriendTextView);
            holder.contentMyTextView = (TextView) convertView.findViewById(R.id.itemListOpinionMyTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The time text is set on every bind, even on rows where it is then hidden.
        holder.timeTextView.setText(Android.deCodeTime(sTime, true));
        // Show the time only on every fifth item
        if (position % 5 == 0) {
            // Positions 0, 5 and 10 show the time; positions 1 to 4 and 6 to 9 hide it, and GONE
            // removes the space it would take. Both branches are needed because a recycled view
            // keeps its last visibility.
            holder.timeTextView.setVisibility(View.VISIBLE);
        } else {
            holder.timeTextView.setVisibility(View.GONE);
        }
        // The own-side avatar is the same for every row, and the other side always gets the
        // launcher icon.
        mImageLoader.displayImage(Constant.sUserHead, holder.headMyImageView, false);
        holder.contentMyTextView.setText(sContent);
        holder.headFriendImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_launcher));
        holder.contentFriendTextView.setText(sReview);
        holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A row tap only opens the confirm dialog; its positive listener sends the
                // request.
                Android.showDialogQuery(activity, Constant.resources.getString(R.string.sentence_confirm_choose), Constant.resources.getString(R.string.sentence_confirm_del), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The confirm dialog is closed before the progress dialog opens. Each
                        // callback cancels Constant.dialog when the request ends.
                        Constant.dialog.cancel();
                        Android.showDialogProgress(activity);
                        final AjaxParams ajaxParams = new AjaxParams();
                        ajaxParams.put("submit", "opinion_del");
                        ajaxParams.put("id", sId);
                        Constant.finalHttp.post(Constant.LINK_API_OPINION, ajaxParams, new AjaxCallBack<Object>() {

                            @Override
                            public void onSuccess(Object o) {
                                super.onSuccess(o);
                                // The server's response text is shown first. Then the entry at the
                                // position captured at bind time is removed, and the list rebinds
                                // so later rows shift up.
                                Android.showToast(activity, o.toString());
                                mArrayList.remove(position);
                                notifyDataSetChanged();
                                Constant.dialog.cancel();
                            }

                            @Override
                            public void onFailure(Throwable t, int errorNo, String strMsg) {
                                super.onFailure(t, errorNo, strMsg);
                                // On failure the list is left as is; only the dialog closes and a
                                // generic message shows.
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

    public class ViewHolder {
        RelativeLayout mRelativeLayout;
        TextView timeTextView;
        ImageView headFriendImageView;
        ImageView headMyImageView;
        ImageView dotFriendImageView;
        ImageView dotMyImageView;
        TextView contentFriendTextView;
        TextView contentMyTextView;
    }
}
