/*
 * Shows a user's profile: a collapsing header with avatar, nickname and state above a three-page
 * ViewPager, plus a gz button that sends follow or unfollow requests. onCreate calls isLogin,
 * which either starts the worker thread at once or asks the application to log in and waits for
 * mhandlerLogin to report a token. run() fetches /userinfo off the main thread and posts the
 * response code to mHandler, which fills the header and only then builds the PagerAdapter. The
 * page fragments report list scrolls back through onScroll, which slides the header up and moves
 * the avatar, nickname and state toward the action bar icon while the title fades in.
 */
package com.fendelix.inmama.model.usercenter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.dialog.CustomProgressDialog;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.login.UserInfo;
import com.fendelix.inmama.model.usercenter.child_InfoEdit.EnumType;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.ToastTools;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.view.FixedSlideTab;
import com.fendelix.inmama.view.RoundImageView;
import com.fendelix.inmama.view.actionbar.AlphaForegroundColorSpan;
import com.fendelix.inmama.view.actionbar.KenBurnsSupportView;
import com.fendelix.inmama.view.actionbar.ScrollTabHolder;
import com.fendelix.inmama.view.actionbar.ScrollTabHolderFragment;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;

/**
 * Implementing Runnable lets the activity pass itself to new Thread(...) for the profile fetch.
 * Implementing ScrollTabHolder lets every page fragment send its scroll events here through
 * setScrollTabHolder.
 */
