/*
 * Shows a two-page swiping screen with a tab strip and a header bar. A FragmentPagerAdapter
 * supplies one fragment per section, a ViewPager shows them, and a FixedSlideTab strip gets one
 * tab per page title. The pager and tabs are kept in step both ways: pager scroll offsets move the
 * tab indicator, and tab clicks switch the pager page. The header's left button closes the
 * activity.
 */
package com.fendelix.inmama.model.trends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.view.FixedSlideTab;

public class ActivityTrends extends FragmentActivity implements FixedSlideTab.OnTabClickListener,View.OnClickListener {
	private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private FixedSlideTab mFixedSlideTab;
    //头部
    private ImageButton leftBtn;
	private TextView title;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The action bar is hidden. The header inside the layout, made visible further down,
        // serves as the title bar.
        getActionBar().hide();

        // Multiplying by density turns dp into pixels. At a density of 2.0, the home icon padding
        // of 8 becomes 16 px and the indicator height of 3 becomes 6 px.
        float density = getResources().getDisplayMetrics().density;

        ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
        homeIcon.setPadding((int) (8 * density), 0, 0, 0);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The anonymous listener reads mFixedSlideTab when it is called, not when it is
        // registered. So it can use the tab strip that is assigned a few lines below.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // position is the page at the left edge and positionOffset is the fraction, from 0
                // to 1, scrolled toward the next page. The strip uses both to slide its indicator
                // between tabs.
                mFixedSlideTab.onTabScrolled(position, positionOffset);
            }
        });

        // Set up the FixedSlideTab
        mFixedSlideTab = (FixedSlideTab) findViewById(R.id.main_fixed_tab);
        mFixedSlideTab.setTextColor(0xff666666);
        mFixedSlideTab.setTextSelectedColor(0xfff33c7a);
        mFixedSlideTab.setTextSize(16);
        mFixedSlideTab.setIndicatorColor(0xfff33c7a);
        mFixedSlideTab.setIndicatorHeight((int) (3 * density));
        mFixedSlideTab.setBottomLineColor(0xffb3b3b3);
        mFixedSlideTab.setPressingColor(0xffdfdfdf);
        mFixedSlideTab.setBackgroundColor(getResources().getColor(R.color.white));
        // Tab clicks come back to onTabClick, which moves the pager.
        mFixedSlideTab.setOnTabClickListener(this);

        // Tabs are added in adapter order, so tab i always corresponds to page i. The adapter
        // reports two pages.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            mFixedSlideTab.addTab(mSectionsPagerAdapter.getPageTitle(i)
                    .toString());
        }
        /**
         * 添加 标题
         */
		findViewById(R.id.header_hander).setVisibility(View.VISIBLE);
		leftBtn = (ImageButton) findViewById(R.id.ivTitleBtnLeft);
		leftBtn.setOnClickListener(this);
		leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.group_info_title_show_left_selector));
		title = (TextView)findViewById(R.id.ivTitleName);
		title.setText("动态");

    }

    @Override
    public void onTabClick(int position) {
        // The check skips a request for the page already showing. The animated scroll that follows
        // feeds onPageScrolled, so the indicator glides along with it.
        if (mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position,true);
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
    	/**
    	 * getCount takes its value from this array's length. getItem handles only positions 0 and
    	 * 1, so this array, parameter and the switch must grow together.
    	 */
    	private  final int[] PAGE_TITLES = {
                R.string.title_section_friends,
        		R.string.title_section_Mine
        };
    	private final int[] parameter = {
    			0,1
    	};

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	Fragment fra = null;
        	switch (position) {
			case 0:
				// parameter[position] is passed straight through, so the friends page gets 0 and
				// the mine page gets 1.
				fra = Trends_Friends_Fragment.newInstance(parameter[position]);
				break;
			case 1:
				fra = Trends_Mine_Fragment.newInstance(parameter[position]);
				break;

			// Any other position yields null. getCount keeps the requests to 0 and 1.
			default:
				break;
			}

        	return fra;
        }

        @Override
        public int getCount() {
        	return PAGE_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	 return getString(PAGE_TITLES[position]);
        }
    }

	@Override
	public void onClick(View v) {
		// Only the header's left button is handled. It closes this screen.
		switch (v.getId()) {
		case R.id.ivTitleBtnLeft:
			finish();
			break;

		default:
			break;
		}

	}

}
