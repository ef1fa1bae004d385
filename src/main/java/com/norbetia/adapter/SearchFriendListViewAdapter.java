/*
 * Binds friend search results, keyed Uid, Name, Head, Sex and Class, to item_list_friend rows.
 * Each avatar loads through an ImageLoader and the name is coloured by sex. Each row has two click
 * targets: the avatar opens ImageActivity with the Head link, and the rest of the row opens
 * UserFriendActivity with all five values. The list is only read.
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

import com.norbetia.activity.ImageActivity;
import com.norbetia.activity.UserFriendActivity;
import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;
import com.norbetia.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFriendListViewAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> mArrayList;
    private LayoutInflater mInflater;
    /**
     * Created once in the constructor and shared by all rows for avatar loading.
     */
    private ImageLoader mImageLoader;

    public SearchFriendListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Values are read by key at bind time and captured by the click listeners below, so each
        // listener uses its own row's data.
        final String sUid = mArrayList.get(position).get("Uid");
        final String sName = mArrayList.get(position).get("Name");
        final String sHead = mArrayList.get(position).get("Head");
        final String sSex = mArrayList.get(position).get("Sex");
        final String sClass = mArrayList.get(position).get("Class");
        final ViewHolder holder;
        if (convertView == null) {
            // New views are inflated and looked up once and their holder is stored in the tag;
            // recycled views reuse it.
            convertView = mInflater.inflate(R.layout.item_list_friend, null);
            holder = new ViewHolder();
            holder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemListFriendRelativeLayout);
            holder.letterTextView = (TextView) convertView.findViewById(R.id.itemListFriendLetterTextView);
            holder.headImageView = (ImageView) convertView.findViewById(R.id.itemListFriendHeadImageView);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.itemListFriendNameTextView);
            holder.sexImageView = (ImageView) convertView.findViewById(R.id.itemListFriendSexImageView);
            holder.contentTextView = (TextView) convertView.findViewById(R.id.itemListFriendContentTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // This adapter never uses the layout's letter header, so it is hidden on every bind,
        // recycled views included.
        holder.letterTextView.setVisibility(View.GONE);
        mImageLoader.displayImage(sHead, holder.headImageView, false);
        holder.nameTextView.setText(sName);

        // Sex must not be null, because equals is called on it. The first literal selects the boy
        // color and icon, the second the girl ones, and any other value hides the icon so a
        // recycled row shows no leftover icon.
        if (sSex.equals("男")) {
            holder.sexImageView.setVisibility(View.VISIBLE);
            holder.nameTextView.setTextColor(Constant.resources.getColor(R.color.boy));
            holder.sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_boy));
        } else if (sSex.equals("女")) {
            holder.sexImageView.setVisibility(View.VISIBLE);
            holder.nameTextView.setTextColor(Constant.resources.getColor(R.color.girl));
            holder.sexImageView.setImageDrawable(Constant.resources.getDrawable(R.drawable.ic_filter_girl));
        } else {
            holder.sexImageView.setVisibility(View.GONE);
        }
        holder.contentTextView.setText(sClass);
        // The avatar has its own listener, so a tap on it opens the full image and is handled
        // there rather than by the row listener.
        holder.headImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Android.startActivity(activity, new Intent(activity, ImageActivity.class).putExtra("Link", sHead));
            }
        });
        holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The extras use the same key names as the row map, so the profile screen receives
                // the row's Uid, Name, Head, Sex and Class.
                Intent intent = new Intent(activity, UserFriendActivity.class);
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
        public TextView letterTextView;
        public ImageView headImageView;
        public TextView nameTextView;
        public ImageView sexImageView;
        public TextView contentTextView;
    }
}
