/*
 * Exercises the coterie screens against the test backend: the My coteries grid and the essence and
 * topics tabs of MainActivity, a coterie's talk list, the coterie manager and the category
 * selection. Most tests first call login(), which registers a new user in a cleared Controller
 * session. They seed data on the server with call and post, build activities with Robolectric, and
 * poll with waitFor until the server's replies have reached the views. Helpers read state back
 * from views: shown and rows read the My coteries list, while section, joinedCells and tapCell
 * read the manager adapter's maps through their "target" and "name" keys. The refresh tests use
 * workersDone to hold a worker's reply in the main looper's queue while a row is tapped.
 */
package com.fendelix.inmama.model.note;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.inmama.BackendTestCase;
import com.fendelix.inmama.MainActivity;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.model.content.Group_Info_Content_Activity;
import com.fendelix.inmama.model.content.Group_Info_Content_List_Activity;
import com.fendelix.inmama.model.content.Talk;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.manger.BangSelectionActivity;
import com.fendelix.inmama.model.manger.Coteries;
import com.fendelix.inmama.model.manger.Group_Note_Manager_Activity;
import com.fendelix.inmama.util.note.GroupManagerUtil;

import zrc.widget.ZrcListView;

/** Coterie jobs: my coteries, open a coterie, join and quit, reorder, essence, topics. */
public class CoterieJobsTest extends BackendTestCase {

	/**
	 * CELLS and NAMES are parallel arrays: index j is the j-th cell of a My coteries row and the
	 * name view inside that cell, so a row holds at most four coteries.
	 */
	static final int[] CELLS = { R.id.content_group_list_item_layout_one, R.id.content_group_list_item_layout_two,
			R.id.content_group_list_item_layout_three, R.id.content_group_list_item_layout_four };
	static final int[] NAMES = { R.id.content_group_list_item_text_one, R.id.content_group_list_item_text_two,
			R.id.content_group_list_item_text_three, R.id.content_group_list_item_text_four };

	/** Registers a new user in a fresh session: the Controller's cookies (an earlier user's) cleared first. */
	static String register() {
		// Without the clear, registration would run in the session of the user from the previous
		// test.
		Controller.getInstance().clear();
		return register("妈妈", PASSWORD);
	}

	/** A new user, in a fresh session, logged in through the app. */
	static void login() {
		// The app logs in with the same PASSWORD that the registration set.
		login(register(), PASSWORD);
	}

	static void join(int... ids) throws IOException {
		for (int id : ids) {
			// Joins each coterie on the server directly, bypassing the UI. A reply other than 200
			// fails the test at that id.
			assertEquals(200, call(null, Request.Method.POST, "/coterieNotice", "coterieId", "" + id).code);
		}
	}

