/*
 * Shows a paged list of posts fetched from the /SuperList endpoint, chosen by action and, when
 * non-zero, by talkerId. Once the activity exists, it reads a saved token or starts an automatic
 * login whose handler fills Token later, then starts itself as a Runnable. run fetches page 1 into
 * list and posts the response code to mHandler, which builds or refreshes the adapter and the
 * empty view. Each idle scroll stop then starts a loadData thread for the next page, and handler
 * appends those items to the same list. The list, page, loading, loadmore, request and talks
 * fields are shared between the worker threads and the UI-thread handlers.
 */
package com.fendelix.inmama.model.usercenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.model.content.Group_Info_Content_Activity;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.note.CoterieTalks;
import com.fendelix.inmama.model.note.Group_Note_Adapter_Topics;
import com.fendelix.inmama.model.note.Result;
import com.fendelix.inmama.util.EmptyViewUtil;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.ToastTools;
import com.fendelix.inmama.util.ViewUtil;
import com.fendelix.inmama.view.actionbar.ScrollTabHolderFragment;

import java.io.IOException;

public class UserCenterFragment_Note extends ScrollTabHolderFragment implements
		Runnable, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private static final String ARG_POSITION = "position";

	private int action;
	private ListView mListView;
	private int mPosition;
	private LinearLayout llEmpty;
	/**
	 * Next page for loadData; it starts at 2 because run always fetches page 1, and it rises only
	 * after a full page of 10 items.
	 */
	private int page = 2;
	private int talkerId = 0;
	private Result loadedPage;
	private View bottomEmptyView;
	private View placeHolderView;
	private Group_Note_Adapter_Topics adapter;
	private Response<Result> talks;
	private Controller controller;
	private Request request;
	public MyApplication myapplication;

	private String Token = "";

	/**
	 * Backing list for the adapter: run clears and refills it, handler appends to it, and
	 * onItemClick reads it, so the adapter is built once on this same object.
	 */
	private Result list;
	/**
	 * loadmore turns false once a page returns fewer than 10 items, which stops further loads;
	 * loading stays true from the scroll trigger until handler runs or the request throws, so only
	 * one loadData thread runs at a time.
	 */
	private boolean loadmore = true;
	private boolean loading = false;

	/**
	 * position, action and talkerId go into the arguments, so a recreated fragment keeps them.
	 * talkerId 0 means the list is not for another user, so no talkerId parameter is sent.
	 */
	public static Fragment newInstance(int position, int action, int talkerId) {
		UserCenterFragment_Note f = new UserCenterFragment_Note();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putInt("talkerId", talkerId);
		b.putInt("action", action);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPosition = getArguments().getInt(ARG_POSITION);
		talkerId = getArguments().getInt("talkerId");
		action = getArguments().getInt("action");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list, null);
		mListView = (ListView) v.findViewById(R.id.usercenter_listView);
		// placeHolderView becomes the list header, so adapter positions are shifted by one
		// relative to the items in list.
		placeHolderView = inflater.inflate(R.layout.common_empty_layout,
				mListView, false);
		llEmpty = (LinearLayout) placeHolderView.findViewById(R.id.llEmpty);
		bottomEmptyView = getActivity().getLayoutInflater().inflate(
				R.layout.view_header_placeholder, mListView, false);
		// The footer height is two thirds of the screen height, divided before multiplying: for
		// 1920 px, 1920 / 3 = 640, times 2 = 1280.
		DisplayMetrics dm = ViewUtil.getDisplayMetrics(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, dm.heightPixels / 3 * 2);
		bottomEmptyView.setLayoutParams(params);

		mListView.setOnItemClickListener(this);
		mListView.addHeaderView(placeHolderView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		myapplication = (MyApplication) getActivity().getApplication();
		// An empty saved token starts an automatic login whose result reaches mhandlerLogin later;
		// initTools runs right after in either case, so the first request carries whatever Token
		// holds when run starts.
		SharedPreferences sp = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
		if (sp.getString("token", "").equals("")) {
			myapplication.executeLogin(mhandlerLogin);
		} else {
			Token = sp.getString("token", "");
		}
		initTools();
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// A zero height with the header already scrolled past leaves the list where it is;
		// otherwise row 1, the first row after the header, is placed scrollHeight pixels from the
		// top.
		if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
			return;
		}
		mListView.setSelectionFromTop(1, scrollHeight);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// mScrollTabHolder comes from the base class; mPosition tells it which tab's list
		// scrolled.
		if (mScrollTabHolder != null) {
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount, mPosition);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE: // 滚动停止
			// Every idle stop while loadmore is true fetches the next page, once the first page is
			// shown and while no page is loading.
			if (loadmore && adapter != null && !loading) {
				loading = true;
				new loadData().start();
			}
			break;
		case SCROLL_STATE_TOUCH_SCROLL: // 触摸滚动

			break;
		case SCROLL_STATE_FLING:// 滚动中

			break;
		default:
			break;
		}

	}

	private void initTools() {
		list = new Result();
		controller = Controller.getInstance();
		request = new Request(Request.Method.GET, "/SuperList");
		request.addParam("page", String.valueOf(1));
		new Thread(this).start();
	}

	private Handler mhandlerLogin = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// a result that comes back after the fragment has left its activity is dropped
			if (getActivity() == null)
				return;
			switch (msg.what) {
			// A 200 result replaces Token only when it is non-empty, for use by later requests.
			case 200:
				String token = (String) msg.obj;
				if (!token.equals("")) {
					Token = token;
				}
				break;
			// 400 shows a failure toast and opens the login screen unless the application already
			// reports a login.
			case 400:
				ToastTools.show(getActivity(), "自动登录失败，帐号密码不正确");
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(getActivity(),
							LoginRegisterActivity.class), 1);
				}
				break;
			case 406:
				ToastTools.show(getActivity(), "超过登录次数");
				break;
			}
		};
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 200:
				try {
					// Fewer than 10 items on page 1 means there is no further page, so
					// scroll-triggered loading is turned off.
					if (list.getItems().size() < 10) {
						loadmore = false;
					}
					Log.d("list                     note", list.getItems()
							.size() + "");
					if (list.getItems().size() == 0) {
						// Own posts (action 2) and own favorites (action 4) get their own tips,
						// and any other user's list gets the other-posts tip; talkerId 0 with any
						// other action shows no empty message.
						if (talkerId == 0) {
							if (action == 2) {
								EmptyViewUtil.showEmptyMSG(getActivity(),
										llEmpty, R.string.empty_my_posts_tip,
										R.drawable.icon_ss_empty);
							} else if (action == 4) {
								EmptyViewUtil.showEmptyMSG(getActivity(),
										llEmpty, R.string.empty_favorites_tip,
										R.drawable.icon_sc_empty);
							}
						} else {
							EmptyViewUtil
									.showEmptyMSG(getActivity(), llEmpty,
											R.string.empty_other_phost_tip,
											R.drawable.icon_ss_empty);
						}
					} else {
						if (llEmpty.getVisibility() == View.VISIBLE) {
							llEmpty.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
				}
				// Between 3 and 9 items, the two-thirds-screen footer is added below the rows; a
				// full page, or 0 to 2 items, adds none.
				if (list.getItems().size() > 2 && list.getItems().size() < 10) {
					mListView.addFooterView(bottomEmptyView);
				}
				// The adapter wraps list itself, so later pages only need notifyDataSetChanged.
				if (adapter == null) {
					adapter = new Group_Note_Adapter_Topics(getActivity(),
							list.getItems());
					mListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case 400:
				ToastTools.show(getActivity(), "圈子不存在");
				break;
			case 401:
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(getActivity(),
							LoginRegisterActivity.class), 1);
				}
				break;
			}
		};
	};

	@Override
	public void run() {
		try {
			// run builds a new request each time and stores it in the field, which loadData later
			// reuses for further pages.
			request = new Request(Request.Method.GET, "/SuperList");
			request.addParam("action", String.valueOf(action));
			request.addParam("page", String.valueOf(1));
			if (!"".equals(Token)) {
				request.addParam("token", Token);
			}
			if (talkerId != 0) {
				request.addParam("talkerId", String.valueOf(talkerId));
			}
			talks = controller.execute(request, Result.class);
			// The list is emptied before copying, so a repeated run shows only page 1.
			if (list != null) {
				list.getItems().clear();
			} else {
				list = new Result();
			}
			if (talks.code == 200 && talks.data != null) {
				try {
					for (CoterieTalks i : talks.data.getItems()) {
						list.getItems().add(i);
					}
				} catch (Exception e) {
				}
			}
			// The server code becomes the message code, so mHandler's cases match 200, 400 and
			// 401; any other code does nothing.
			mHandler.sendEmptyMessage(talks.code);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			Intent intent = new Intent(getActivity(),
					Group_Info_Content_Activity.class);
			// position - 1 skips the header row, which sits at position 0.
			intent.putExtra(
					"_id",
					StringValues.valueOf(String.valueOf(list.getItems().get(
							position - 1).getTalkId())));
			intent.putExtra("_title", StringValues.valueOf("帖子"));
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Fetches page number page on a worker thread, using the request object that run left in the
	 * field, and hands the result to handler.
	 */
	class loadData extends Thread {

		@Override
		public void run() {
			super.run();
			request.addParam("action", String.valueOf(action));
			request.addParam("page", String.valueOf(page));
			if (talkerId != 0) {
				request.addParam("talkerId", String.valueOf(talkerId));
			}
			if (!"".equals(Token)) {
				request.addParam("token", Token);
			}
			try {
				talks = controller.execute(request, Result.class);
				// loadedPage hands the page to the UI-thread handler.
				loadedPage = talks.data;
				handler.sendEmptyMessage(talks.code);
			} catch (IOException e) {
				loading = false;
				e.printStackTrace();
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// loading is cleared before the activity check, so a later scroll can still trigger a
			// load even if this result is dropped.
			loading = false;
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 200:
				if (loadedPage != null) {
					try {
						// Exactly 10 items advance page, while fewer end loading: for example, 7
						// items on page 2 set loadmore to false and page stays 2.
						if (loadedPage.getItems().size() == 10) {
							page++;
						} else if (loadedPage.getItems().size() < 10) {
							loadmore = false;
						}
					} catch (Exception e) {
					}
					try {
						for (CoterieTalks i : loadedPage.getItems()) {
							list.getItems().add(i);
						}
					} catch (Exception e) {
					}

					// adapter is non-null here because loads only start once mHandler has created
					// it.
					adapter.notifyDataSetChanged();
				}
				break;
			case 400:
				ToastTools.show(getActivity(), "没有更多数据了");
				break;
			case 401:
				ToastTools.show(getActivity(), "请登录之后在执行操作");
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(getActivity(),
							LoginRegisterActivity.class), 1);
				}
				break;
			}

		};
	};
}
