package com.fendelix.inmama;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

/** The start job: first use goes through the guide to MainActivity, a later launch goes straight there. */
public class StartTest extends BackendTestCase {

	@Test
	public void firstUseShowsTheGuideThenMainLaterLaunchGoesStraightToMain() {
		Intent intent = next(Robolectric.buildActivity(StartActivity.class).setup().get());
		assertEquals(SwitchViewDemoActivity.class.getName(), intent.getComponent().getClassName());

		SwitchViewDemoActivity guide = Robolectric.buildActivity(SwitchViewDemoActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.guide_btn);
			if (button.getVisibility() == View.VISIBLE) {
				button.performClick();
			}
		}
		intent = next(guide);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		intent = next(start);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> ((ViewPager) main.findViewById(R.id.pager)).getChildCount() > 0);
		System.out.println("Started at " + main.getLocalClassName() + " against " + System.getProperty("inmama.server"));
	}
}
