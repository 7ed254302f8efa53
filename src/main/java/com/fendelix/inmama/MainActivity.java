package com.fendelix.inmama;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendelix.inmama.model.note.Group_Note_Fragment_Essence;
import com.fendelix.inmama.model.note.Group_Note_Fragment_Mine;
import com.fendelix.inmama.model.note.Group_Note_Fragment_Topics;
import com.fendelix.inmama.model.trends.ActivityTrends;
import com.fendelix.inmama.model.usercenter.Other_Info_Activity;
import com.fendelix.inmama.view.FixedSlideTab;

/**
 * 主页面：我的圈子 / 精华 / 话题 三页，标题栏左边进入个人中心，"动态"进入动态页
 */
public class MainActivity extends FragmentActivity implements FixedSlideTab.OnTabClickListener, View.OnClickListener {
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	private FixedSlideTab mFixedSlideTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		float density = getResources().getDisplayMetrics().density;

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				mFixedSlideTab.onTabScrolled(position, positionOffset);
			}
		});

		mFixedSlideTab = (FixedSlideTab) findViewById(R.id.main_fixed_tab);
		mFixedSlideTab.setTextColor(0xff666666);
		mFixedSlideTab.setTextSelectedColor(0xfff33c7a);
		mFixedSlideTab.setTextSize(16);
		mFixedSlideTab.setIndicatorColor(0xfff33c7a);
		mFixedSlideTab.setIndicatorHeight((int) (3 * density));
		mFixedSlideTab.setBottomLineColor(0xffb3b3b3);
		mFixedSlideTab.setPressingColor(0xffdfdfdf);
		mFixedSlideTab.setBackgroundColor(getResources().getColor(R.color.white));
		mFixedSlideTab.setOnTabClickListener(this);
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			mFixedSlideTab.addTab(mSectionsPagerAdapter.getPageTitle(i).toString());
		}

		((TextView) findViewById(R.id.ivTitleName)).setText(R.string.app_name);
		View left = findViewById(R.id.ivTitleBtnLeft);
		left.setBackgroundResource(R.drawable.main_profile);
		left.setOnClickListener(this);
		TextView right = (TextView) findViewById(R.id.ivTitleBtnRigh);
		right.setText("加圈子");
		right.setOnClickListener(this);
		View trends = findViewById(R.id.main_trends);
		trends.setVisibility(View.VISIBLE);
		trends.setOnClickListener(this);
	}

	@Override
	public void onTabClick(int position) {
		if (mViewPager.getCurrentItem() != position) {
			mViewPager.setCurrentItem(position, true);
		}
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private final String[] PAGE_TITLES = { "我的圈子", "精华", "话题" };
		/** 当前显示的页 */
		private Fragment current;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fra = null;
			switch (position) {
			case 0:
				fra = new Group_Note_Fragment_Mine();
				break;
			case 1:
				fra = new Group_Note_Fragment_Essence();
				break;
			case 2:
				fra = new Group_Note_Fragment_Topics();
				break;
			default:
				break;
			}
			return fra;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			current = (Fragment) object;
			// 只在当前页处理加圈子时显示(我的圈子)
			findViewById(R.id.ivTitleBtnRigh).setVisibility(
					current instanceof View.OnClickListener ? View.VISIBLE : View.GONE);
		}

		@Override
		public int getCount() {
			return PAGE_TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return PAGE_TITLES[position];
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTitleBtnLeft:
			// 没有talkerId：自己的个人中心
			startActivity(new Intent(this, Other_Info_Activity.class));
			break;
		case R.id.main_trends:
			startActivity(new Intent(this, ActivityTrends.class));
			break;
		case R.id.ivTitleBtnRigh:
			// 交给当前页处理(我的圈子：选择关注的圈子)
			if (mSectionsPagerAdapter.current instanceof View.OnClickListener) {
				((View.OnClickListener) mSectionsPagerAdapter.current).onClick(v);
			}
			break;
		default:
			break;
		}
	}
}
