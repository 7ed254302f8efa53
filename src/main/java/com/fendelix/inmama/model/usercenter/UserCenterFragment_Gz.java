/*
 * Shows a paged list fetched from the /favFriend endpoint as one tab whose scrolling is reported
 * to a shared tab holder. After the activity is created, a background run() fetches page 1 and
 * posts the response code and data to mHandler, which replaces the list contents, shows the empty
 * view or a footer, and creates the adapter. Once the adapter exists, each idle scroll state can
 * start loadData for the next page, and handler appends that page on the main thread. The loading
 * flag keeps these later-page fetches from overlapping, and a refresh2 broadcast reruns the
 * first-page fetch and resets paging.
 */
package com.fendelix.inmama.model.usercenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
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
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.usercenter.bean.Fans_Bean;
import com.fendelix.inmama.model.usercenter.bean.Fans_Bean_Result;
import com.fendelix.inmama.util.EmptyViewUtil;
import com.fendelix.inmama.util.ToastTools;
import com.fendelix.inmama.util.ViewUtil;
import com.fendelix.inmama.view.actionbar.ScrollTabHolderFragment;

import java.io.IOException;

public class UserCenterFragment_Gz extends ScrollTabHolderFragment implements Runnable,
		AbsListView.OnScrollListener,AdapterView.OnItemClickListener {
	private static final String ARG_POSITION = "position";

	private int mPosition;
	private ListView mListView;
	private LinearLayout llEmpty;
	private Fans_Gz_Adapter adapter;
	/**
	 * Next page that loadData asks for; it starts at 2 because run() always fetches page 1, and
	 * handler advances it only after a full page of 10.
	 */
	private int page = 2;
	private int talkerId = 0;
	private int action;
	private Request request;
	private Controller controller;
	private Response<Fans_Bean_Result> response;
	/**
	 * Backing list shared with the adapter: mHandler replaces its items, handler appends to them,
	 * and the adapter sees both through notifyDataSetChanged.
	 */
	private Fans_Bean_Result list;
	/**
	 * Written by the loadData thread and read by handler once the message arrives; it holds only
	 * the latest later page, not the whole list.
	 */
	private Fans_Bean_Result loadedPage;
	/**
	 * Sent as the token param only when non-empty; filled from the stored login or by
	 * mhandlerLogin after an automatic login.
	 */
	private String Token="";
	/**
	 * Cleared when a page returns fewer than 10 items; while false, idle scrolling starts no
	 * fetch.
	 */
	private boolean loadmore = true;
	private boolean loading = false;
	public MyApplication myapplication;
	private View placeHolderView;
	private MyReceiver receiver = new MyReceiver();
	private View bottomEmptyView;
	/**
	 * A talkerId of 0 leaves the talkerId param off every request and selects the own-list empty
	 * message.
	 */
	public static Fragment newInstance(int position,int action,int talkerId) {
		UserCenterFragment_Gz f = new UserCenterFragment_Gz();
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
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.refresh2");
		// Paired with the unregisterReceiver call in onDestroy; only refresh2 reloads this list,
		// while handler2 broadcasts the plain refresh action.
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list, null);
		mListView = (ListView) v.findViewById(R.id.usercenter_listView);
		// This header takes list position 0, which is why onItemClick subtracts 1 and adjustScroll
		// selects position 1.
		placeHolderView = inflater.inflate(R.layout.common_empty_layout,mListView, false);
		llEmpty = (LinearLayout) placeHolderView.findViewById(R.id.llEmpty);
		bottomEmptyView = getActivity().getLayoutInflater().inflate(R.layout.view_header_placeholder, mListView, false);
		DisplayMetrics dm = ViewUtil.getDisplayMetrics(getActivity());
		// Two thirds of the screen height with integer division; a 1920-pixel screen gives
		// 1920/3*2 = 1280 pixels.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dm.heightPixels/3*2);
		bottomEmptyView.setLayoutParams(params);
		mListView.setOnItemClickListener(this);
		mListView.addHeaderView(placeHolderView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView.setOnScrollListener(this);
		myapplication=(MyApplication) getActivity().getApplication();
		SharedPreferences sp = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
		// An empty stored token starts an automatic login whose result arrives in mhandlerLogin;
		// the first fetch below starts without waiting for it.
		if (sp.getString("token", "").equals("")) {
			myapplication.executeLogin(mhandlerLogin);
		} else {
			Token=sp.getString("token", "");
		}
		initTools();// 初始化请求工具
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// When no offset is asked for but the list is already past the placeholder, its position
		// is kept; otherwise row 1, the first real row, is placed scrollHeight pixels from the
		// top.
		if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
			return;
		}
		mListView.setSelectionFromTop(1, scrollHeight);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// mPosition tells the holder which tab produced the scroll.
		if (mScrollTabHolder != null)
			mScrollTabHolder.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount, mPosition);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_FLING:

			break;

		case SCROLL_STATE_IDLE:
			// Only once the first page is shown and while no page is loading.
			if (loadmore && adapter != null && !loading) {
				// Set before the thread starts so a second idle event cannot start another fetch
				// meanwhile.
				loading = true;
				new loadData().start();
			}
			break;

		case SCROLL_STATE_TOUCH_SCROLL:

			break;

		}
	}

	private void initTools() {
		list = new Fans_Bean_Result();
		controller = Controller.getInstance();
		// run() replaces this request, and the instance run() builds is the one loadData later
		// adds its params to.
		request = new Request(Request.Method.GET, "/favFriend");
		request.addParam("page", String.valueOf(1));
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			// A fresh request each time means a reload always asks for page 1 with no params left
			// from earlier calls.
			request = new Request(Request.Method.GET, "/favFriend");
			request.addParam("action", String.valueOf(action));
			request.addParam("page", String.valueOf(1));
			if (talkerId != 0) {
				request.addParam("talkerId", String.valueOf(talkerId));
			}
			if (!("".equals(Token))) {
				request.addParam("token", Token);
			}
			response = controller.execute(request, Fans_Bean_Result.class);
			// The response code becomes the message's what, so mHandler's cases match server
			// codes: 200 success, 400 and 401 errors. The page goes along and fills the list on
			// the main thread.
			mHandler.obtainMessage(response.code, response.data).sendToTarget();
		} catch (IOException e) {
			// No message is sent on failure, so the list keeps its current contents.
			e.printStackTrace();
		}
	}

	private Handler mhandlerLogin = new Handler() {
		public void handleMessage(Message msg) {
			// a result that comes back after the fragment has left its activity is dropped
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 200:
				String token = (String) msg.obj;
				// An empty token from the login leaves Token unchanged.
				if (!token.equals("")) {
					Token = token;
				}
				break;
			case 400:
				ToastTools.show(getActivity(), "自动登录失败，帐号密码不正确");
				// The login screen opens only when the application does not already report a
				// logged-in user; the 401 cases in mHandler and handler do the same.
				if(!myapplication.isLogin()){
					startActivityForResult(new Intent(getActivity(),
							LoginRegisterActivity.class),1);//直接开启登录界面
				}
				break;
			case 406:
				ToastTools.show(getActivity(), "超过登录次数");
				break;
			}
		}

	};
	/**
	 * Given to the adapter; every handled code shows the text in msg.obj and broadcasts the
	 * refresh action, whatever the outcome.
	 */
	private Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 200:
				ToastTools.show(getActivity(), (String) msg.obj);
				Intent intent = new Intent("android.intent.action.refresh");
				getActivity().sendBroadcast(intent);
				break;
			case 400:
				ToastTools.show(getActivity(), (String) msg.obj);
				Intent intent2 = new Intent("android.intent.action.refresh");
				getActivity().sendBroadcast(intent2);
				break;
			case 401:
				ToastTools.show(getActivity(), (String) msg.obj);
				Intent intent3 = new Intent("android.intent.action.refresh");
				getActivity().sendBroadcast(intent3);
				break;
			}
		}

	};

	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reruns the first-page fetch on a new thread; page returns to 2 so scrolling after
			// the reload asks for the second page again.
			new Thread(UserCenterFragment_Gz.this).start();
			page = 2;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 200:
				// Cleared first so a result replaces rather than extends the list, which a
				// refresh2 reload needs.
				list.getItems().clear();
				if (msg.obj != null) {
					try {
						// Any exception while copying is ignored, so a page whose items cannot be
						// read leaves the list empty.
						for (Fans_Bean i : ((Fans_Bean_Result) msg.obj).getItems()) {
							list.getItems().add(i);
						}
					} catch (Exception e) {
					}
				}
				// Ten is treated as a full page here and in handler: a shorter first page turns
				// off further loading, a full one turns it on again.
				if (list.getItems().size() < 10) {
					loadmore = false;
				} else {
					loadmore = true;
				}
				if(list.getItems().size() == 0)
				{
					// talkerId 0 means the user's own list, so its empty message differs from the
					// one for another user's list.
					if(talkerId == 0)
						EmptyViewUtil.showEmptyMSG(getActivity(), llEmpty, R.string.empty_my_heart_tip, R.drawable.icon_gz_empty);
					else
						EmptyViewUtil.showEmptyMSG(getActivity(), llEmpty, R.string.empty_other_heart_tip, R.drawable.icon_gz_empty);
				}else{
					if(llEmpty.getVisibility()==View.VISIBLE){
						llEmpty.setVisibility(View.GONE);
					}
				}
				// With 3 to 9 rows the list gets a footer two thirds of the screen tall so it can
				// still scroll; a reload takes the old one off first.
				mListView.removeFooterView(bottomEmptyView);
				if (list.getItems().size()>2&&list.getItems().size()<10) {
					mListView.addFooterView(bottomEmptyView);
				}
				// The adapter is created once over the same items list, so later loads only need
				// notifyDataSetChanged; its existence also enables loading more in
				// onScrollStateChanged.
				if (adapter==null) {
					adapter = new Fans_Gz_Adapter(getActivity(), list.getItems(), handler2);
					mListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case 400:
				ToastTools.show(getActivity(), "圈子不存在");
				break;
			case 401:
				{
					if(!myapplication.isLogin()){
						startActivityForResult(new Intent(getActivity(),
								LoginRegisterActivity.class),1);//直接开启登录界面
					}
				}
				
				break;
			}
		}
	};

	class loadData extends Thread {
		@Override
		public void run() {
			super.run();
			// Adds params to the request object run() built rather than a new one, with page as
			// the current next page.
			request.addParam("action", String.valueOf(action));
			request.addParam("page", String.valueOf(page));
			if (talkerId != 0) {
				request.addParam("talkerId", String.valueOf(talkerId));
			}
			if (!("".equals(Token))) {
				request.addParam("token", Token);
			}
			try {
				response = controller.execute(request, Fans_Bean_Result.class);
				// Kept in a field because only the response code travels in the message.
				loadedPage = response.data;
				handler.sendEmptyMessage(response.code);
			} catch (IOException e) {
				// No message reaches handler on failure, so the flag is cleared here; otherwise
				// idle scrolling would never fetch again.
				loading = false;
				e.printStackTrace();
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Cleared before the activity check so even a result that arrives after the fragment
			// has left its activity frees the next fetch.
			loading = false;
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 200:
				if (loadedPage != null) {
					try {
						// Example: 10 items move page from 2 to 3; 7 items leave page at 2 and
						// stop further loading; more than 10 change neither.
						if (loadedPage.getItems().size() == 10) {
							page++;
						} else if (loadedPage.getItems().size() < 10) {
							loadmore = false;
						}
					} catch (Exception e) {
					}
					try {
						for (Fans_Bean i : loadedPage.getItems()) {
							list.getItems().add(i);
						}
					} catch (Exception e) {
					}
					adapter.notifyDataSetChanged();
				}
				break;
			case 400:
				ToastTools.show(getActivity(), "没有更多数据了");
				break;
			case 401:
				ToastTools.show(getActivity(), "请登录之后在执行操作");
				if(!myapplication.isLogin()){
					startActivityForResult(new Intent(getActivity(),
							LoginRegisterActivity.class),1);//直接开启登录界面
				}
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		getActivity().unregisterReceiver(receiver);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
		// Position 0 is the placeholder header, so row n maps to item n-1; the header or footer
		// gives an index outside the list, which throws and is ignored, and rows whose getMe() is
		// 1 open nothing.
		if(list.getItems().get(position-1).getMe()!=1){
			Intent in3 = new Intent(getActivity(),Other_Info_Activity.class);
			in3.putExtra("talkerId", list.getItems().get(position-1).getTalkerId());
			in3.putExtra("noticed", list.getItems().get(position-1).isNoticed());
			startActivity(in3);
		}
		} catch (Exception e) {
		}
	}
}
