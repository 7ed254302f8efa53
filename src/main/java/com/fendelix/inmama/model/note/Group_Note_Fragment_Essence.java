/*
 * Hosts a tab strip over a ViewPager of five content pages, one per category. onCreate builds the
 * pager adapter on the child fragment manager, so the page fragments live inside this fragment.
 * onCreateView links the pager and the FixedSlideTab both ways: pager scrolling moves the tab
 * indicator, and tab clicks move the pager. Tab labels come from the adapter titles in page order,
 * so each tab index matches its page index. onDestroyView drops the view references, while the
 * adapter survives for the next onCreateView.
 */
package com.fendelix.inmama.model.note;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendelix.inmama.R;
import com.fendelix.inmama.view.FixedSlideTab;

public class Group_Note_Fragment_Essence extends Fragment implements FixedSlideTab.OnTabClickListener {

    private String TAG = getClass().getSimpleName();

    private ViewPager viewPager;

    private FixedSlideTab fixedSlideTab;

    /**
     * Created once in onCreate and reused across view recreations, so its fragment manager keeps
     * the pages it has already built.
     */
    private MyAdapter myAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myAdapter = new MyAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Density converts dp to pixels below; at density 2.0 the indicator is 6 px tall with 16
        // px padding.
        float density = getResources().getDisplayMetrics().density;
        View v = inflater.inflate(R.layout.fragment_reference, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.reference_pager);
        viewPager.setAdapter(myAdapter);
        viewPager.requestDisallowInterceptTouchEvent(true);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                fixedSlideTab.onTabScrolled(position, positionOffset);
            }
        });
        fixedSlideTab = (FixedSlideTab) v.findViewById(R.id.reference_fixed_tab);
        fixedSlideTab.setTextColor(0xFF4A4A4A);
        fixedSlideTab.setTextSelectedColor(0xFFF33C7A);
        fixedSlideTab.setTextSize(14);
        fixedSlideTab.setIndicatorColor(0xFFF33C7A);
        fixedSlideTab.setIndicatorHeight((int) (3 * density));
        fixedSlideTab.setIndicatorPadding((int) (8 * density));
        fixedSlideTab.setBottomLineColor(0xFFB3B3B3);
        fixedSlideTab.setPressingColor(0xFFE7E7E7);
        fixedSlideTab.setBackgroundColor(getResources().getColor(R.color.white));
        fixedSlideTab.setOnTabClickListener(this);
        // One tab per page, added in page order, so the positions passed to onTabClick map
        // straight onto pager items.
        for (int i = 0; i < myAdapter.getCount(); i++) {
            fixedSlideTab.addTab(myAdapter.getPageTitle(i).toString());
        }
        Log.d(TAG, "onCreateView "+getId());
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewPager.removeAllViews();
        viewPager = null;
        fixedSlideTab = null;
        Log.d(TAG, "onDestoryView "+getId());
    }

    @Override
    public void onTabClick(int position) {
        // The second argument animates the switch, and the resulting scroll also drives the
        // indicator through onPageScrolled.
        viewPager.setCurrentItem(position, true);
    }

    private class MyAdapter extends FragmentPagerAdapter {

        /**
         * page对应的title
         */
        private final int[] PAGE_TITLES = new int[]{
                R.string.title_reference_jinghua,
                R.string.title_reference_chaoma,
                R.string.title_reference_yunyu,
                R.string.title_reference_baobao,
                R.string.title_reference_shenghuo
        };

        /**
         * Indexed by page position together with titles, so both arrays need the same length as
         * PAGE_TITLES, which alone sets getCount; position 1 gives categoryId 9 and the second
         * title.
         */
        private  final int[] categoryIds = {-1,9,10,11,12};//对应的categoryId
        private String[] titles = {"精华","潮妈","孕育","宝宝","生活"};

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return Group_Note_Fragment_Essence_Content.newInstance(1,categoryIds[position],titles[position]);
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
}