public class Other_Info_Activity extends ActionBarActivity implements Runnable,
		ScrollTabHolder, ViewPager.OnPageChangeListener,
		FixedSlideTab.OnTabClickListener, View.OnClickListener {

	private static AccelerateDecelerateInterpolator sSmoothInterpolator = new AccelerateDecelerateInterpolator();
	private FixedSlideTab mPagerSlidingTabStrip;
	private ViewPager mViewPager;
	private View mHeader;
	private RoundImageView mHeaderLogo;
	private TextView nickName, state;
	private Button gz;
	private View viewState, viewstate_;
	public MyApplication myapplication;
	private float actionIconX;

	private SpannableString mSpannableString;
	private AlphaForegroundColorSpan mAlphaForegroundColorSpan;

	private int mMinHeaderTranslation;
	/**
	 * mRect1 and mRect2 are shared scratch rectangles. Each interpolate call overwrites both
	 * before reading them.
	 */
	private RectF mRect1 = new RectF();
	private RectF mRect2 = new RectF();

	private KenBurnsSupportView mHeaderPicture;

	/**
	 * A value of 0 means not resolved yet; getActionBarHeight fills and caches it on first use.
	 */
	private int mActionBarHeight;

	private int mHeaderHeight;

	private int mMinHeaderHeight;

	private PagerAdapter mPagerAdapter;
	private TypedValue mTypedValue = new TypedValue();
	private Controller controller;
	private Request request;
	/**
	 * Assigned on the worker thread in run() and read on the main thread in mHandler and by
	 * PagerAdapter. It stays null until the first fetch finishes.
	 */
	private Response<UserInfo> info;
	private ImageLoader mLoader;
	private float density;
	private String Token = "";

	private CustomProgressDialog progressDialog = null;
	private String nickNameString = "\t\t\t\t\t\t";
	/**
	 * Defaults to 0 when the launching intent has no talkerId extra; run() then sends no talkerId
	 * parameter.
	 */
	private int talkerId = 0;
	private boolean noticed = false;

	/* 关注消息处理 */
	private Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 400:
				ToastTools.show(Other_Info_Activity.this, (String) msg.obj);
				break;
			case 401:
				ToastTools.show(Other_Info_Activity.this, (String) msg.obj);
				break;
			case 200:

				ToastTools.show(Other_Info_Activity.this, (String) msg.obj);
				Intent intent = new Intent("android.intent.action.refresh");
				Other_Info_Activity.this.sendBroadcast(intent);
				Intent intent2 = new Intent("android.intent.action.refresh2");
				Other_Info_Activity.this.sendBroadcast(intent2);

				break;
			}
		}
	};

	private Handler mHandler = new Handler() {
		// Receives the code posted by run(). Every handled code dismisses the progress dialog
		// first. Any other code leaves the dialog showing, and the dialog cannot be cancelled.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				cancelDialog();
				// setAdapter must run here, after info is set, because PagerAdapter reads
				// info.data for its tab titles when it is constructed.
				setAdapter();
				state.setText(EnumType.type(info.data.getType()));
				nickName.setText(StringValues.valueOf(info.data.getNickName()));
				nickNameString = StringValues
						.valueOf(info.data.getNickName());
				// The server value replaces the noticed extra that onCreate used for the first
				// rendering of the button.
				noticed = info.data.isNoticed();
				// When getMe() is 1, the two settings views are shown and gz gets no click
				// listener. For any other profile, gz gets this activity as its listener and is
				// restyled from isNoticed().
				if (info.data.getMe() == 1) {
					gz.setText("别人眼中的你");
					findViewById(R.id.group_infyout_Setting).setVisibility(View.VISIBLE);
					findViewById(R.id.group_infyout_Setting_Edit).setVisibility(View.VISIBLE);

				} else {
					gz.setOnClickListener(Other_Info_Activity.this);
					if (info.data.isNoticed()) {
						gz.setBackgroundResource(R.drawable.btn_pressed_guanzhued);
						gz.setTextColor(getResources().getColor(
								R.color.btn_pressed_text_guanzhued));
						gz.setText("已关注");
					} else {
						gz.setBackgroundResource(R.drawable.btn_pressed);
						gz.setTextColor(getResources().getColor(
								R.color.btn_pressed_text));
						gz.setText("未关注");
					}
				}

				mLoader.DisplayImage(StringValues.valueOf(info.data
						.getImageUrl()), mHeaderLogo, false);
				break;
			case 400:
				cancelDialog();
				ToastTools.show(Other_Info_Activity.this, "数据不合法");
				break;
			case 401:
				cancelDialog();
				ToastTools.show(Other_Info_Activity.this, "未登录，无法执行操作");
				break;
			case 203:
				cancelDialog();
				ToastTools.show(Other_Info_Activity.this, "网络连接失败");
				break;
			}
		}
	};

	private Handler mhandlerLogin = new Handler() {
		// Receives the result of MyApplication.executeLogin. For 400 the login screen is opened
		// with request code 234 only if the application still reports no login. For 200, msg.obj
		// must be the token String; an empty token is ignored and no fetch starts.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 400:
				cancelDialog();
				if (!myapplication.isLogin()) {
					Intent intent = new Intent(Other_Info_Activity.this,
							LoginRegisterActivity.class);
					startActivityForResult(intent, 234);
				}

				break;
			case 406:
				cancelDialog();
				break;
			case 200:
				String token = (String) msg.obj;
				if (!token.equals("")) {
					Token = token;
					new Thread(Other_Info_Activity.this).start();
				}
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpageview_other);
		// The default for talkerId is 0, and for noticed it is false. These defaults apply when
		// the caller passes no extras.
		talkerId = getIntent().getIntExtra("talkerId", 0);
		noticed = getIntent().getBooleanExtra("noticed", false);
		density = getResources().getDisplayMetrics().density;
		actionIconX = getActionBarIconView().getX();
		mLoader = new ImageLoader(Other_Info_Activity.this);
		mMinHeaderHeight = getResources().getDimensionPixelSize(
				R.dimen.min_header_height);
		mHeaderHeight = getResources()
				.getDimensionPixelSize(R.dimen.header_height);

		// The header may move up until only the action bar height of its minimum height remains.
		// For example, a minimum header of 300px and a 56px bar give -244, the lowest translation
		// onScroll allows.
		mMinHeaderTranslation = -mMinHeaderHeight + getActionBarHeight();
		mHeaderPicture = (KenBurnsSupportView) findViewById(R.id.header_picture_other);
		mHeaderPicture.setResourceIds(R.color.touming, R.color.touming);
		mPagerSlidingTabStrip = (FixedSlideTab) findViewById(R.id.tabs_other);
		mHeaderLogo = (RoundImageView) findViewById(R.id.group_info_content_listview_item_icon_viewpager_other);

		nickName = (TextView) findViewById(R.id.group_info_content_listview_item_nickname_viewpager_other);
		viewState = findViewById(R.id.group_info_conteasdasyout_a_other);
		state = (TextView) findViewById(R.id.group_info_contickname_viewpagercasretext_other);
		viewstate_ = findViewById(R.id.grokname_viewpagercasretext_viewstate_other);
		gz = (Button) findViewById(R.id.grokname_viewpagercasretext_button_other);
		mHeader = findViewById(R.id.header_other);
		findViewById(R.id.group_infyout_Setting).setOnClickListener(this);
		findViewById(R.id.group_infyout_Setting_Edit).setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.pager_other);
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setOnPageChangeListener(this);

		mSpannableString = new SpannableString(nickNameString);
		mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(0xffffffff);

		// The action bar icon is made invisible and the bar background is removed, so the header
		// shows through until scrolling brings the title in.
		ViewHelper.setAlpha(getActionBarIconView(), 0);
		getSupportActionBar().setBackgroundDrawable(null);
		// isLogin may start the worker thread before showDialog runs. mHandler is bound to the
		// main looper, though, so its messages cannot be handled until onCreate returns. The
		// dialog therefore exists before cancelDialog can run.
		isLogin();
		showDialog();
		if (noticed) {
			gz.setBackgroundResource(R.drawable.btn_pressed_guanzhued);
			gz.setTextColor(getResources().getColor(
					R.color.btn_pressed_text_guanzhued));
			gz.setText("已关注");
		} else {
			gz.setBackgroundResource(R.drawable.btn_pressed);
			gz.setTextColor(getResources().getColor(R.color.btn_pressed_text));
			gz.setText("未关注");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_infyout_Setting:
			Intent intent = new Intent(Other_Info_Activity.this,
					UserChildActivity.class);
			intent.putExtra("flag", 1);
			startActivity(intent);
			break;
		case R.id.group_infyout_Setting_Edit:
			Intent intent2 = new Intent(Other_Info_Activity.this,
					UserChildActivity.class);
			intent2.putExtra("flag", 2);
			startActivity(intent2);
			break;
		case R.id.grokname_viewpagercasretext_button_other:
			// The button state and noticed flip at once, before the request completes. handler2
			// does not restore them on 400 or 401; it only shows the toast.
			if (noticed) {
				noticed = false;
				FansHTTPImpl.executeCancelGZ(FansHTTPImpl.getFansHTTPImpl(),
						handler2, talkerId);
				gz.setBackgroundResource(R.drawable.btn_pressed);
				gz.setTextColor(getResources().getColor(R.color.btn_pressed_text));
				gz.setText("未关注");
			} else {
				noticed = true;
				FansHTTPImpl.executeGZ(FansHTTPImpl.getFansHTTPImpl(), handler2,
						talkerId);
				gz.setBackgroundResource(R.drawable.btn_pressed_guanzhued);
				gz.setTextColor(getResources().getColor(
						R.color.btn_pressed_text_guanzhued));
				gz.setText("已关注");
			}

			break;
		default:
			break;
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		mPagerSlidingTabStrip.onTabScrolled(position, positionOffset);
	}

	@Override
	public void onPageSelected(int position) {
		// valueAt takes an index in key order, not a key. Once holders for positions 0 to 2 are
		// registered, index and position match; the offscreen limit of 4 keeps all three pages
		// instantiated.
		SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter
				.getScrollTabHolders();
		ScrollTabHolder currentHolder = scrollTabHolders.valueAt(position);
		// The newly selected list is told how much of the header is still visible, the height plus
		// its negative translation. It can then line up with the header.
		currentHolder.adjustScroll((int) (mHeader.getHeight() + ViewHelper
				.getTranslationY(mHeader)));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition) {
		// Only the visible page drives the header, so scrolls reported by offscreen pages are
		// ignored.
		if (mViewPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			ViewHelper.setTranslationY(mHeader,
					Math.max(-scrollY, mMinHeaderTranslation));
			// ratio is 0 with the header fully down and 1 at mMinHeaderTranslation. For example,
			// translation -122 over -244 gives 0.5.
			float ratio = clamp(
					ViewHelper.getTranslationY(mHeader) / mMinHeaderTranslation,
					0.0f, 1.0f);
			interpolate(mHeaderLogo, getActionBarIconView(),
					sSmoothInterpolator.getInterpolation(ratio));
			interpolate(nickName, getActionBarIconView(),
					sSmoothInterpolator.getInterpolation(ratio), actionIconX);
			interpolate(viewState, getActionBarIconView(),
					sSmoothInterpolator.getInterpolation(ratio), 600);
			// 5r-4 keeps the title hidden until the ratio reaches 0.8 and fully opaque at 1. For
			// example, r 0.9 gives alpha 0.5.
			setTitleAlpha(clamp(5.0F * ratio - 4.0F, 0.0f, 1.0f));
		}
	}

	@Override
	public void adjustScroll(int scrollHeight) {
	}

	/**
	 * Estimates total scroll as if every row were as tall as the first visible child, adding
	 * mHeaderHeight once the first row is scrolled past. For example, position 3, top -10, row
	 * height 100 and header 400 give 10+300+400 = 710. An empty list returns 0.
	 */
	public int getScrollY(AbsListView view) {
		View c = view.getChildAt(0);
		if (c == null) {
			return 0;
		}
		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();
		int headerHeight = 0;
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderHeight;
		}
		return -top + firstVisiblePosition * c.getHeight() + headerHeight;
	}

	/**
	 * The second argument is the lower bound and the third the upper;
	 * every caller passes 0 and 1.
	 */
	public static float clamp(float value, float min, float max) {
		return Math.max(Math.min(value, max), min);
	}

	/**
	 * Moves view1 toward view2 in proportion to interpolation. At 0 it has scale 1 and no
	 * translation. At 1 it has view2's size, and its centre sits on view2's centre plus 7.5px
	 * horizontally. The header's own translation is subtracted, so view1 ends at the target even
	 * though it rides inside the moving header.
	 */
	private void interpolate(View view1, View view2, float interpolation) {
		getOnScreenRect(mRect1, view1);
		getOnScreenRect(mRect2, view2);

		float scaleX = 1.0F + interpolation * (mRect2.width() / mRect1.width() - 1.0F);
		float scaleY = 1.0F + interpolation * (mRect2.height() / mRect1.height() - 1.0F);
		float translationX = 0.5F * (interpolation * (mRect2.left + 15.0F + mRect2.right
				- mRect1.left - mRect1.right));
		float translationY = 0.5F * (interpolation * (mRect2.top + mRect2.bottom
				- mRect1.top - mRect1.bottom));

		ViewHelper.setTranslationX(view1, translationX);
		ViewHelper.setTranslationY(view1, translationY - ViewHelper.getTranslationY(mHeader));
		ViewHelper.setScaleX(view1, scaleX);
		ViewHelper.setScaleY(view1, scaleY);
	}

	/**
	 * Translation-only variant with an extra horizontal offset; callers pass actionIconX or 600.
	 * It does not scale, so the text size is unchanged.
	 */
	private void interpolate(View view1, View view2, float interpolation,
			float offsetLeft) {
		getOnScreenRect(mRect1, view1);
		getOnScreenRect(mRect2, view2);

		float translationX = 0.5F * (interpolation * (mRect2.left + offsetLeft
				+ mRect2.right - mRect1.right + 50.0F));
		float translationY = 0.5F * (interpolation * (mRect2.top + mRect2.bottom
				- 4.0F - mRect1.top - mRect1.bottom));

		ViewHelper.setTranslationX(view1, translationX);
		ViewHelper.setTranslationY(view1, translationY
				- ViewHelper.getTranslationY(mHeader));
	}

	/**
	 * Uses layout bounds relative to the parent. These include neither translation nor scale, so
	 * results stay stable while views are being moved.
	 */
	private RectF getOnScreenRect(RectF rect, View view) {
		rect.set(view.getLeft(), view.getTop(), view.getRight(),
				view.getBottom());
		return rect;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public int getActionBarHeight() {
		if (mActionBarHeight != 0) {
			return mActionBarHeight;
		}
		// Above Honeycomb the platform attribute is resolved. Otherwise the app's own
		// actionBarSize attribute is used.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			getTheme().resolveAttribute(android.R.attr.actionBarSize,
					mTypedValue, true);
		} else {
			getTheme().resolveAttribute(R.attr.actionBarSize, mTypedValue, true);
		}
		mActionBarHeight = TypedValue.complexToDimensionPixelSize(
				mTypedValue.data, getResources().getDisplayMetrics());
		return mActionBarHeight;
	}

	/**
	 * The same span object is reused and set again on every call, and the string is handed to the
	 * action bar again, so the new alpha takes effect.
	 */
	private void setTitleAlpha(float alpha) {
		mAlphaForegroundColorSpan.setAlpha(alpha);
		mSpannableString.setSpan(mAlphaForegroundColorSpan, 0,
				mSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(mSpannableString);
		viewstate_.setAlpha(alpha);
		// Above 0.9, which is a scroll ratio above 0.98, viewState and gz are removed from layout.
		// Once the title is almost fully shown they no longer overlap it.
		if (alpha > 0.9) {
			viewState.setVisibility(View.GONE);
			gz.setVisibility(View.GONE);
		} else {
			viewState.setVisibility(View.VISIBLE);
			gz.setVisibility(View.VISIBLE);

		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private ImageView getActionBarIconView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return (ImageView) findViewById(android.R.id.home);
		}
		return (ImageView) findViewById(R.id.home);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the platform home id and the app's home id close the screen. Other items go to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.home) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void setAdapter() {
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		mPagerAdapter.setTabHolderScrollingContent(Other_Info_Activity.this);
		mViewPager.setAdapter(mPagerAdapter);
		mPagerSlidingTabStrip.setTextColor(0xff666666);
		mPagerSlidingTabStrip.setTextSelectedColor(0xfff33c7a);
		mPagerSlidingTabStrip.setTextSize(16);
		mPagerSlidingTabStrip.setIndicatorColor(0xfff33c7a);
		// The indicator height is 3dp converted to pixels. For example, density 2.0 gives 6px.
		mPagerSlidingTabStrip.setIndicatorHeight((int) (3 * density));
		mPagerSlidingTabStrip.setBottomLineColor(0xffb3b3b3);
		mPagerSlidingTabStrip.setPressingColor(0xffdfdfdf);

		mPagerSlidingTabStrip.setBackgroundColor(getResources().getColor(
				R.color.white));
		mPagerSlidingTabStrip.setOnTabClickListener(this);

		// One tab is added for each adapter page, using the same titles that include the counts.
		for (int i = 0; i < mPagerAdapter.getCount(); i++) {
			mPagerSlidingTabStrip
					.addTab(mPagerAdapter.getPageTitle(i).toString());
		}

	}

	public class PagerAdapter extends FragmentPagerAdapter {

		/**
		 * Initialised during construction, so info.data must already hold the fetched profile or
		 * this throws. Each title joins a label and a count read from info.data.
		 */
		private final String[] TITLES = { "帖子 " + info.data.getThreads(),
				"关注 " + info.data.getFriends(),
				"粉丝 " + info.data.getFans() };

		private ScrollTabHolder mListener;
		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
		}

		public void setTabHolderScrollingContent(ScrollTabHolder listener) {
			mListener = listener;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		/**
		 * Each position creates a different fragment class with talkerId. Positions 0 and 2 pass 2
		 * and position 1 passes 1 as the second argument. getCount is 3, so no other position
		 * reaches the switch.
		 */
		@Override
		public Fragment getItem(int position) {
			ScrollTabHolderFragment fragment = null;
			switch (position) {
			case 0:
				fragment = (ScrollTabHolderFragment) UserCenterFragment_Note
						.newInstance(position, 2, talkerId);
				break;
			case 1:
				fragment = (ScrollTabHolderFragment) UserCenterFragment_Gz
						.newInstance(position, 1, talkerId);
				break;
			case 2:
				fragment = (ScrollTabHolderFragment) UserCenterFragment_Fans
						.newInstance(position, 2, talkerId);
				break;
			}

			// Holders are keyed by page position. getItem runs only when the fragment manager has
			// no fragment for that page yet; instantiateItem registers a reused one.
			mScrollTabHolders.put(position, fragment);
			if (mListener != null) {
				fragment.setScrollTabHolder(mListener);
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) super.instantiateItem(container, position);
			mScrollTabHolders.put(position, fragment);
			if (mListener != null) {
				fragment.setScrollTabHolder(mListener);
			}
			return fragment;
		}

		public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
			return mScrollTabHolders;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// Return from the login screen. With no stored token the screen closes. Otherwise remove()
		// is called on the tab strip before a new fetch, whose 200 result calls setAdapter and
		// adds tabs again, and the main screen is told to refresh.
		case 234:
			myapplication = (MyApplication) Other_Info_Activity.this
					.getApplication();
			SharedPreferences sp = Other_Info_Activity.this
					.getSharedPreferences("Login", Context.MODE_PRIVATE);
			if (sp.getString("token", "").equals("")) {
				Other_Info_Activity.this.finish();
			} else {
				Token = sp.getString("token", "");
			}
			if (Token.equals("")) {
				Other_Info_Activity.this.finish();
			} else {
				mPagerSlidingTabStrip.remove();
				new Thread(Other_Info_Activity.this).start();
				Intent intent2 = new Intent(
						"android.intent.action.mainactivity.refresh");
				Other_Info_Activity.this.sendBroadcast(intent2);

			}

			break;
		}

		// Returning from request code 4000 only reloads the profile; the tabs are not removed
		// first.
		if (requestCode == 4000) {
			new Thread(Other_Info_Activity.this).start();
		}

	}

	/**
	 * This runs on a worker thread. info is written here and read on the main thread only after
	 * the message is posted. On IOException 203 is posted.
	 */
	@Override
	public void run() {
		try {
			controller = Controller.getInstance();
			request = new Request(Request.Method.GET, "/userinfo");
			request.addParam("more", "1");
			if (talkerId != 0) {
				request.addParam("talkerId", String.valueOf(talkerId));
			}
			info = controller.execute(request, UserInfo.class);
			mHandler.sendEmptyMessage(info.code);
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(203);
		}
	}

	private void isLogin() {
		// The stored token decides the path: empty means the application performs a login and
		// reports to mhandlerLogin, otherwise the fetch starts at once.
		myapplication = (MyApplication) Other_Info_Activity.this
				.getApplication();
		SharedPreferences sp = Other_Info_Activity.this.getSharedPreferences(
				"Login", Context.MODE_PRIVATE);
		if (sp.getString("token", "").equals("")) {
			myapplication.executeLogin(mhandlerLogin);
		} else {
			Token = sp.getString("token", "");
			new Thread(Other_Info_Activity.this).start();
		}

	}

	@Override
	public void onTabClick(int position) {
		// Selecting the current tab does nothing. Other tabs change page with smooth scrolling,
		// and onPageSelected then fires.
		if (mViewPager.getCurrentItem() != position) {
			mViewPager.setCurrentItem(position, true);
		}
	}

	private void showDialog() {
		progressDialog = CustomProgressDialog.createDialog(Other_Info_Activity.this);
		progressDialog.setMessage("正在修改");
		// Not cancellable, so it stays until a handled mHandler code or mhandlerLogin's 400 or 406
		// dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void cancelDialog() {
		// progressDialog is null until showDialog has run.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

}
