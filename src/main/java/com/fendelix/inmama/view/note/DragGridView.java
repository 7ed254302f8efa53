package com.fendelix.inmama.view.note;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * A GridView whose cells can be reordered: a long press on a visible cell tagged "canable" picks
 * it up (the adapter, a {@link DragGridBaseAdapter}, hides it), moving the finger over another such
 * cell moves it there, and letting go shows it again. While the grid is not clickable it neither
 * starts drags nor reports item clicks.
 */
public class DragGridView extends GridView {
	private static final String CAN_DRAG = "canable";

	private Handler mHandler = new Handler();
	private int mTouchSlop;
	private int mDownX, mDownY;
	private int mDragPosition = INVALID_POSITION;
	private boolean isDrag = false;

	private Runnable mLongClickRunnable = new Runnable() {
		@Override
		public void run() {
			// The GridView's own press and long-press handling ends here.
			MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, mDownX, mDownY, 0);
			onTouchEvent(cancel);
			cancel.recycle();
			isDrag = true;
			((DragGridBaseAdapter) getAdapter()).setHideItem(mDragPosition);
		}
	};

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private boolean canDrag(int position) {
		View child = getChildAt(position - getFirstVisiblePosition());
		return child != null && child.getVisibility() == View.VISIBLE && CAN_DRAG.equals(child.getTag());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX(), y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDragPosition = pointToPosition(x, y);
			if (isClickable() && canDrag(mDragPosition)) {
				mHandler.postDelayed(mLongClickRunnable, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isDrag && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
				mHandler.removeCallbacks(mLongClickRunnable);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mLongClickRunnable);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A drag takes the touch away from the cell under the finger.
		return isDrag || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isDrag) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragTo(pointToPosition((int) ev.getX(), (int) ev.getY()));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDrag = false;
			((DragGridBaseAdapter) getAdapter()).setHideItem(INVALID_POSITION);
			break;
		}
		return true;
	}

	private void dragTo(int position) {
		if (position == mDragPosition || !canDrag(position)) {
			return;
		}
		DragGridBaseAdapter adapter = (DragGridBaseAdapter) getAdapter();
		adapter.reorderItems(mDragPosition, position);
		adapter.setHideItem(position);
		// Until the next layout the cells still show the old order; make them look like the new one.
		View from = getChildAt(mDragPosition - getFirstVisiblePosition());
		if (from != null) {
			from.setVisibility(View.VISIBLE);
		}
		getChildAt(position - getFirstVisiblePosition()).setVisibility(View.INVISIBLE);
		mDragPosition = position;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		return isClickable() && super.performItemClick(view, position, id);
	}
}
