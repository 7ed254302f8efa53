/*
 * Shows a swipeable guide of three image pages with a row of indicator dots, and records the app
 * version when the user leaves it. onCreate builds the page views into mListViews, creates one dot
 * per page, then hands the list to AwesomePagerAdapter; the page-change listener keeps the dots in
 * step with the pager. The button on the last page writes the version name, version code and
 * first-use flag to the preference file that StartActivity reads, so the guide is skipped until
 * the version code grows, then opens MainActivity.
 */
package com.fendelix.inmama;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fendelix.inmama.util.VersionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 要显示应用的新特性提示或使用引导页
 * 
 */
public class SwitchViewDemoActivity extends Activity{
		/**
		 * The file name and keys are shared with StartActivity; renaming any of them makes stored
		 * values unreadable there and the guide shows again.
		 */
		public static final String START_MODEL_PRES = "start_model_pres";
		public static final String RECORD_VERSION = "record_version";//整体软件版本
		public static final String RECORD_VERSION_CODE = "record_version_code";
		public static final String FIRST_USE = "first_use";
		private ViewPager awesomePager;
		private AwesomePagerAdapter awesomeAdapter;
		
		LinearLayout verPagePoint;//页面指示点
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.introduce_page);
			
			awesomeAdapter = new AwesomePagerAdapter();
			awesomePager = (ViewPager) this.findViewById(R.id.viewPager);
			verPagePoint = (LinearLayout) this.findViewById(R.id.verPagePoint);

			sharePreferences = getSharedPreferences(START_MODEL_PRES, Context.MODE_PRIVATE);
			
			
			// The list must be filled before the adapter is set, because getCount and
			// instantiateItem read it directly.
			mListViews = new ArrayList<View>();
			mListViews.add(getPage(R.drawable.p1, false));
			mListViews.add(getPage(R.drawable.p2, false));
			mListViews.add(getPage(R.drawable.p3, true));
			
			// Dots are created before setCurPosition(0), which only walks the existing children of
			// verPagePoint.
			addCurImageView(mListViews.size());
			
			setCurPosition(0);
			
			// Index 2 is the third page, the only one built with its button visible.
			mListViews.get(2).findViewById(R.id.guide_btn).setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = sharePreferences.edit();
					editor.putString(RECORD_VERSION, VersionUtil.getAppVersionName(v.getContext()));
					//记录当前的版本号
					editor.putInt(RECORD_VERSION_CODE, VersionUtil.getAppVersionInfo(v.getContext()).versionCode);
					editor.putBoolean(FIRST_USE,false);
					// commit writes synchronously, so the values are stored before MainActivity
					// starts and this screen finishes.
					editor.commit();
					Intent intent = new Intent(v.getContext(),MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//当该Intent对应的Activity，在同一个task中已经存在的话，将在此Activity之上的所有Activity全部关闭
					startActivity(intent);
					finish();
				}
			});		
			awesomePager.setAdapter(awesomeAdapter);
			awesomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					//当前的页面索引 
					setCurPosition(position);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
		}
		/**
		 * 
		 * @param imgId 每一个图面的图片资源ID
		 * @param isShowBtn 这个按钮是否显示
		 */
		private View getPage(int imgId, boolean isShowBtn) {	
			View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.switch_guide_content, null);
			ImageView imgView = (ImageView) view.findViewById(R.id.guide_image_view);
			imgView.setImageResource(imgId);
			view.findViewById(R.id.guide_btn).setVisibility(isShowBtn?View.VISIBLE:View.GONE);;
			return view;
		}
		//滑动脚标
		public void addCurImageView(int amountSize) {
			verPagePoint.removeAllViews();
			for (int i = 0; i < amountSize; i++) {
				ImageView iv = new ImageView(this);

				iv.setImageResource(R.drawable.guide_page_image);
				iv.setPadding(5, 0, 5, 0);
				verPagePoint.addView(iv);
			}
		}
		public void setCurPosition(int position) {
	    	for (int i = 0; i < verPagePoint.getChildCount(); i++) {
	    		ImageView iv = (ImageView)verPagePoint.getChildAt(i);
	    		// Only the dot at the current index is disabled and all others enabled; e.g.
	    		// position 1 of 3 gives enabled, disabled, enabled.
	    		iv.setEnabled(!(i == position));
	    	}
	    }
		private class AwesomePagerAdapter  extends PagerAdapter{
			@Override
			public int getCount() {
				return mListViews.size();
			}
			@Override
			public Object instantiateItem(View collection, final int position) {
				((ViewPager) collection).addView(mListViews.get(position), 0);
				return mListViews.get(position);
			}
			@Override
			public void destroyItem(View collection, int position, Object view) {
				((ViewPager) collection).removeView(mListViews .get(position));
			}
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
				
			}
			@Override
			public Parcelable saveState() {
				// Returning null means the adapter keeps no state across recreation; the pages are
				// rebuilt in onCreate.
				return null;
			}
			@Override
			public void startUpdate(View arg0) {
				
			}
			@Override
			public void finishUpdate(View arg0) {
				
			}	
		}
		private List<View> mListViews;//视图队列。
		SharedPreferences sharePreferences;
		
	}
