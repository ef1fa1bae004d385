/*
 * Binds news row maps to item_list_news rows and loads each thumbnail through an ImageLoader. Rows
 * whose content is already stored in Constant.sharedPreferences get the read styling. A row tap
 * starts ReadNewsActivity with the row's Id, Title and Comment. The adapter only reads the list
 * and the preferences and never changes them.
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

import com.norbetia.activity.ReadNewsActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsListViewAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> mArrayList;
    private LayoutInflater mInflater;
    /**
     * One loader is created in the constructor and reused for every row's thumbnail.
     */
    private ImageLoader mImageLoader;

    public NewsListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {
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
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String sId = mArrayList.get(position).get("Id");
        final String sTitle = mArrayList.get(position).get("Title");
        final String sImage = mArrayList.get(position).get("Image");
        final String sInfo = mArrayList.get(position).get("Info");
        final String sComment = mArrayList.get(position).get("Comment");
        final String sTime = mArrayList.get(position).get("Time");
        // The key is sNewsContent plus the Id, so Id 42 reads sNewsContent42. The empty default
        // stands for no stored content and selects the unread styling below.
        final String sHtml = Constant.sharedPreferences.getString("sNewsContent" + sId, "");
        final ViewHolder holder;
        // The inflate-once ViewHolder pattern: lookups happen only for new views, and recycled
        // views reuse the holder kept in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_list_news, null);
            holder = new ViewHolder();
            holder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemListNewsRelativeLayout);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.itemListNewsImageView);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.itemListNewsTitleTextView);
            holder.commentTextView = (TextView) convertView.findViewById(R.id.itemListNewsCommentTextView);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.itemListNewsTimeTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (!Constant.bSettingImage) {
            // Constant.bSettingImage selects the branch. When it is false, the Image value is
            // passed to the loader. When it is true, nothing is fetched and the launcher icon is
            // shown instead.
            mImageLoader.displayImage(sImage, holder.mImageView, false);
        } else {
            holder.mImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_launcher));
        }
        holder.titleTextView.setText(sTitle);
        holder.commentTextView.setText(sComment);
        holder.timeTextView.setText(Android.deCodeTime(sTime));
        // Cached content means the news item has already been read
        if (sHtml.isEmpty()) {
            // Both branches set the background and the title color. Without this, a recycled row
            // bound to a read item would keep its grey styling when later bound to an unread one.
            holder.mRelativeLayout.setBackground(Constant.resources.getDrawable(R.drawable.selector_color_white_sub));
            holder.titleTextView.setTextColor(Constant.resources.getColor(R.color.black));
        } else {
            holder.mRelativeLayout.setBackground(Constant.resources.getDrawable(R.drawable.selector_color_add_sub));
            holder.titleTextView.setTextColor(Constant.resources.getColor(R.color.blackSub));
        }
        holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only Id, Title and Comment reach the reader; Image and Time are not passed.
                final Intent intent = new Intent(activity, ReadNewsActivity.class);
                intent.putExtra("Id", sId);
                intent.putExtra("Title", sTitle);
                intent.putExtra("Comment", sComment);
                Android.startActivity(activity, intent);
            }
        });

        return convertView;
    }

    public final class ViewHolder {
        public RelativeLayout mRelativeLayout;
        public ImageView mImageView;
        public TextView titleTextView;
        public TextView commentTextView;
        public TextView timeTextView;
    }
}
