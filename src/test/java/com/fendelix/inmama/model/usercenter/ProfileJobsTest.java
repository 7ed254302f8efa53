/*
 * Tests the profile screen and its three pager lists (posts, following, fans) against a running
 * backend. Data is seeded first through PeopleTestCase's HTTP helpers (register, post, follow),
 * and only then does the app user log in. The helpers wait instead of asserting: open waits for
 * three pager children, and list and rows wait for an exact count of data rows. A wrong count
 * therefore shows up as a wait that never succeeds. Paging is driven by calling a fragment's
 * onScrollStateChanged with SCROLL_STATE_IDLE, and reloads by broadcasting the refresh actions.
 * Some tests host one list fragment alone in a bare FragmentActivity to check it apart from the
 * profile.
 */
package com.fendelix.inmama.model.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.inmama.MainActivity;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;

/** Profiles (own and another's), their three lists, and following from the profile and from the lists. */
public class ProfileJobsTest extends PeopleTestCase {

	/**
	 * Package-private so that EditProfileJobsTest can open profiles the same way.
	 */
	static Other_Info_Activity open(Intent intent) {
		Other_Info_Activity profile = Robolectric.buildActivity(Other_Info_Activity.class, intent).setup().get();
		waitFor(() -> ((ViewPager) profile.findViewById(R.id.pager_other)).getChildCount() == 3);
		return profile;
	}

	/**
	 * talkerId picks whose profile is shown; noticed is passed as false in every use here.
	 */
	static Intent profileOf(int talkerId) {
		return new Intent().putExtra("talkerId", talkerId).putExtra("noticed", false);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Titles carry the counts, for example 帖子 11 for eleven posts.
	 */
	private static String title(Other_Info_Activity profile, int page) {
		return ((ViewPager) profile.findViewById(R.id.pager_other)).getAdapter().getPageTitle(page).toString();
	}

	/** Page 0 posts, 1 following, 2 fans: its list, once it has that many rows. */
	private static ListView list(Other_Info_Activity profile, int page, int rows) {
		// getChildAt(page) relies on the pager's three children being in page order; open has
		// already waited for all three.
		ListView list = (ListView) ((ViewPager) profile.findViewById(R.id.pager_other)).getChildAt(page)
				.findViewById(R.id.usercenter_listView);
		// Headers and footers are taken out of the count: an adapter count of 12 with one header
		// and one footer is 10 rows.
		waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows);
		return list;
	}

	/** A list fragment alone in an activity. */
	private static Fragment host(Fragment fragment) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow builds the fragment's view at once, so rows can call getView straight after.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/** The fragment's list, once it has that many rows. */
	private static ListView rows(Fragment fragment, int rows) {
		ListView list = (ListView) fragment.getView().findViewById(R.id.usercenter_listView);
		// One header is taken off, the same header that rowButton skips. The adapter stays null
		// until the first page arrives.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - 1 - list.getFooterViewsCount() == rows);
		return list;
	}

	/**
	 * The list view argument is null; only the idle state reaches the fragment.
	 */
	private static void scrollStops(Fragment fragment) {
		((AbsListView.OnScrollListener) fragment).onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
	}

	private static Button rowButton(ListView list, int row) {
		// Row index plus one skips the header. getView with a null convertView builds a fresh row,
		// so each call reads the adapter's current data.
		return (Button) list.getAdapter().getView(row + 1, null, list).findViewById(R.id.fans_t_listview_item_btn_);
	}

	@Test
	public void ownProfileFromMainListsPostsFollowingFansAndOpensAFan() {
		String me = register("小红", PASSWORD);
		String fan = register("小蓝", PASSWORD);
		String mine = token(me);
		int myId = 0;
		// Eleven posts with pages of ten leave one post for a second page. myId ends as the
		// talkerId from the last post, and every post shares it.
		for (int i = 0; i < 11; i++) {
			myId = post(mine, "帖子" + i);
		}
		int fanId = post(token(fan), "蓝的帖子");
		// The fan follows me, which gives the counts 关注 0 and 粉丝 1 checked below.
		follow(token(fan), myId);
		login(me, PASSWORD);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ivTitleBtnLeft).performClick();
		Other_Info_Activity profile = open(started(main, Other_Info_Activity.class));

		assertEquals("小红", text(profile, R.id.group_info_content_listview_item_nickname_viewpager_other));
		// 有小孩 is the state a newly registered account is expected to show.
		assertEquals("有小孩", text(profile, R.id.group_info_contickname_viewpagercasretext_other));
		assertEquals("别人眼中的你", text(profile, R.id.grokname_viewpagercasretext_button_other));
		// The settings group shows on the own profile and is GONE on another's, as checked further
		// down.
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
		// Position 1 is the first fan, after the header.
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
		// The button text changes at once, without a wait; the toast comes only with the server's
		// answer.
		assertEquals("已关注", text(profile, R.id.grokname_viewpagercasretext_button_other));
		waitFor(() -> "已关注阿草".equals(ShadowToast.getTextOfLatestToast()));
		// The other user's fans list now holds the viewer, and that row shows no follow button.
		assertEquals(View.GONE, rowButton(list(profile, 2, 1), 0).getVisibility());
		// Reopening reads the counts from the server again, so the fan count is now 1.
		profile = open(profileOf(otherId));
		assertEquals("粉丝 1", title(profile, 2));
		assertEquals("已关注", text(profile, R.id.grokname_viewpagercasretext_button_other));
		// A second click unfollows, and the fans list empties again.
		profile.findViewById(R.id.grokname_viewpagercasretext_button_other).performClick();
		list(profile, 2, 0);

