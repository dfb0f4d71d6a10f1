/*
 * Pages a ViewPager over CloudDictBean entries, each supplying its own page view, with titles from
 * mTitles for the indicator. The first time a page whose list is non-null is instantiated, the
 * adapter sets that bean's flag and posts a message to the handler so the owner can load the page.
 */
package com.altavel.mwdao.tools.adapter;

import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TitleProvider;
import com.altavel.mwdao.bean.CloudDictBean;

import java.util.ArrayList;

public class DictPagerAdapter extends PagerAdapter  implements TitleProvider {
	public ArrayList<CloudDictBean> mListViews;
	public ArrayList<String> mTitles;
	private Handler handler;
	
	// 构造函数
	public DictPagerAdapter(ArrayList<CloudDictBean> mListViews,
			ArrayList<String> mTitles,Handler handler) {
		this.mListViews = mListViews;
		this.mTitles = mTitles;
		this.handler=handler;
	}

	// 销毁position位置的界面
	@Override
	public void destroyItem(View container, int position,
			Object object) {
		((ViewPager) container).removeView(mListViews.get(position).view);// 删除页卡
	}

	

	// 这个方法用来实例化页卡
	@Override
	public Object instantiateItem(View container,
			int position) {
		
		if(mListViews.get(position).list!=null){
			// flag limits the load message to one per bean while it stays true.
			if(!mListViews.get(position).flag){
				mListViews.get(position).flag=true;
				// Page 0 sends an empty message with what 1; any other page sends what 3 with its
				// index in arg2.
				if(position==0){
					handler.sendEmptyMessage(1);
				}else{
					Message msg=handler.obtainMessage();
					msg.what=3;
					msg.arg2=position;
					msg.sendToTarget();
				}
			}
		}
		((ViewPager) container).addView(mListViews.get(position).view, 0);// 添加页卡
		return mListViews.get(position).view;
	}

	@Override
	public int getCount() {
		return mListViews.size();// 返回页卡的数量
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {

	}

	@Override
	public void finishUpdate(View container) {
		// do nothing
	}

	public String getTitle(int position) {
		// The modulo wraps titles: with 3 titles, position 4 gets title 1. An empty title list
		// makes it throw ArithmeticException.
		return mTitles.get(position % mTitles.size());
	}

	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);

	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and rebuild every page on each data-change
		// notification.
		return POSITION_NONE;
	}
}
