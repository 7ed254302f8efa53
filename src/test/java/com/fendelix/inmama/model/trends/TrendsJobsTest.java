/*
 * Robolectric tests of the trends screen and its two list adapters. The end-to-end tests build
 * users, posts and follows through the PeopleTestCase helpers, log in, open ActivityTrends from
 * MainActivity and poll with waitFor until both fragments' ZrcListViews hold the expected rows,
 * since loading is asynchronous. The adapter tests feed Gson-parsed DynamicBean lists straight to
 * Trends_Fragment_Adapter and ChatAdapter to check binding and view recycling by view type. The
 * list and rows helpers find a page's list and count only its data rows.
 */
package com.fendelix.inmama.model.trends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.inmama.MainActivity;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.model.content.Group_Info_Content_Activity;
import com.fendelix.inmama.model.usercenter.PeopleTestCase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import zrc.widget.ZrcListView;

/** Trends from the main screen: what friends did, what concerns me, following back, opening the talk. */
public class TrendsJobsTest extends PeopleTestCase {

	/**
	 * Pages are indexed in the order the fragment manager returns them, and the lookup reaches the
	 * fragment's view, so call it only after waiting for both fragments to exist.
	 */
	private static ZrcListView list(ActivityTrends trends, int page) {
		return (ZrcListView) trends.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.zListView2);
	}

	/**
	 * Returns -1 before an adapter is set, so a wait for 0 rows cannot pass early. Headers and
	 * footers are subtracted: for example, an adapter count of 4 with one header and one footer
	 * gives 2 rows.
	 */
	private static int rows(ZrcListView list) {
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void trendsFollowBackOpenTheTalkRefreshAndLoadMore() {
		String me = register("妈妈甲", PASSWORD);
		String other = register("妈妈乙", PASSWORD);
		String ot = token(other);
		follow(ot, post(token(me), "甲的帖子"));
		post(ot, "乙的帖子");
		login(me, PASSWORD);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_trends).performClick();
		ActivityTrends trends = next(main, ActivityTrends.class);
		// Expects page 0 to be empty and page 1 to hold two trends; the list variables below are
		// only taken once this holds.
		waitFor(() -> trends.getSupportFragmentManager().getFragments().size() == 2 && rows(list(trends, 0)) == 0
				&& rows(list(trends, 1)) == 2);
		ZrcListView friends = list(trends, 0), mine = list(trends, 1);
		// The empty placeholder is a sibling of the list, so it is looked up through the list's
		// parent.
		assertEquals(View.VISIBLE, ((View) friends.getParent()).findViewById(R.id.llEmpty).getVisibility());

		// mine: 乙 started following me; following back reloads the friends tab through its broadcast
		View followed = mine.getAdapter().getView(1, null, mine);
		assertEquals("开始关注你了哦！", ((TextView) followed.findViewById(R.id.trends_adapter_item_action2)).getText().toString());
		Button back = (Button) followed.findViewById(R.id.trends_adapter_item_layout_enter2);
		assertEquals("+未关注", back.getText().toString());
		back.performClick();
		assertEquals("已关注", back.getText().toString());
		// The button text changes at once, but the friends reload and the toast arrive later, so
		// they are polled.
		waitFor(() -> rows(friends) == 2 && "已关注妈妈乙".equals(ShadowToast.getTextOfLatestToast()));

		Button see = (Button) friends.getAdapter().getView(1, null, friends).findViewById(R.id.trends_adapter_item_layout_enter2);
		assertEquals("查看", see.getText().toString());
		see.performClick();
		// The talk is checked against the server: the intent's _id is looked up on /talk, whose
		// first result must carry the title of the other user's post.
		Intent talk = started(trends, Group_Info_Content_Activity.class);
		assertEquals("动态", talk.getStringExtra("_title"));
		assertEquals("乙的帖子", json("GET", "/talk", "talkId", talk.getStringExtra("_id")).getAsJsonArray("result").get(0).getAsJsonObject().get("talkTitle").getAsString());

		// pull to refresh gives a page of ten; reaching the end loads the rest
		for (int i = 0; i < 10; i++) {
			// With the earlier two rows, these ten posts make twelve trends. The first refreshed
			// page shows ten, and loading more adds the remaining two.
			post(ot, "更多" + i);
		}
		friends.refresh();
		waitFor(() -> rows(friends) == 10);
		// Selecting position 10 reaches the end of the list, which triggers loading more.
		friends.setSelection(10);
		waitFor(() -> {
			// Each poll advances the main looper by 20 ms so that delayed callbacks posted by the
			// list can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return rows(friends) == 12;
		});
	}

	/** The row's name field, whichever layout the row has. */
	private static String name(View row) {
		// The ids are tried in order and the first one the row contains is read.
		for (int id : new int[] { R.id.trends_adapter_item_name31, R.id.trends_adapter_item_name1, R.id.trends_adapter_item_name41 }) {
			if (row.findViewById(id) != null) {
				return ((TextView) row.findViewById(id)).getText().toString();
			}
		}
		// A null result makes the assertion fail for rows that have none of these fields.
		return null;
	}

	@Test
	public void rowsRecycledByViewTypeShowTheirOwnTrend() {
		// The seven beans cover type_id 1 to 4, and one type-3 bean has me set, so rows of the
		// same type differ in content.
		List<DynamicBean> beans = new Gson().fromJson("[{type_id:1,userName1:'A'},{type_id:2,userName1:'B'},"
				+ "{type_id:3,userName1:'C',userName2:'X'},{type_id:4,userName1:'D',coterieName:'Y'},{type_id:1,userName1:'E'},"
				+ "{type_id:4,userName1:'F',coterieName:'Z'},{type_id:3,me:1,userName1:'G'}]", new TypeToken<ArrayList<DynamicBean>>() {}.getType());
		Trends_Fragment_Adapter adapter = new Trends_Fragment_Adapter(RuntimeEnvironment.getApplication(), beans,
				new Handler(Looper.getMainLooper()));
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		for (int p = 0; p < beans.size(); p++) {
			// For every pair of positions with the same view type, q's row is recycled for p. For
			// example, A at position 0 drawn into E's row must show A.
			for (int q = 0; q < beans.size(); q++) {
				if (adapter.getItemViewType(p) == adapter.getItemViewType(q)) {
					View row = adapter.getView(p, adapter.getView(q, null, parent), parent);
					assertEquals(p + " in the view of " + q, beans.get(p).getUserName1(), name(row));
				}
			}
		}
	}

	@Test
	public void aFailedRefreshKeepsTheRowsShown() {
		String me = register("妈妈丙", PASSWORD);
		follow(token(me), post(token(register("妈妈丁", PASSWORD)), "丁的帖子"));
		login(me, PASSWORD);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The stored token is overwritten after login, so later requests carry a stale token.
		prefs().edit().putString("token", "过期").commit();
		main.findViewById(R.id.main_trends).performClick();
		ActivityTrends trends = next(main, ActivityTrends.class);
		waitFor(() -> trends.getSupportFragmentManager().getFragments().size() == 2 && rows(list(trends, 0)) == 1
				&& rows(list(trends, 1)) == 1);
		// without its session the stale token gets a 401
		Controller.getInstance().clear();
		// Both pages must show the failure text in their first adapter row while keeping their
		// single data row.
		for (int page = 0; page < 2; page++) {
			ZrcListView list = list(trends, page);
			list.refresh();
			waitFor(() -> "刷新失败".equals(((TextView) list.getAdapter().getView(0, null, list)).getText().toString()));
			assertEquals(1, rows(list));
		}
	}

	@Test
	public void chatAdapterBindsWriteRowsAndRecyclesGroupRows() {
		List<DynamicBean> beans = new Gson().fromJson("[{type_id:1,userName1:'A',talkId:7},{type_id:4,coterieName:'Y'},"
				+ "{type_id:4,coterieName:'Z'}]", new TypeToken<ArrayList<DynamicBean>>() {}.getType());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ChatAdapter adapter = new ChatAdapter(activity, beans, new Handler(Looper.getMainLooper()));
		ListView parent = new ListView(activity);
		// A type_id 4 bean maps to view type 3 in this adapter.
		assertEquals(3, adapter.getItemViewType(1));
		View write = adapter.getView(0, null, parent);
		assertEquals("发表了一篇帖子", ((TextView) write.findViewById(R.id.trends_adapter_item_action2)).getText().toString());
		write.findViewById(R.id.trends_adapter_item_layout_enter2).performClick();
		assertEquals("7", started(activity, Group_Info_Content_Activity.class).getStringExtra("_id"));
		// The row built for Y is reused for Z and must show Z's group name.
		View group = adapter.getView(2, adapter.getView(1, null, parent), parent);
		assertEquals("Z", ((TextView) group.findViewById(R.id.search_listview_title)).getText().toString());
	}
}
