/*
 * Shows a pull-down, paged list of topics fetched from "/SuperList" with action 3, and opens a
 * topic's detail screen on tap. run() loads page 1 on a background thread, and mHandler replaces
 * the shown items. loadData fetches page `page`, and handler appends what comes back. The token
 * comes from the "Login" preferences; when none is stored, a login is started through
 * MyApplication and its reply reaches mhandlerLogin. The worker threads and the three handlers
 * share list, loadedPage, page, hasMore and Token, and list is changed only on the handlers'
 * thread.
 */
package com.fendelix.inmama.model.note;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.model.content.Group_Info_Content_Activity;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.ToastTools;
import com.fendelix.inmama.view.PullDownListView;

import java.io.IOException;

public class Group_Note_Fragment_Topics_Back extends Fragment implements Runnable, AdapterView.OnItemClickListener, PullDownListView.OnRefreshListioner {
	private View view;
	private Request request;
	private Controller controller;
	private Response<Result> talks;
	private ListView listview;
	private Group_Note_Adapter_Topics adapter;
	private Result list, loadedPage;
	/**
	 * Next page number for load-more. Page 1 always comes from run(), so this starts at 2, is
	 * reset to 2 after each refresh and grows only when a load-more page comes back full.
	 */
	private int page = 2;
	private PullDownListView pull_list;
	/**
	 * hasMore lets initView show the load-more footer again when the view is rebuilt; isFirst is
	 * set once the first load carrying a token has started.
	 */
	private boolean hasMore = false, isFirst = false;
	/**
	 * An empty Token means no login yet, and requests then go without a token parameter.
	 */
	private String Token = "";
	public MyApplication myapplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initTools must run first, as run() and loadData use controller. It also starts a page-1
		// load at once, before Token is read below, so that load carries no token.
		initTools();
		myapplication = (MyApplication) getActivity().getApplication();
		SharedPreferences sp = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
		// With no stored token a login is started, and the token arrives later in mhandlerLogin.
		if (sp.getString("token", "").equals("")) {
			myapplication.executeLogin(mhandlerLogin);
		} else {
			Token = sp.getString("token", "");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_note_topics, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		listview = (ListView) view.findViewById(R.id.zListView_fragment_note);
		pull_list = (PullDownListView) view.findViewById(R.id.pull_list);
		pull_list.setRefreshListioner(this);// 设置监听
		pull_list.setAutoLoadMore(true);
		// The adapter outlives the view, so a rebuilt view gets the already loaded items back.
		if (adapter != null) {
			listview.setAdapter(adapter);
		}
		listview.setOnItemClickListener(this);
		if (hasMore) {
			pull_list.setMore(true);
		}
		// isFirst makes the first token-bearing load start only once, whether it is started here
		// or by the login handler.
		if (!Token.equals("") && !isFirst) {
			new Thread(this).start();
			isFirst = true;
		}
	}

	@Override
	public void run() {
		try {
			request = new Request(Request.Method.GET, "/SuperList");
			// A fresh Request is built on each call, so every refresh asks for page 1 however far
			// load-more has gone.
			request.addParam("action", String.valueOf(3));
			request.addParam("page", String.valueOf(1));
			if (!"".equals(Token)) {
				request.addParam("token", Token);
			}
			// 下面就是执行请求了
			talks = controller.execute(request, Result.class);

			// The response code becomes the message type and its data the object; mHandler acts
			// only on 200, 400, 401 and 203 (an IOException), and refills list on the main thread.
			mHandler.obtainMessage(talks.code, talks.data).sendToTarget();

		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(203);
		}
	}

