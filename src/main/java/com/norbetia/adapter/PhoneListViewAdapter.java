/*
 * Shows contact row maps in item_list_phone rows, each with a badge made from the name's first
 * character. Tapping a row opens a confirm dialog. Confirming closes it and places a call to that
 * row's Phone through Android.callPhone. The list is only read, never changed.
 */
package com.norbetia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbetia.nnxy.R;
import com.norbetia.system.Android;
import com.norbetia.system.Constant;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneListViewAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> mArrayList;
    private LayoutInflater mInflater;

    public PhoneListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> arrayList) {
        // The list is kept by reference and read live by getCount and getView.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Name, Position, Address and Phone drive the row; each is read fresh on every bind.
        final String sId = mArrayList.get(position).get("Id");
        final String sName = mArrayList.get(position).get("Name");
        final String sPosition = mArrayList.get(position).get("Position");
        final String sAddress = mArrayList.get(position).get("Address");
        final String sPhone = mArrayList.get(position).get("Phone");
        final ViewHolder holder;
        // Inflates and finds child views only for new views; recycled views reuse the holder in
        // their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_list_phone, null);
            holder = new ViewHolder();
            holder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemListPhoneRelativeLayout);
            holder.headTextView = (TextView) convertView.findViewById(R.id.itemListPhoneHeadTextView);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.itemListPhoneNameTextView);
            holder.positionTextView = (TextView) convertView.findViewById(R.id.itemListPhonePositionTextView);
            holder.addressTextView = (TextView) convertView.findViewById(R.id.itemListPhoneAddressTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Name must be non-null and non-empty, because substring(0, 1) takes the first character:
        // Registry gives R, and an empty name throws.
        holder.headTextView.setText(sName.substring(0, 1));
        holder.nameTextView.setText(sName);
        holder.positionTextView.setText(sPosition);
        holder.addressTextView.setText(sAddress);
        holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // sPhone is captured per bind, so the dialog dials the number of the row that was
                // tapped.
                Android.showDialogQuery(activity, Constant.resources.getString(R.string.sentence_confirm_choose), Constant.resources.getString(R.string.sentence_call_phone), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The shared dialog is closed first, then the call is started.
                        Constant.dialog.cancel();
                        Android.callPhone(activity, sPhone);
                    }
                });
            }
        });

        return convertView;
    }

    public final class ViewHolder {
        public RelativeLayout mRelativeLayout;
        public TextView headTextView;
        public TextView nameTextView;
        public TextView addressTextView;
        public TextView positionTextView;
    }
}
