package com.fendelix.inmama.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A fixed row of equal-width text tabs with an indicator under the current tab and a thin line
 * along the bottom. It knows no pager: the owner moves the indicator through onTabScrolled and
 * turns tab clicks (OnTabClickListener) into page changes.
 */
public class FixedSlideTab extends LinearLayout {

	public interface OnTabClickListener {
		void onTabClick(int position);
	}

	private OnTabClickListener mListener;
	private Paint mPaint = new Paint();
	private int mTextColor = 0xff666666;
	private int mTextSelectedColor = 0xff000000;
	private int mTextSize = 16;
	private int mIndicatorColor = 0xff000000;
	private int mIndicatorHeight;
	private int mIndicatorPadding = 0;
	private int mBottomLineColor = 0x00000000;
	private int mBottomLineHeight;
	private int mPressingColor = 0x00000000;
	// Page shown at the left and how far (0..1) the pager has moved on to the next one.
	private int mPosition = 0;
	private float mPositionOffset = 0f;

	private OnClickListener mTabClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onTabClick(indexOfChild(v));
			}
		}
	};

	public FixedSlideTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		float density = getResources().getDisplayMetrics().density;
		mIndicatorHeight = (int) (3 * density);
		mBottomLineHeight = Math.max(1, (int) density);
	}

	public void setTextColor(int color) {
		mTextColor = color;
		updateTabs();
	}

	public void setTextSelectedColor(int color) {
		mTextSelectedColor = color;
		updateTabs();
	}

	/** Text size in sp. */
	public void setTextSize(int size) {
		mTextSize = size;
		updateTabs();
	}

	public void setIndicatorColor(int color) {
		mIndicatorColor = color;
		invalidate();
	}

	public void setIndicatorHeight(int px) {
		mIndicatorHeight = px;
		invalidate();
	}

	/** Insets the indicator by px on both sides of the tab. */
	public void setIndicatorPadding(int px) {
		mIndicatorPadding = px;
		invalidate();
	}

	public void setBottomLineColor(int color) {
		mBottomLineColor = color;
		invalidate();
	}

	/** Background of a tab while it is pressed. */
	public void setPressingColor(int color) {
		mPressingColor = color;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setBackgroundDrawable(tabBackground());
		}
	}

	public void setOnTabClickListener(OnTabClickListener listener) {
		mListener = listener;
	}

	public void addTab(String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setOnClickListener(mTabClick);
		tab.setBackgroundDrawable(tabBackground());
		addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		updateTabs();
	}

	/** Removes every tab; the first tab added next is the current one. */
	public void remove() {
		removeAllViews();
		mPosition = 0;
		mPositionOffset = 0f;
	}

	/** Follows the pager: position is the page at the left, positionOffset how far it has moved on. */
	public void onTabScrolled(int position, float positionOffset) {
		mPosition = position;
		mPositionOffset = positionOffset;
		updateTabs();
	}

	private void updateTabs() {
		// The tab that covers most of the screen is the selected one.
		int selected = mPositionOffset > 0.5f ? mPosition + 1 : mPosition;
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setTextColor(i == selected ? mTextSelectedColor : mTextColor);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		}
		invalidate();
	}

	private StateListDrawable tabBackground() {
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(mPressingColor));
		background.addState(new int[0], new ColorDrawable(0x00000000));
		return background;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int height = getHeight();
		mPaint.setColor(mBottomLineColor);
		canvas.drawRect(0, height - mBottomLineHeight, getWidth(), height, mPaint);
		if (mPosition >= getChildCount()) {
			return;
		}
		View tab = getChildAt(mPosition);
		float left = tab.getLeft() + mPositionOffset * tab.getWidth();
		mPaint.setColor(mIndicatorColor);
		canvas.drawRect(left + mIndicatorPadding, height - mIndicatorHeight, left + tab.getWidth() - mIndicatorPadding, height, mPaint);
	}
}
