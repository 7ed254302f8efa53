package com.fendelix.inmama.view.actionbar;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

/**
 * A pager page whose list scroll is reported to mScrollTabHolder (the screen holding the header).
 */
public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {

	protected ScrollTabHolder mScrollTabHolder;

	public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
		mScrollTabHolder = scrollTabHolder;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
		// Pages only send scrolls to their holder; they have no header of their own to move.
	}
}