	/** The names the My coteries grid shows, row by row. */
	static List<String> shown(ListView grid) {
		List<String> names = new ArrayList<String>();
		// Only the children laid out on screen are read, so rows scrolled out of view are not
		// counted.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			// The loop stops at the first cell a row lacks and skips hidden cells. Five coteries
			// give a full row of four, then a row with one visible cell and three hidden ones, so
			// five names are returned.
			for (int j = 0; j < 4 && row.findViewById(CELLS[j]) != null; j++) {
				if (row.findViewById(CELLS[j]).getVisibility() == View.VISIBLE) {
					names.add(((TextView) row.findViewById(NAMES[j])).getText().toString());
				}
			}
		}
		return names;
	}

	static int rows(ListView list) {
		// The list wraps its data adapter in a HeaderViewListAdapter for the refresh header and
		// load-more footer, so the wrapped count gives data rows only. Before the first load there
		// is no adapter, so the result is 0.
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static void pullDown(View list) {
		// The gesture is a 180-pixel downward drag at x=100: DOWN at y=20, MOVE at 60 and 120, UP
		// at 200, with events 20 ms apart, which triggers pull-to-refresh.
		long t = SystemClock.uptimeMillis();
		float[] ys = { 20, 60, 120, 200 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
		}
	}

	/** Taps the manager cell of a coterie; the reply moves it to the other section. */
	static void tapCell(GridView grid, String name) {
		// Each item is a map whose "target" is a Coteries for real cells and null for headers and
		// fillers.
		Group_Note_Manager_Adapter a = (Group_Note_Manager_Adapter) grid.getAdapter();
		for (int p = 0; p < a.getCount(); p++) {
			Object target = a.getItem(p).get("target");
			if (target != null && ((Coteries) target).getCoterieName().equals(name)) {
				// Child indexes count from the first visible cell, so position p maps to child p
				// minus getFirstVisiblePosition.
				grid.performItemClick(grid.getChildAt(p - grid.getFirstVisiblePosition()), p, p);
				return;
			}
		}
		fail(name + " not in the manager");
	}

	/** Section of a coterie in the manager: "已关注" or "未关注". */
	static String section(GridView grid, String name) {
		// For a cell map, "name" holds the section label, not the coterie name. The method returns
		// null when no cell carries the given coterie name.
		for (Map<String, Object> m : ((Group_Note_Manager_Adapter) grid.getAdapter()).getAllList()) {
			if (m.get("target") != null && ((Coteries) m.get("target")).getCoterieName().equals(name)) {
				return (String) m.get("name");
			}
		}
		return null;
	}

	@Test
	public void myCoteriesShowsJoinedFourToARowEmptyViewPullToRefreshAndTheHint() throws IOException {
		// A new user with nothing joined gets the empty view instead of the list, plus the hint;
		// tapping the hint hides it.
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View empty = main.findViewById(R.id.empty_view);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.zListView2).getVisibility());
		View hint = main.findViewById(R.id.hint_2);
		assertEquals(View.VISIBLE, hint.getVisibility());
		hint.performClick();
		assertEquals(View.GONE, hint.getVisibility());

		// A second new user joins five coteries. The hint stays hidden in this new MainActivity,
		// so dismissing it outlasts the activity.
		login();
		join(1, 2, 4, 5, 7);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.hint_2).getVisibility());
		ListView grid = (ListView) main.findViewById(R.id.zListView2);
		// Five coteries fill two rows (four and one), named in the order of ids 1, 2, 4, 5 and 7.
		waitFor(() -> rows(grid) == 2);
		assertEquals(List.of("时尚辣妈", "美妆护肤", "备孕交流", "孕期日记", "宝宝辅食"), shown(grid));
		// The join happens on the server after the grid has loaded, so only the pull-to-refresh
		// can bring in the sixth name.
		join(12);
		pullDown(grid);
		waitFor(() -> shown(grid).size() == 6);
		assertEquals("亲子旅行", shown(grid).get(5));
	}

	@Test
	public void managerJoinsAndQuitsAndMyCoteriesShowsTheChangeEachTime() throws IOException {
		// The user is registered but not logged in through the app, so MainActivity opens the
		// login screen.
		String phone = register();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView grid = (ListView) main.findViewById(R.id.zListView2);
		// not logged in: My coteries opens the login screen
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = next(main);
		assertEquals(LoginRegisterActivity.class.getName(), intent.getComponent().getClassName());
		Activity loginScreen = Robolectric.buildActivity(LoginRegisterActivity.class, intent).setup().get();
		((TextView) loginScreen.findViewById(R.id.username_input)).setText(phone);
		((TextView) loginScreen.findViewById(R.id.password_input)).setText(PASSWORD);
		loginScreen.findViewById(R.id.btn_login).performClick();
		waitFor(loginScreen::isFinishing);

		// Consumes the other activities started so far, so the next call to next returns the
		// manager's intent.
		while (next(main) != null) {
		}
		// taps in the manager, then what My coteries shows once it is left
		String[][][] steps = { { { "美妆护肤", "早教启蒙" }, { "美妆护肤", "早教启蒙" } }, { { "美妆护肤" }, { "早教启蒙" } } };
		for (String[][] step : steps) {
			main.findViewById(R.id.group_manager_btn).performClick();
			intent = next(main);
			assertEquals(Group_Note_Manager_Activity.class.getName(), intent.getComponent().getClassName());
			Activity manager = Robolectric.buildActivity(Group_Note_Manager_Activity.class, intent).setup().get();
			GridView cells = (GridView) manager.findViewById(R.id.dragGridView);
			waitFor(() -> cells.getAdapter() != null && cells.getAdapter().getCount() > 0);
			for (String name : step[0]) {
				// The section is read before the tap; the wait ends when the server's reply has
				// moved the cell to the other section.
				String before = section(cells, name);
				tapCell(cells, name);
				waitFor(() -> !before.equals(section(cells, name)));
			}
			manager.findViewById(R.id.group_info_TitleBtnLeft).performClick();
			assertTrue(manager.isFinishing());
			// List.of on the String[] spreads its elements, so the comparison is against the
			// expected names in order.
			waitFor(() -> shown(grid).equals(List.of(step[1])));
		}
	}

	static void post(int coterie, String title) throws IOException {
		// Creates a talk in the given coterie as the current session user; any reply other than
		// 200 fails the test.
		assertEquals(200, call(null, Request.Method.POST, "/coterieTalks", "coterieId", "" + coterie, "talkTitle", title,
				"firstReplyContent", "内容" + title, "imgBack", "0").code);
	}

	static String title(View row) {
		return ((TextView) row.findViewById(R.id.fragment_note_adapter_layout2_title)).getText().toString();
	}

	/** Scrolls to the end of a list, which brings its load-more footer into view. */
	static void toEnd(ListView list) {
		// With the header at position 0 and the footer last, getCount minus 2 is the last data
		// row.
		list.setSelection(list.getCount() - 2);
	}

	/** Taps the cell of a coterie in My coteries and opens the page it starts. */
	static Group_Info_Content_List_Activity open(MainActivity main, String name) {
		ListView grid = (ListView) main.findViewById(R.id.zListView2);
		// Waits until the coterie is shown, clicks every laid-out cell with that name, then takes
		// the activity the click started.
		waitFor(() -> shown(grid).contains(name));
		for (int i = 0; i < grid.getChildCount(); i++) {
			for (int j = 0; j < 4; j++) {
				View cell = grid.getChildAt(i).findViewById(CELLS[j]);
				if (cell != null && name.equals(((TextView) cell.findViewById(NAMES[j])).getText().toString())) {
					cell.performClick();
				}
			}
		}
		Intent intent = next(main);
		assertEquals(Group_Info_Content_List_Activity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Group_Info_Content_List_Activity.class, intent).setup().get();
	}

	@Test
	public void openACoterieShowsItsNameJoinStateAndTalksAndLoadsMorePastTen() throws IOException {
		login();
		join(8);
		// Twelve talks go into coterie 8. The first page holds ten, newest first, so row 1 (right
		// after the header) is 早教第12帖.
		for (int i = 1; i <= 12; i++) {
			post(8, "早教第" + i + "帖");
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Group_Info_Content_List_Activity page = open(main, "早教启蒙");
		assertEquals("早教启蒙", ((TextView) page.findViewById(R.id.group_info_samll_title)).getText().toString());
		assertEquals("已加入", ((TextView) page.findViewById(R.id.group_info_join_button)).getText().toString());
		ListView talks = (ListView) page.findViewById(R.id.zListView_fragment_note);
		waitFor(() -> rows(talks) == 10 && talks.getChildCount() > 1);
		assertEquals("早教第12帖", title(talks.getChildAt(1)));
		// Scrolls again until load-more has brought the rest.
		waitFor(() -> {
			// Each poll scrolls to the end again, because a load-more only runs when the footer
			// comes into view; the last data row is the child just before the footer.
			toEnd(talks);
			return rows(talks) >= 12 && title(talks.getChildAt(talks.getChildCount() - 2)).startsWith("早教第1帖");
		});

		// Position 1, since the header takes position 0. The started talk page receives the
		// coterie name as "_title".
		talks.performItemClick(talks.getChildAt(1), 1, 0);
		Intent intent = next(page);
		assertEquals(Group_Info_Content_Activity.class.getName(), intent.getComponent().getClassName());
		assertEquals("早教启蒙", intent.getStringExtra("_title"));
	}

	/** The page of the i-th coterie of the catalogue, opened as a logged-in user. */
	static ListView coteriePage(int i) throws IOException {
		// Category "-1" returns the catalogue; the chosen entry is passed to the page in the
		// "coteries" extra, as the app itself would open it.
		Coteries c = call(Coteries.class, Request.Method.GET, "/coteries", "category", "-1").dataList.get(i);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Group_Info_Content_List_Activity.class).putExtra("coteries", c);
		return (ListView) Robolectric.buildActivity(Group_Info_Content_List_Activity.class, intent).setup().get()
				.findViewById(R.id.zListView_fragment_note);
	}

	@Test
	public void aStoredTokenLoadsTheCoteriesPageOnce() throws IOException {
		login();
		ListView talks = coteriePage(8);
		waitFor(() -> talks.getAdapter() != null
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-")));
		assertEquals(1, ShadowLog.getLogsForTag("Controller").stream().filter(l -> l.msg.contains("/coterieTalks?")).count());
	}

	@Test
	public void aNetworkErrorOnTheCoteriesPageEndsLoadMoreAndTheRefreshAndSaysSo() throws IOException {
		login();
		// Eleven talks fill the first page of ten and leave more for a load-more to fetch.
		for (int i = 1; i <= 11; i++) {
			post(9, "断网第" + i + "帖");
		}
		ListView talks = coteriePage(8);
		waitFor(() -> rows(talks) == 10);
		// Position 0 of the wrapping adapter is the refresh header and the last position is the
		// load-more footer. Both are kept so their texts can be checked after the failures.
		TextView header = (TextView) talks.getAdapter().getView(0, null, talks);
		TextView footer = (TextView) talks.getAdapter().getView(talks.getCount() - 1, null, talks);
		String error = talks.getContext().getString(R.string.common_network_error);
		// With the talk list's endpoint down, scrolling to the end makes the load-more fail with
		// the network-error toast, and the footer text is emptied.
		server.down("/coterieTalks");
		waitFor(() -> {
			toEnd(talks);
			return error.equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals("", footer.getText().toString());
		// Resetting ensures the next match comes from the refresh, not from the earlier load-more.
		ShadowToast.reset();
		((ZrcListView) talks).refresh();
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		// A failed refresh shows 刷新失败 in the header and keeps the ten rows already loaded.
		assertEquals("刷新失败", header.getText().toString());
		assertEquals(10, rows(talks));
	}

	static boolean joined(String name) throws IOException {
		// Category "0" with noticed=true lists the coteries the session user has joined; the match
		// is by name.
		for (Coteries c : call(Coteries.class, Request.Method.GET, "/coteries", "category", "0", "noticed", "true").dataList) {
			if (c.getCoterieName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void joinAndQuitOnACoteriesPageAndByCategoryFromTheTitleBarButton() throws IOException {
		login();
		join(3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Group_Info_Content_List_Activity page = open(main, "潮流穿搭");
		TextView button = (TextView) page.findViewById(R.id.group_info_join_button);
		// The join button toggles between 已加入 and 未加入, and the server is asked after each toggle
		// to confirm the change.
		button.performClick();
		waitFor(() -> button.getText().toString().equals("未加入"));
		assertFalse(joined("潮流穿搭"));
		button.performClick();
		waitFor(() -> button.getText().toString().equals("已加入"));
		assertTrue(joined("潮流穿搭"));

		// The right title button shows on the My coteries tab; the essence and topics tests check
		// that it is hidden there.
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivTitleBtnRigh).getVisibility());
		main.findViewById(R.id.ivTitleBtnRigh).performClick();
		Intent intent = next(main);
		assertEquals(BangSelectionActivity.class.getName(), intent.getComponent().getClassName());
		Activity bang = Robolectric.buildActivity(BangSelectionActivity.class, intent).setup().get();
		ExpandableListView lv = (ExpandableListView) bang.findViewById(R.id.lv);
		// Four collapsed groups at first. Expanding group 0 adds its three children at positions 1
		// to 3, which gives seven rows.
		waitFor(() -> lv.getChildCount() == 4);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		waitFor(() -> lv.getChildCount() == 7);
		View child = lv.getChildAt(3);
		assertEquals("潮流穿搭", ((TextView) child.findViewById(R.id.talk_title)).getText().toString());
		// A selected check image marks a joined coterie; tapping a child row toggles its join
		// state on the server.
		assertTrue(child.findViewById(R.id.check_image).isSelected());
		lv.performItemClick(child, 3, 0);
		waitFor(() -> !child.findViewById(R.id.check_image).isSelected());
		assertFalse(joined("潮流穿搭"));
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		waitFor(() -> lv.getChildAt(1).findViewById(R.id.check_image).isSelected());
		assertTrue(joined("时尚辣妈"));
	}

	@Test
	public void theCategoriesChangeTheListOnlyWhenTheListIsTold() throws Exception {
		login();
		// The activity is created but not resumed, so the list is not yet laid out.
		ExpandableListView lv = (ExpandableListView) Robolectric.buildActivity(BangSelectionActivity.class).create().get()
				.findViewById(R.id.lv);
		// the categories have come in and wait for the main thread
		shadowOf(Looper.getMainLooper()).idle();
		// Waits up to 750 × 20 ms = 15 s for something to be posted to the main looper, meaning
		// the categories have arrived and wait there unhandled.
		for (int i = 0; i < 750 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		// a list view lays out the rows it was told of; an adapter that has more makes it throw
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		waitFor(() -> lv.getCount() == 4);
	}

	static void touch(View v, int action, View at) {
		// The event is placed at the centre of at, in v's coordinates, because at's left and top
		// are relative to its parent v.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.getLeft() + at.getWidth() / 2f,
				at.getTop() + at.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static List<String> joinedCells(GridView grid) {
		List<String> names = new ArrayList<String>();
		// Collects the names of the "已关注" cells in adapter order.
		for (Map<String, Object> m : ((Group_Note_Manager_Adapter) grid.getAdapter()).getAllList()) {
			if (m.get("target") != null && "已关注".equals(m.get("name"))) {
				names.add(((Coteries) m.get("target")).getCoterieName());
			}
		}
		return names;
	}

	@Test
	public void dragReordersJoinedCellsAndLeavingSavesTheSetThatPutsThemFirstInMyCoteries() throws IOException {
		login();
		join(4, 5, 6);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView grid = (ListView) main.findViewById(R.id.zListView2);
		waitFor(() -> shown(grid).size() == 3);
		main.findViewById(R.id.group_manager_btn).performClick();
		Activity manager = Robolectric.buildActivity(Group_Note_Manager_Activity.class, next(main)).setup().get();
		GridView cells = (GridView) manager.findViewById(R.id.dragGridView);
		waitFor(() -> cells.getAdapter() != null && cells.getChildCount() > 6);
		assertEquals(List.of("备孕交流", "孕期日记", "产后恢复"), joinedCells(cells));

		// Pressing child 4 (备孕交流 here), holding past the long-press timeout, then moving over
		// children 5 and 6 and releasing drags the first joined cell to the end.
		touch(cells, MotionEvent.ACTION_DOWN, cells.getChildAt(4));
		// Advancing the looper clock by the long-press timeout plus 10 ms lets the pending
		// long-press callback run, which starts the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
		touch(cells, MotionEvent.ACTION_MOVE, cells.getChildAt(5));
		touch(cells, MotionEvent.ACTION_MOVE, cells.getChildAt(6));
		touch(cells, MotionEvent.ACTION_UP, cells.getChildAt(6));
		assertEquals(List.of("孕期日记", "产后恢复", "备孕交流"), joinedCells(cells));

		manager.findViewById(R.id.group_info_TitleBtnLeft).performClick();
		// Leaving the manager saves the joined ids as a set, which keeps no order.
		assertEquals(Set.of("4", "5", "6"), main.getSharedPreferences("group_manager", Context.MODE_PRIVATE).getStringSet("heart_group_info", null));
		join(1);
		waitFor(() -> shown(grid).size() == 4);
		// After the new join, the saved ids 4, 5 and 6 come first, in id order, and coterie 1
		// follows them. The drag order itself is not what the list shows.
		assertEquals(List.of("备孕交流", "孕期日记", "产后恢复", "时尚辣妈"), shown(grid));
	}

	static String talkTitle(String talkId) throws IOException {
		// Reads page 1 of the talk and returns the title of its first entry.
		return call(Talk.class, Request.Method.GET, "/talk", "talkId", talkId, "page", "1").dataList.get(0).getTalkTitle();
	}

	static Fragment page(FragmentManager fm, int pager, int position) {
		// FragmentPagerAdapter tags each page fragment as "android:switcher:<pager
		// id>:<position>", so this finds the fragment behind a pager position.
		return fm.findFragmentByTag("android:switcher:" + pager + ":" + position);
	}

	@Test
	public void essenceHasFiveCategoryTabsEachListingItsTalksWithLoadMoreAndARowOpensTheTalk() throws IOException {
		login();
		for (int i = 1; i <= 11; i++) {
			post(2, "护肤心得" + i);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup mainTabs = (ViewGroup) main.findViewById(R.id.main_fixed_tab);
		// Main tab 1 is essence; the right title button is hidden there.
		mainTabs.getChildAt(1).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.ivTitleBtnRigh).getVisibility());
		Fragment essence = page(main.getSupportFragmentManager(), R.id.pager, 1);
		ViewPager pager = (ViewPager) essence.getView().findViewById(R.id.reference_pager);
		ViewGroup tabs = (ViewGroup) essence.getView().findViewById(R.id.reference_fixed_tab);
		// Essence has five category tabs. Tapping the second one, 潮妈, moves the inner pager to
		// item 1.
		assertEquals(5, tabs.getChildCount());
		assertEquals("潮妈", ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		ListView talks = (ListView) page(essence.getChildFragmentManager(), R.id.reference_pager, 1).getView()
				.findViewById(R.id.zListView_fragment_note);
		waitFor(() -> rows(talks) == 10 && talks.getChildCount() > 2);
		waitFor(() -> {
			toEnd(talks);
			return rows(talks) > 10;
		});

		// Selecting position 2 makes child 0 that row. The talk fetched by the intent's "_id" must
		// carry the title that row shows.
		talks.setSelection(2);
		waitFor(() -> talks.getFirstVisiblePosition() == 2);
		talks.performItemClick(talks.getChildAt(0), 2, 0);
		Intent intent = next(main);
		assertEquals(Group_Info_Content_Activity.class.getName(), intent.getComponent().getClassName());
		// From essence, "_title" is the category name rather than a coterie name.
		assertEquals("潮妈", intent.getStringExtra("_title"));
		assertEquals(title(talks.getChildAt(0)), talkTitle(intent.getStringExtra("_id")));
	}

	@Test
	public void topicsListsAllTalksNewestFirstRefreshesLoadsMoreAndARowOpensTheTalk() throws IOException {
		login();
		for (int i = 1; i <= 11; i++) {
			post(10, "家居话题" + i);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_fixed_tab);
		tabs.getChildAt(2).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.ivTitleBtnRigh).getVisibility());
		Fragment topics = page(main.getSupportFragmentManager(), R.id.pager, 2);
		ListView first = (ListView) topics.getView().findViewById(R.id.zListView_fragment_note);
		// Topics lists all talks newest first, so row 1 must be 家居话题11.
		waitFor(() -> rows(first) == 10 && first.getChildCount() > 1 && title(first.getChildAt(1)).equals("家居话题11"));
		// back from My coteries the page gets a new view
		tabs.getChildAt(0).performClick();
		waitFor(() -> topics.getView() == null);
		tabs.getChildAt(2).performClick();
		ListView talks = (ListView) topics.getView().findViewById(R.id.zListView_fragment_note);
		post(10, "家居话题12");
		pullDown(talks);
		// A pull-to-refresh after the new post brings 家居话题12 to the top.
		waitFor(() -> talks.getChildCount() > 1 && title(talks.getChildAt(1)).equals("家居话题12"));
		waitFor(() -> {
			toEnd(talks);
			return rows(talks) > 10;
		});

		talks.setSelection(1);
		waitFor(() -> talks.getFirstVisiblePosition() == 1);
		talks.performItemClick(talks.getChildAt(0), 1, 0);
		Intent intent = next(main);
		assertEquals(Group_Info_Content_Activity.class.getName(), intent.getComponent().getClassName());
		// Here "_title" is 家居生活, the name of the coterie the talk was posted in.
		assertEquals("家居生活", intent.getStringExtra("_title"));
		assertEquals("家居话题12", talkTitle(intent.getStringExtra("_id")));
	}

	/** Waits for the app's own threads to end without running the main looper, so their answers wait in its queue. */
	static void workersDone() throws InterruptedException {
		// Sleeps in 20 ms steps for up to 15 s while a thread named "Thread-…" is alive. The
		// looper is not run meanwhile.
		for (int i = 0; i < 750 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-")); i++) {
			Thread.sleep(20);
		}
	}

	/** The title a talk row shows, in the opening-post layout or the reply one. */
	static String rowTitle(View row) {
		View t = row.findViewById(R.id.fragment_note_adapter_layout2_title);
		// Rows without the layout2 title fall back to the fragment_note_adapter_text_buk view.
		return ((TextView) (t != null ? t : row.findViewById(R.id.fragment_note_adapter_text_buk))).getText().toString();
	}

	/**
	 * Posts a talk and refreshes the list, then taps its first talk row while the answer is in and not yet handled:
	 * the talk opened is the one shown.
	 */
	static void tapDuringRefresh(Activity from, ListView talks, Runnable pull, int coterie, String title) throws Exception {
		// Settles the list first, so the recorded title is the one really on screen.
		workersDone();
		shadowOf(Looper.getMainLooper()).idle();
		String shown = rowTitle(talks.getChildAt(1));
		post(coterie, title);
		pull.run();
		// Idling runs the pull's handling, which starts the refresh. The second workersDone lets
		// the reply arrive while it stays queued, so the tap sees the old rows, and the talk it
		// opens must be the one shown.
		shadowOf(Looper.getMainLooper()).idle();
		workersDone();
		talks.performItemClick(talks.getChildAt(1), 1, 0);
		assertEquals(shown, talkTitle(next(from).getStringExtra("_id")));
	}

	@Test
	public void essenceAndTopicsRowsTappedDuringARefreshOpenTheTalkShownAndAFailedLoadMoreSaysSo() throws Exception {
		login();
		for (int i = 1; i <= 11; i++) {
			post(5, "孕期记录" + i);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup mainTabs = (ViewGroup) main.findViewById(R.id.main_fixed_tab);
		mainTabs.getChildAt(1).performClick();
		Fragment essence = page(main.getSupportFragmentManager(), R.id.pager, 1);
		((ViewGroup) essence.getView().findViewById(R.id.reference_fixed_tab)).getChildAt(2).performClick();
		ListView talks = (ListView) page(essence.getChildFragmentManager(), R.id.reference_pager, 2).getView()
				.findViewById(R.id.zListView_fragment_note);
		waitFor(() -> rows(talks) == 10 && talks.getChildCount() > 2 && rowTitle(talks.getChildAt(1)).equals("孕期记录11"));
		tapDuringRefresh(main, talks, () -> pullDown(talks), 5, "孕期记录12");
		// Once the looper runs, the queued refresh puts the new talk at the top.
		waitFor(() -> rowTitle(talks.getChildAt(1)).equals("孕期记录12"));
		// With the list endpoint down, the load-more fails with this toast.
		server.down("/SuperList");
		waitFor(() -> {
			toEnd(talks);
			return "网络异常，加载失败".equals(ShadowToast.getTextOfLatestToast());
		});
		server.down();

		mainTabs.getChildAt(2).performClick();
		ListView topics = (ListView) page(main.getSupportFragmentManager(), R.id.pager, 2).getView()
				.findViewById(R.id.zListView_fragment_note);
		waitFor(() -> rows(topics) == 10 && topics.getChildCount() > 2);
		tapDuringRefresh(main, topics, () -> pullDown(topics), 5, "孕期记录13");
	}

	@Test
	public void topicsBackRefreshesLoadsMoreAndEndsBothOnANetworkError() throws Exception {
		login();
		for (int i = 1; i <= 11; i++) {
			post(6, "产后话题" + i);
		}
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The fragment is hosted alone in a plain FragmentActivity. commitNow makes its view
		// available right away.
		Fragment back = new Group_Note_Fragment_Topics_Back();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, back).commitNow();
		View pull = back.getView().findViewById(R.id.pull_list);
		ListView talks = (ListView) pull.findViewById(R.id.zListView_fragment_note);
		waitFor(() -> rows(talks) == 10 && talks.getChildCount() > 2 && rowTitle(talks.getChildAt(1)).equals("产后话题11"));
		// The drag goes to the pull_list container, not the list: from y=0 to 300, held at 300 for
		// one more move, then released.
		Runnable pullDown = () -> {
			int[] ys = { 0, 40, 160, 300, 300 };
			for (int i = 0; i < ys.length; i++) {
				touchAt(pull, i == 0 ? MotionEvent.ACTION_DOWN : i < ys.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, ys[i]);
			}
		};
		// Child 0 is the header TextView, whose text follows the refresh state.
		TextView header = (TextView) talks.getChildAt(0);
		workersDone();
		shadowOf(Looper.getMainLooper()).idle();
		server.down("/SuperList");
		pullDown.run();
		// Right after release the header reads 正在刷新...; the failed request brings it back to 下拉刷新
		// and shows the network-error toast.
		assertEquals("正在刷新...", header.getText().toString());
		waitFor(() -> "下拉刷新".equals(header.getText().toString()));
		assertEquals("网络异常，加载失败", ShadowToast.getTextOfLatestToast());
		server.down();
		tapDuringRefresh(host, talks, pullDown, 6, "产后话题12");
		waitFor(() -> "下拉刷新".equals(header.getText().toString()));

		// The load-more now fails too. It raises the test's second toast, after the first from the
		// failed refresh, and the footer returns to 加载更多.
		server.down("/SuperList");
		waitFor(() -> {
			toEnd(talks);
			return ShadowToast.shownToastCount() == 2;
		});
		TextView footer = (TextView) talks.getChildAt(talks.getChildCount() - 1);
		assertEquals("加载更多", footer.getText().toString());
	}

	static void touchAt(View v, int action, float y) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void leavingTheCoteriePagesBeforeTheirListsArriveDropsTheLateAnswers() throws Exception {
		login();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewGroup) main.get().findViewById(R.id.main_fixed_tab)).getChildAt(2).performClick();
		main.pause().stop().destroy();
		// Two rounds of waiting and idling let the late answers, and anything they start, reach
		// the destroyed pages; the test passes as long as nothing throws.
		for (int i = 0; i < 2; i++) {
			workersDone();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void talkRowsShowTheTalkersAvatar() throws IOException {
		CoterieTalks talk = new CoterieTalks();
		// The first coterie's image URL serves as the talker's avatar URL, so the URL is known to
		// exist.
		talk.setTalkerImageUrl(call(Coteries.class, Request.Method.GET, "/coteries", "category", "0").dataList.get(0).getImageUrl());
		talk.setCreateTime(new Date());
		Context context = RuntimeEnvironment.getApplication();
		List<CoterieTalks> talks = List.of(talk, talk);
		for (BaseAdapter a : new BaseAdapter[] { new Group_Note_Adapter_Public(context, talks), new Group_Note_Adapter_Topics(context, talks) }) {
			// Row 1 is built by both the public and the topics adapter, and each must load a
			// drawable into the avatar icon.
			ImageView icon = (ImageView) a.getView(1, null, new ListView(context)).findViewById(R.id.fragment_note_adapter_layout2_icon);
			waitFor(() -> icon.getDrawable() != null);
		}
	}

	static List<String> ids(List<?> list) {
		List<String> ids = new ArrayList<String>();
		for (Object o : list) {
			// Handles both shapes: a Coteries gives its id as a string, and a manager map gives
			// its "targetId".
			ids.add(o instanceof Coteries ? "" + ((Coteries) o).getCoterieId() : (String) ((Map<?, ?>) o).get("targetId"));
		}
		return ids;
	}

	@Test
	public void groupManagerUtilSplitsOnJoinedAndPutsTheSavedJoinedIdsFirst() {
		Context context = RuntimeEnvironment.getApplication();
		GroupManagerUtil util = new GroupManagerUtil(context);
		List<Coteries> all = new ArrayList<Coteries>();
		for (int id = 1; id <= 6; id++) {
			Coteries c = new Coteries();
			c.setCoterieId(id);
			c.setCoterieName("圈" + id);
			// Coteries 2, 4, 5 and 6 are joined; 1 and 3 are not.
			c.setNoticed(id >= 4 || id == 2);
			all.add(c);
		}
		// Before any order is saved, getCompareList returns the very list it was given.
		assertSame(all, util.getCompareList(all));
		Map<String, List<Map<String, Object>>> split = util.getManagerSortList(all);
		assertEquals(List.of("2", "4", "5", "6"), ids(split.get("canMove")));
		assertEquals(List.of("1", "3"), ids(split.get("canAdd")));
		// An empty list gives an empty map with no "canMove" or "canAdd" entry.
		assertTrue(util.getManagerSortList(new ArrayList<Coteries>()).isEmpty());

		// what the manager saves: its cells, with headers, hints and fillers in both sections
		Group_Note_Manager_Adapter cells = new Group_Note_Manager_Adapter(context, split.get("canMove"), split.get("canAdd"), 320);
		// changePosition(true, "5") moves coterie 5 out of the joined section. The save then keeps
		// {2, 4, 6}, and getCompareList puts those first, followed by the rest in their original
		// order: 2, 4, 6, 1, 3, 5.
		cells.changePosition(true, "5");
		util.saveSortList(cells.getAllList());
		assertEquals(Set.of("2", "4", "6"), context.getSharedPreferences("group_manager", Context.MODE_PRIVATE).getStringSet("heart_group_info", null));
		assertEquals(List.of("2", "4", "6", "1", "3", "5"), ids(util.getCompareList(all)));
	}

	@Test
	public void aRefusedJoinInTheManagerSaysSoAndLeavesTheGridUsable() throws IOException {
		login();
		// a session the server no longer knows
		RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
		// With a token the server rejects and the Controller cleared, the join that the tap sends
		// is refused.
		Controller.getInstance().clear();
		Activity manager = Robolectric.buildActivity(Group_Note_Manager_Activity.class).setup().get();
		GridView cells = (GridView) manager.findViewById(R.id.dragGridView);
		waitFor(() -> cells.getAdapter() != null && cells.getChildCount() > 4);
		tapCell(cells, "宝宝健康");
		waitFor(() -> "请登录之后在执行操作".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the cell stays in 未关注, the grid still takes clicks, and no login
		// screen is started.
		assertEquals("未关注", section(cells, "宝宝健康"));
		assertTrue(cells.isClickable());
		assertNull(next(manager));
	}

	@Test
	public void aNetworkErrorInTheManagerClosesTheDialogAndSaysSo() throws IOException {
		login();
		// With the catalogue endpoint down, the manager shows 圈子数据出现异常 and closes its progress
		// dialog.
		server.down("/coteries");
		Robolectric.buildActivity(Group_Note_Manager_Activity.class).setup();
		waitFor(() -> "圈子数据出现异常".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A second manager is built with the join endpoint down; tapping an unjoined cell gives
		// 加入圈子失败, closes the dialog, leaves the cell in 未关注 and keeps the grid clickable.
		server.down("/coterieNotice");
		GridView cells = (GridView) Robolectric.buildActivity(Group_Note_Manager_Activity.class).setup().get()
				.findViewById(R.id.dragGridView);
		waitFor(() -> cells.getAdapter() != null && cells.getChildCount() > 4);
		tapCell(cells, "宝宝健康");
		waitFor(() -> "加入圈子失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("未关注", section(cells, "宝宝健康"));
		assertTrue(cells.isClickable());
	}
}