	private void initTools() {
		list = new Result();
		controller = Controller.getInstance();
		// run() replaces this request on each call; loadData adds its parameters to whichever
		// request the field holds last.
		request = new Request(Request.Method.GET, "/SuperList");
		request.addParam("page", String.valueOf(1));
		new Thread(this).start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// a result that comes back after the fragment has left its activity is dropped
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 200:
				// 将上次的数据清除，再放入这次加载到的数据
				list.getItems().clear();
				if (msg.obj != null) {
					for (CoterieTalks i : ((Result) msg.obj).getItems()) {
						list.getItems().add(i);
					}
				}
				// Any successful refresh restarts paging, so the next load-more asks for page 2.
				page = 2;
				pull_list.onRefreshComplete();// 告诉控件刷新完毕了
				// A page of exactly 10 items counts as full. With 10 loaded, the footer and
				// auto-load are switched on; with 7, both are switched off as the end of the list.
				if (list.getItems().size() == 10) {
					hasMore = true;
					pull_list.setMore(true);
					pull_list.setAutoLoadMore(true);// 加载更多
				} else {
					pull_list.setMore(false);
					pull_list.setAutoLoadMore(false);// 加载更多
					hasMore = false;
				}
				if (adapter == null) {
					// Created on the first successful load with list's ArrayList. Later loads only
					// clear and add to that same ArrayList before notifyDataSetChanged, so list
					// must keep it.
					adapter = new Group_Note_Adapter_Topics(getActivity(), list.getItems());
					listview.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case 400:
				pull_list.onRefreshComplete();
				pull_list.setMore(false);
				ToastTools.show(getActivity(), "圈子不存在");
				hasMore = false;
				pull_list.setAutoLoadMore(false);// 加载更多
				break;
			case 401:
				pull_list.onRefreshComplete();
				hasMore = false;
				pull_list.setMore(false);
				pull_list.setAutoLoadMore(false);// 加载更多
				// The login screen opens only when the application reports no login, with request
				// code 1.
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(getActivity(), LoginRegisterActivity.class), 1);
				}
				break;
			case 203:
				pull_list.onRefreshComplete();
				ToastTools.show(getActivity(), "网络异常，加载失败");
				break;
			}
		};
	};

	@Override
	public void onRefresh() {
		// A pull-down refresh reruns run(), reloading page 1 and replacing the list.
		new Thread(this).start();
	}

	@Override
	public void onLoadMore() {
		new loadData().start();
	}

	/**
	 * Fetches page `page` off the main thread. The code goes to handler as the message type, while
	 * the items travel in loadedPage rather than in the message.
	 */
	class loadData extends Thread {
		public void run() {
			super.run();

			request.addParam("action", String.valueOf(3));
			request.addParam("page", String.valueOf(page));
			if (!"".equals(Token)) {
				request.addParam("token", Token);
			}
			// 下面就是执行请求了
			try {
				talks = controller.execute(request, Result.class);
				// loadedPage holds only the newest page; handler appends it to list on the UI thread.
				loadedPage = talks.data;
				// 然后就是发通知
				handler.sendEmptyMessage(talks.code);
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(203);
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 200:
				pull_list.onLoadMoreComplete();
				if (loadedPage != null) {
					// For example, if page 2 returns 10 items, page becomes 3 and more can load;
					// if it returns 4 items, page stays at 2 and the footer is switched off.
					if (loadedPage.getItems().size() == 10) {
						page++;
						pull_list.setMore(true);
						pull_list.setAutoLoadMore(true);// 加载更多
						hasMore = true;
					} else {
						pull_list.setMore(false);
						pull_list.setAutoLoadMore(false);// 加载更多
						hasMore = false;
					}
					for (CoterieTalks i : loadedPage.getItems()) {
						list.getItems().add(i);
					}
					adapter.notifyDataSetChanged();
				} else {
					pull_list.setMore(false);
					pull_list.setAutoLoadMore(false);// 加载更多
					hasMore = false;
				}
				break;
			case 400:
				hasMore = false;
				pull_list.setMore(true);
				pull_list.setAutoLoadMore(false);// 加载更多
				ToastTools.show(getActivity(), "没有更多数据了");
				break;
			// an IOException: the footer stays, to be tapped again
			case 203:
				hasMore = false;
				pull_list.setMore(true);
				pull_list.setAutoLoadMore(false);// 加载更多
				ToastTools.show(getActivity(), "网络异常，加载失败");
				break;
			case 401:
				hasMore = false;
				pull_list.setMore(true);
				pull_list.setAutoLoadMore(false);// 加载更多
				ToastTools.show(getActivity(), "请登录之后在执行操作");
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(getActivity(), LoginRegisterActivity.class), 1);
				}
				break;
			default:
				break;
			}
		};

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Intent intent = new Intent(getActivity(), Group_Info_Content_Activity.class);
			// The row position is lowered by one before indexing list. Any exception, such as an
			// index out of range, is swallowed, so the tap does nothing.
			intent.putExtra("_id", StringValues.valueOf(String.valueOf(list.getItems().get(position - 1).getTalkId())));
			intent.putExtra("_title", StringValues.valueOf("话题"));
			startActivity(intent);
		} catch (Exception e) {
		}

	}

	private Handler mhandlerLogin = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (getActivity() == null)
				return;
			switch (msg.what) {
			// A 200 carries the token as a String. A non-empty one is stored and, unless initView
			// already started it, starts the first token-bearing load.
			case 200:
				String token = (String) msg.obj;
				if (!token.equals("")) {
					Token = token;
					if (!isFirst) {
						isFirst = true;
						new Thread(Group_Note_Fragment_Topics_Back.this).start();
					}
				}
				break;
			case 400:
				ToastTools.show(getActivity(), "自动登录失败，帐号密码不正确");
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(getActivity(), LoginRegisterActivity.class), 1);
				}
				break;
			case 406:// 超过
				ToastTools.show(getActivity(), "超过登录次数");
				break;
			}
		}
	};
}
