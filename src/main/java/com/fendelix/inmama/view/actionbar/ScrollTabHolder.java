package com.fendelix.inmama.view.actionbar;

import android.widget.AbsListView;

/**
 * Links the pages of a pager to the screen that moves a shared header over them.
 */
public interface ScrollTabHolder {

	/** Lines the list up under the part of the header still on screen (scrollHeight px). */
	void adjustScroll(int scrollHeight);

	/** A page reports its list scroll together with its page index. */
	void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);
}
