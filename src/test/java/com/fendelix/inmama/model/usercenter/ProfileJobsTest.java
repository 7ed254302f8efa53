package com.fendelix.inmama.model.usercenter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.inmama.MainActivity;
import com.fendelix.inmama.R;

/** Profiles (own and another's), their three lists, and following from the profile and from the lists. */
public class ProfileJobsTest extends PeopleTestCase {

	static Other_Info_Activity open(Intent intent) {
		Other_Info_Activity profile = Robolectric.buildActivity(Other_Info_Activity.class, intent).setup().get();
		waitFor(() -> ((ViewPager) profile.findViewById(R.id.pager_other)).getChildCount() == 3);
		return profile;
	}

	static Intent profileOf(int talkerId) {
		return new Intent().putExtra("talkerId", talkerId).putExtra("noticed", false);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String title(Other_Info_Activity profile, int page) {
		return ((ViewPager) profile.findViewById(R.id.pager_other)).getAdapter().getPageTitle(page).toString();
	}

	/** Page 0 posts, 1 following, 2 fans: its list, once it has that many rows. */
	private static ListView list(Other_Info_Activity profile, int page, int rows) {
		ListView list = (ListView) ((ViewPager) profile.findViewById(R.id.pager_other)).getChildAt(page)
				.findViewById(R.id.usercenter_listView);
		waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows);
		return list;
	}

	private static Button rowButton(ListView list, int row) {
		return (Button) list.getAdapter().getView(row + 1, null, list).findViewById(R.id.fans_t_listview_item_btn_);
	}

	@Test
	public void ownProfileFromMainListsPostsFollowingFansAndOpensAFan() {
		String me = register("小红", PASSWORD);
		String fan = register("小蓝", PASSWORD);
		String mine = token(me);
		int myId = 0;
		for (int i = 0; i < 11; i++) {
			myId = post(mine, "帖子" + i);
		}
		int fanId = post(token(fan), "蓝的帖子");
		follow(token(fan), myId);
		login(me, PASSWORD);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ivTitleBtnLeft).performClick();
		Other_Info_Activity profile = open(started(main, Other_Info_Activity.class));

		assertEquals("小红", text(profile, R.id.group_info_content_listview_item_nickname_viewpager_other));
		assertEquals("有小孩", text(profile, R.id.group_info_contickname_viewpagercasretext_other));
		assertEquals("别人眼中的你", text(profile, R.id.grokname_viewpagercasretext_button_other));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.group_infyout_Setting).getVisibility());
		assertEquals("帖子 11", title(profile, 0));
		assertEquals("关注 0", title(profile, 1));
		assertEquals("粉丝 1", title(profile, 2));

		// the posts list shows a page of ten; the scroll stopping loads the rest
		ListView posts = list(profile, 0, 10);
		((AbsListView.OnScrollListener) profile.getSupportFragmentManager().getFragments().get(0))
				.onScrollStateChanged(posts, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		list(profile, 0, 11);

		ListView fans = list(profile, 2, 1);
		fans.performItemClick(null, 1, 1);
		Intent intent = started(profile, Other_Info_Activity.class);
		assertEquals(fanId, intent.getIntExtra("talkerId", 0));
		Other_Info_Activity other = open(intent);
		assertEquals("小蓝", text(other, R.id.group_info_content_listview_item_nickname_viewpager_other));
		assertEquals("未关注", text(other, R.id.grokname_viewpagercasretext_button_other));
		assertEquals(View.GONE, other.findViewById(R.id.group_infyout_Setting).getVisibility());
		list(other, 0, 1);
	}

	@Test
	public void followFromTheProfileButtonAndFromThePeopleListRows() {
		String me = register("阿花", PASSWORD);
		String other = register("阿草", PASSWORD);
		int otherId = post(token(other), "草的帖子");
		follow(token(other), post(token(me), "花的帖子"));
		login(me, PASSWORD);

		// the profile button: the other's fans list reloads through the broadcast, and the count changes
		Other_Info_Activity profile = open(profileOf(otherId));
		assertEquals("粉丝 0", title(profile, 2));
		profile.findViewById(R.id.grokname_viewpagercasretext_button_other).performClick();
		assertEquals("已关注", text(profile, R.id.grokname_viewpagercasretext_button_other));
		waitFor(() -> "已关注阿草".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, rowButton(list(profile, 2, 1), 0).getVisibility());
		profile = open(profileOf(otherId));
		assertEquals("粉丝 1", title(profile, 2));
		assertEquals("已关注", text(profile, R.id.grokname_viewpagercasretext_button_other));
		profile.findViewById(R.id.grokname_viewpagercasretext_button_other).performClick();
		list(profile, 2, 0);

		// a fans row follows back and the following list reloads; its row unfollows and the fans list reloads
		Other_Info_Activity own = open(new Intent());
		Button back = rowButton(list(own, 2, 1), 0);
		assertEquals("+未关注", back.getText().toString());
		back.performClick();
		assertEquals("已关注", back.getText().toString());
		Button following = rowButton(list(own, 1, 1), 0);
		assertEquals("已关注", following.getText().toString());
		following.performClick();
		waitFor(() -> "已取消关注阿草".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> rowButton(list(own, 2, 1), 0).getText().toString().equals("+未关注"));
		Other_Info_Activity again = open(new Intent());
		assertEquals("关注 0", title(again, 1));
		assertEquals("粉丝 1", title(again, 2));
	}
}
