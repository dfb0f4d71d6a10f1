package com.altavel.mwdao.main;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that keeps the header of the first visible group pinned at its top. The
 * adapter, if it is a PinnedExpandableListViewAdapter, gives the header state: 0 or 404 hide it,
 * 1 shows it, 2 (last child) lets the next group push it up.
 */
public class UITableExpandableView extends ExpandableListView {

	public interface PinnedExpandableListViewAdapter {
		public int getPinnedHeaderState(int groupPosition, int childPosition);
		public void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha);
	}

	private View mHeaderView;

	public UITableExpandableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View header) {
		mHeaderView = header;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView == null || getChildCount() == 0
				|| !(getExpandableListAdapter() instanceof PinnedExpandableListViewAdapter)) {
			return;
		}
		PinnedExpandableListViewAdapter adapter = (PinnedExpandableListViewAdapter) getExpandableListAdapter();
		long packed = getExpandableListPosition(getFirstVisiblePosition());
		int group = getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL ? -1 : getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		int state = adapter.getPinnedHeaderState(group, child);
		if (state != 1 && state != 2) {
			return;
		}
		int height = mHeaderView.getHeight();
		int y = 0;
		int alpha = 255;
		int bottom = getChildAt(0).getBottom();
		if (state == 2 && height > 0 && bottom < height) {
			y = bottom - height;
			alpha = 255 * (height + y) / height;
		}
		adapter.configurePinnedHeader(mHeaderView, group, child, alpha);
		canvas.save();
		canvas.translate(0, y);
		mHeaderView.draw(canvas);
		canvas.restore();
	}
}
