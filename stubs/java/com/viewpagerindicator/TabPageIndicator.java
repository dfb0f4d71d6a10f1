/*
 * Stand-in for the TabPageIndicator of the app's modified ViewPagerIndicator (no served version
 * has these members): a row of TabViews titled by the pager adapter's TitleProvider. Proportion
 * splits the width into that many equal slots, one per tab. A tap switches to the tab's page and
 * is reported to the OnTabCenterClickListener, with isSelected true when the tab was already the
 * current one. selectimage1/selectimage2 are the arrows of the first two tabs.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TabPageIndicator extends LinearLayout implements PageIndicator {

	public interface OnTabCenterClickListener {
		void onTabCenterClick(TabView tab, int position, boolean isSelected);
	}

	public int Proportion;
	public ImageView selectimage1;
	public ImageView selectimage2;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private OnTabCenterClickListener mTabCenterListener;
	private int mSelectedIndex;

	private final OnClickListener mTabClickListener = new OnClickListener() {
		public void onClick(View view) {
			int position = indexOfChild(view);
			boolean isSelected = position == mSelectedIndex;
			setCurrentItem(position);
			if (mTabCenterListener != null) {
				mTabCenterListener.onTabCenterClick((TabView) view, position, isSelected);
			}
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTabCenterClickListener(OnTabCenterClickListener listener) {
		mTabCenterListener = listener;
	}

	public int getCurrentPosition() {
		return mSelectedIndex;
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	public void notifyDataSetChanged() {
		removeAllViews();
		setWeightSum(Proportion);
		TitleProvider titles = (TitleProvider) mViewPager.getAdapter();
		int count = mViewPager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			TabView tab = new TabView(getContext(), titles.getTitle(i));
			tab.setOnClickListener(mTabClickListener);
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			if (i == 0) {
				selectimage1 = tab.arrow;
			} else if (i == 1) {
				selectimage2 = tab.arrow;
			}
		}
		select(mViewPager.getCurrentItem());
	}

	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		select(item);
	}

	private void select(int item) {
		mSelectedIndex = item;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == item);
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	public void onPageSelected(int position) {
		select(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