		// a fans row follows back and the following list reloads; its row unfollows and the fans list reloads
		Other_Info_Activity own = open(new Intent());
		Button back = rowButton(list(own, 2, 1), 0);
		assertEquals("+未关注", back.getText().toString());
		back.performClick();
		assertEquals("已关注", back.getText().toString());
		// Following back reloaded the following list, which now holds 阿草.
		Button following = rowButton(list(own, 1, 1), 0);
		assertEquals("已关注", following.getText().toString());
		following.performClick();
		waitFor(() -> "已取消关注阿草".equals(ShadowToast.getTextOfLatestToast()));
		// The row button is rebuilt inside the wait so that it sees the reloaded fans list.
		waitFor(() -> rowButton(list(own, 2, 1), 0).getText().toString().equals("+未关注"));
		Other_Info_Activity again = open(new Intent());
		assertEquals("关注 0", title(again, 1));
		assertEquals("粉丝 1", title(again, 2));
	}

	@Test
	public void ownListsAfterARestartSendTheStoredTokenAndLoadEachPageOnce() {
		String me = register("小紫", PASSWORD);
		String other = register("小橙", PASSWORD);
		String mine = token(me);
		int myId = 0;
		for (int i = 0; i < 12; i++) {
			myId = post(mine, "紫的帖子" + i);
		}
		follow(mine, post(token(other), "橙的帖子"));
		follow(token(other), myId);
		login(me, PASSWORD);
		// With the cookie gone, each list must load with the stored token alone.
		Controller.getInstance().clear(); // a restart: the token is stored, the session cookie is gone
		rows(host(UserCenterFragment_Gz.newInstance(1, 1, 0)), 1);
		rows(host(UserCenterFragment_Fans.newInstance(2, 2, 0)), 1);
		Fragment posts = host(UserCenterFragment_Note.newInstance(0, 2, 0));
		ListView list = rows(posts, 10);

		// the scroll stops twice before page 2 arrives: its rows are added once
		scrollStops(posts);
		scrollStops(posts);
		rows(posts, 12);
		// settle lets late work finish, so the count below would catch a duplicate page that
		// landed afterwards.
		settle();
		assertEquals(12, list.getAdapter().getCount() - 1 - list.getFooterViewsCount());

		// page 1 failed: a stop of the scroll loads no later page into the missing list
		server.down("/SuperList");
		Fragment failed = host(UserCenterFragment_Note.newInstance(0, 2, 0));
		settle();
		scrollStops(failed);
		settle();
		assertNull(((ListView) failed.getView().findViewById(R.id.usercenter_listView)).getAdapter());
	}

	@Test
	public void reloadedFansAndFollowingKeepOneFooterAndPageOnOnceFull() {
		String me = register("小黄", PASSWORD);
		String mine = token(me);
		int myId = post(mine, "黄的帖子");
		String[] others = new String[11];
		int[] ids = new int[11];
		for (int i = 0; i < 11; i++) {
			others[i] = token(register(null, PASSWORD));
			ids[i] = post(others[i], "帖子");
		}
		// The first three users give three following and three fans; the other eight are added
		// later.
		for (int i = 0; i < 3; i++) {
			follow(mine, ids[i]);
			follow(others[i], myId);
		}
		login(me, PASSWORD);
		Fragment fans = host(UserCenterFragment_Fans.newInstance(2, 2, 0));
		Fragment following = host(UserCenterFragment_Gz.newInstance(1, 1, 0));
		ListView fansList = rows(fans, 3);
		ListView followingList = rows(following, 3);

		// each list's reload broadcast: still 3 rows and one footer
		broadcast("android.intent.action.refresh");
		broadcast("android.intent.action.refresh2");
		settle();
		// A reload must not add a second footer to either list.
		assertEquals(1, fansList.getFooterViewsCount());
		assertEquals(1, followingList.getFooterViewsCount());

		// 11 each: a reload shows a full page, and a stop of the scroll loads the next
		for (int i = 3; i < 11; i++) {
			follow(mine, ids[i]);
			follow(others[i], myId);
		}
		broadcast("android.intent.action.refresh");
		broadcast("android.intent.action.refresh2");
		rows(fans, 10);
		rows(following, 10);
		scrollStops(fans);
		scrollStops(following);
		rows(fans, 11);
		rows(following, 11);
	}

	@Test
	public void aRecreatedProfileKeepsItsListsAndChangesPage() {
		String other = register("小青", PASSWORD);
		int otherId = post(token(other), "青的帖子");
		login(register("小白", PASSWORD), PASSWORD);
		// The controller is kept so that the activity can be recreated below.
		ActivityController<Other_Info_Activity> controller = Robolectric.buildActivity(Other_Info_Activity.class, profileOf(otherId)).setup();
		waitFor(() -> ((ViewPager) controller.get().findViewById(R.id.pager_other)).getChildCount() == 3);
		list(controller.get(), 0, 1);
		// After recreate, the pager must again build its three pages and the posts list must load.
		Other_Info_Activity profile = controller.recreate().get();
		waitFor(() -> ((ViewPager) profile.findViewById(R.id.pager_other)).getChildCount() == 3);
		list(profile, 0, 1);
		((ViewPager) profile.findViewById(R.id.pager_other)).setCurrentItem(2);
		// Nobody follows 小青, so the fans page shows no rows.
		list(profile, 2, 0);
	}
}
