/*
 * Pages through a fixed list of views built in advance; each page's key is the view itself, which
 * is added to the pager when needed and removed when destroyed.
 */
package com.norbetia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/************************************************************
 ******** 主界面四个标签页的适配器
 ************************************************************/

public class TabViewPagerAdapter extends PagerAdapter {

	private ArrayList<View> mViewArrayList;

	public TabViewPagerAdapter(ArrayList<View> viewArrayList) {
		mViewArrayList = viewArrayList;
	}

	@Override
	public int getCount() {
		return mViewArrayList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// An identity check works because instantiateItem returns the view itself as the page key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View mView = mViewArrayList.get(position);
		// The same view object is reused each time, so it must have no parent here; destroyItem
		// removing it first keeps that true.
		container.addView(mView);
		return mView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
