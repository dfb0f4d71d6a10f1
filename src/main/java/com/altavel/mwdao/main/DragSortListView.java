package com.altavel.mwdao.main;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.altavel.mwdao.R;

/**
 * ListView whose rows are dragged by their R.id.drag handle. Each time the finger enters another
 * row the DropListener is told drop(from, to), so the rows reorder while dragging; near the top or
 * bottom edge the list scrolls. No gesture removes a row, so the RemoveListener is only kept.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		public void drop(int from, int to);
	}

	public interface RemoveListener {
		public void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private int dragPos = INVALID_POSITION;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				ViewGroup row = (ViewGroup) getChildAt(pos - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.drag);
				if (handle != null) {
					Rect r = new Rect();
					handle.getDrawingRect(r);
					row.offsetDescendantRectToMyCoords(handle, r);
					r.offset(row.getLeft(), row.getTop());
					if (r.contains(x, y)) {
						dragPos = pos;
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int y = (int) ev.getY();
			int to = pointToPosition(getWidth() / 2, y);
			if (to != INVALID_POSITION && to != dragPos) {
				dropListener.drop(dragPos, to);
				dragPos = to;
			}
			int edge = getHeight() / 8;
			if (y < edge) {
				smoothScrollBy(-edge, 100);
			} else if (y > getHeight() - edge) {
				smoothScrollBy(edge, 100);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragPos = INVALID_POSITION;
			break;
		}
		return true;
	}
}
