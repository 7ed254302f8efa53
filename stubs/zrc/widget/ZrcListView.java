// Stand-in for the ZrcListView library (zrc.widget, not served by any registry): a ListView with
// pull-to-refresh, refresh() and load-more at the bottom, with the members this app calls.
package zrc.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class ZrcListView extends ListView {

	public interface OnStartListener {
		void onStart();
	}

	public interface OnItemClickListener {
		void onItemClick(ZrcListView parent, View view, int position, long id);
	}

	public interface OnScrollStateListener {
		int EDGE = 0, DOWN = 1, UP = 2;

		void onChange(int state);
	}

	private Handler handler = new Handler();
	private Headable headable;
	private Footable footable;
	private OnStartListener refreshListener;
	private OnStartListener loadMoreListener;
	private OnScrollStateListener scrollStateListener;
	private boolean refreshing;
	private boolean loadMoreOn;
	private boolean loadingMore;
	private float downY = -1;
	private int scrollState = OnScrollStateListener.EDGE;
	private int lastFirst;
	private int lastTop;

	/** Puts the header back to rest once the success or fail text has been seen. */
	private Runnable rest = new Runnable() {
		@Override
		public void run() {
			if (!refreshing) {
				headable.setState(Headable.STATE_REST, null);
			}
		}
	};

	public ZrcListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Space above the first item, e.g. for a title bar drawn over the list. */
	public void setFirstTopOffset(int offset) {
		setPadding(getPaddingLeft(), offset, getPaddingRight(), getPaddingBottom());
	}

	public void setHeadable(Headable headable) {
		this.headable = headable;
		addHeaderView((View) headable, null, false);
	}

	public void setFootable(Footable footable) {
		this.footable = footable;
		addFooterView((View) footable, null, false);
	}

	public void setOnRefreshStartListener(OnStartListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadMoreStartListener(OnStartListener listener) {
		loadMoreListener = listener;
	}

	public void setOnScrollStateListener(OnScrollStateListener listener) {
		scrollStateListener = listener;
	}

	/** Positions given to the listener count adapter rows only, without the header. */
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(ZrcListView.this, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	/** Scrolls to the top, shows the refreshing header and runs the refresh listener. */
	public void refresh() {
		if (headable == null || refreshing) {
			return;
		}
		refreshing = true;
		if (!atTop()) {
			setSelection(0);
		}
		headable.setState(Headable.STATE_LOADING, null);
		handler.removeCallbacks(rest);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (refreshListener != null) {
					refreshListener.onStart();
				}
			}
		});
	}

	public void setRefreshSuccess() {
		setRefreshSuccess(null);
	}

	public void setRefreshSuccess(String msg) {
		endRefresh(Headable.STATE_SUCCESS, msg);
	}

	public void setRefreshFail() {
		setRefreshFail(null);
	}

	public void setRefreshFail(String msg) {
		endRefresh(Headable.STATE_FAIL, msg);
	}

	private void endRefresh(int state, String msg) {
		refreshing = false;
		headable.setState(state, msg);
		handler.removeCallbacks(rest);
		handler.postDelayed(rest, 800);
	}

	/** Arms load-more for the next batch: the listener runs when the footer comes into view. */
	public void startLoadMore() {
		loadMoreOn = true;
		loadingMore = false;
		footable.setLoading(true);
		requestLayout();
	}

	/** The current batch is in; the next one starts when the footer is reached again. */
	public void setLoadMoreSuccess() {
		loadingMore = false;
		requestLayout();
	}

	public void stopLoadMore() {
		loadMoreOn = false;
		loadingMore = false;
		footable.setLoading(false);
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (headable != null && !refreshing) {
			float pull = 60 * getResources().getDisplayMetrics().density;
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = atTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0) {
					float dy = ev.getY() - downY;
					headable.setState(dy <= 0 ? Headable.STATE_REST
							: dy < pull ? Headable.STATE_PULL : Headable.STATE_RELEASE, null);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (downY >= 0) {
					headable.setState(Headable.STATE_REST, null);
					if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - downY >= pull) {
						refresh();
					}
				}
				downY = -1;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * ListView calls this after every scroll step and every layout: it tells the scroll direction,
	 * and a footer in view loads the next batch.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int first = getFirstVisiblePosition();
		int total = getCount();
		int top = getChildCount() > 0 ? getChildAt(0).getTop() : 0;
		boolean atEnd = first + getChildCount() >= total;
		if (scrollStateListener != null) {
			int state = scrollState;
			if (atTop() || atEnd) {
				state = OnScrollStateListener.EDGE;
			} else if (first > lastFirst || first == lastFirst && top < lastTop) {
				state = OnScrollStateListener.DOWN;
			} else if (first < lastFirst || top > lastTop) {
				state = OnScrollStateListener.UP;
			}
			if (state != scrollState) {
				scrollState = state;
				scrollStateListener.onChange(state);
			}
		}
		lastFirst = first;
		lastTop = top;
		if (atEnd && total > getHeaderViewsCount() + getFooterViewsCount() && loadMoreOn
				&& !loadingMore && !refreshing && loadMoreListener != null) {
			loadingMore = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadMoreListener.onStart();
				}
			});
		}
	}
}
