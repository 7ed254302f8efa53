/*
 * Shows a paged list of fans fetched from the /favFriend endpoint inside a scroll-tab host, for
 * the current user or, when talkerId is non-zero, for another user. After the activity is created,
 * the stored token is read or an automatic login is started, and run() fetches page 1 on a worker
 * thread. mHandler then rebuilds the shared list, empty view, footer and adapter on the main
 * thread. Each stop of scrolling starts a loadData thread for page 2 onward, whose result is
 * appended through handler. A refresh broadcast reloads page 1 and resets paging, while loading
 * and loadmore keep page requests from overlapping or running past the end.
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
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class UserCenterFragment_Fans extends ScrollTabHolderFragment implements Runnable, AbsListView.OnScrollListener,AdapterView.OnItemClickListener{

	private static final String ARG_POSITION = "position";
	private Fans_Gz_Adapter adapter;
	private int action;
	/**
	 * Items shown by the adapter; they are cleared and refilled in place, and list positions map
	 * to indexes minus one because of the header row.
	 */
	private Fans_Bean_Result list;
	private Response<Fans_Bean_Result> response;
	private Request request;
	private Controller controller;
	private ListView mListView;
	private int mPosition;
	private View placeHolderView;
	private View bottomEmptyView;
	/**
	 * Latest extra page from loadData, kept in a field because handler receives only the response
	 * code.
	 */
	private Fans_Bean_Result loadedPage;
	private LinearLayout llEmpty;
	/**
	 * Next page to request; it starts at 2 because run() always fetches page 1, and only a full
	 * page of 10 advances it.
	 */
	private int page = 2;
	private int talkerId=0;
	private String Token="";
	private boolean loadmore=true;
	/**
	 * True while a loadData thread is in flight, so another scroll stop cannot start a second one.
	 */
	private boolean loading=false;
	private MyReceiver receiver = new MyReceiver();
	public MyApplication myapplication;
	
	public static Fragment newInstance(int position,int action,int talkerId) {
		UserCenterFragment_Fans f = new UserCenterFragment_Fans();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		// talkerId and action go into the arguments too, so a recreated fragment keeps them.
		b.putInt("talkerId", talkerId);
		b.putInt("action", action);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is read without a check, so instances must come from newInstance; absent
		// ints read as 0.
		mPosition = getArguments().getInt(ARG_POSITION);
		talkerId = getArguments().getInt("talkerId");
		action = getArguments().getInt("action");
		IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.refresh");
        // Unregistered in onDestroy, so the receiver lives exactly as long as the fragment.
        getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list, null);
		mListView = ((ListView) v.findViewById(R.id.usercenter_listView));
		mListView.setOnItemClickListener(this);
/////////////////////////////////////////////////////////////////////  初始化 空数据
		placeHolderView = inflater.inflate(R.layout.common_empty_layout, mListView, false);
		llEmpty = (LinearLayout) placeHolderView.findViewById(R.id.llEmpty);
		
		bottomEmptyView = getActivity().getLayoutInflater().inflate(R.layout.view_header_placeholder, mListView, false);
		DisplayMetrics dm = ViewUtil.getDisplayMetrics(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, dm.heightPixels / 3 * 2);
		bottomEmptyView.setLayoutParams(params);
/////////////////////////////////////////////////////////////////////  初始化 空数据
		mListView.setOnItemClickListener(this);
		mListView.addHeaderView(placeHolderView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView.setOnScrollListener(this);
		myapplication=(MyApplication) getActivity().getApplication();
		SharedPreferences sp = getActivity().getSharedPreferences("Login",Context.MODE_PRIVATE);
		if(sp.getString("token","").equals("")){
			// The login result arrives later in mhandlerLogin, while initTools below runs at once,
			// so page 1 can be requested before a token exists.
			myapplication.executeLogin(mhandlerLogin);
		}else{
			Token=sp.getString("token","");
		}
		initTools();
	}
	
	@Override
	public void adjustScroll(int scrollHeight) {
		// With the host header collapsed (scrollHeight 0) and items already past the header,
		// nothing moves; otherwise row 1, the first item, is set scrollHeight pixels from the top
		// so this tab lines up with the shared header.
		if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
			return;
		}
		mListView.setSelectionFromTop(1, scrollHeight);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mScrollTabHolder != null)
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount,totalItemCount, mPosition);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			// Each time scrolling comes to rest a new page is requested, once the first page is shown
			// and no page is loading, until a short page clears loadmore.
			if(loadmore&&adapter!=null&&!loading){
					loading=true;
					new loadData().start();
			}
			break;		
		default:
			break;
		}
	}

	private void initTools(){
		// list and controller must exist before mHandler, onItemClick or loadData use them.
		list = new Fans_Bean_Result();
		controller = Controller.getInstance();
		request = new Request(Request.Method.GET, "/favFriend");
		request.addParam("page", String.valueOf(1));
		new Thread(this).start();
	}
	/**
	 * Sets the ivEmpty image and the HTML-formatted tvEmpty text inside emptyView and shows it; a
	 * null view is ignored.
	 */
	public static void showEmptyMSG(Context context, View emptyView, int emptyMSG, int ivRes) {
		if (emptyView != null) {
			ImageView iv = (ImageView) emptyView.findViewById(R.id.ivEmpty);
			iv.setImageDrawable(context.getResources().getDrawable(ivRes));
			TextView tv = (TextView) emptyView.findViewById(R.id.tvEmpty);
			tv.setText(Html.fromHtml(context.getResources().getString(emptyMSG)));
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 加载第一页列表
	 */
	@Override
	public void run() {
		try {
			// A fresh request per call, so a reload always asks for page 1; loadData later adds
			// its own parameters to this same object.
			request=new Request(Request.Method.GET,"/favFriend");
			request.addParam("action",String.valueOf(action));
			request.addParam("page",String.valueOf(1));
			if(!"".equals(Token)){
			request.addParam("token",Token);
			}
			// A talkerId of 0 sends no talkerId, which selects the current user's own fans.
			if(talkerId!=0){
				request.addParam("talkerId",String.valueOf(talkerId));
			}
			response = controller.execute(request, Fans_Bean_Result.class);
			// The response code and page are handed to mHandler, which refills the list and updates
			// the views on the main thread.
			mHandler.obtainMessage(response.code, response.data).sendToTarget();
		} catch (IOException e) {
			// After a failure no message reaches mHandler, so the shown list stays as it was.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try{
			// Index -1 from a header click throws, and that or any other exception is swallowed;
			// items whose getMe() is 1 open nothing.
			if(list.getItems().get(position-1).getMe()!=1){	
			Intent intent = new Intent(getActivity(),
					Other_Info_Activity.class);
			intent.putExtra("talkerId", list.getItems().get(position-1).getTalkerId());
			intent.putExtra("noticed",list.getItems().get(position-1).isNoticed());
			startActivity(intent);
			}
		}catch(Exception e){}
	}
	
	
	// 收到广播 android.intent.action.refresh 时重新加载列表
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			new Thread(UserCenterFragment_Fans.this).start();
			// page returns to 2 so the next scroll load follows the reloaded first page; loadmore
			// is set again when mHandler sees its size.
			page = 2;
		}
	}
	
	
	/**
	 * 自动登录结果处理
	 */
	private Handler mhandlerLogin = new Handler() {
		public void handleMessage(Message msg) {
			// a result that comes back after the fragment has left its activity is dropped
			if (getActivity() == null)
				return;
			switch (msg.what) {
			// Stored credentials were rejected; the login screen opens with request code 1 unless
			// the app already counts the user as logged in.
			case 400:
				ToastTools.show( getActivity(),"自动登录失败，帐号密码不正确");
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(
							getActivity(),
							LoginRegisterActivity.class), 1);
				}
				break;
			case 406:
				ToastTools.show(getActivity(),"超过登录次数");
				break;
			case 200:
				// Only a non-empty token replaces Token, and only requests built after this point
				// carry it.
				String token = (String) msg.obj;
				if (!token.equals("")) {
					Token=token;
				} 
				break;
			default:
				break;
			}
		}
	};
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 401:
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(getActivity(),LoginRegisterActivity.class), 1);
				}
				break;
			case 400:
				ToastTools.show(getActivity(),"圈子不存在");
				break;
			case 200:
				// The first page replaces what was shown, so a refresh does not duplicate items; a
				// null or unreadable body leaves the list empty.
				list.getItems().clear();
				if (msg.obj != null) {
					try{
						for (Fans_Bean i : ((Fans_Bean_Result) msg.obj).getItems()) {
							list.getItems().add(i);
						}
					}catch(Exception e){}
				}
				if (list.getItems().size() == 0) {
					// Any non-zero talkerId shows the tip about another user's fans instead of
					// one's own.
					if (talkerId==0){
						EmptyViewUtil.showEmptyMSG(getActivity(),llEmpty, R.string.empty_my_fans_tip, R.drawable.icon_fans_empty);
					}else{
						EmptyViewUtil.showEmptyMSG(getActivity(),llEmpty, R.string.empty_other_fans_tip, R.drawable.icon_fans_empty);
					}
				} else {
					if (llEmpty.getVisibility() == View.VISIBLE)
						llEmpty.setVisibility(View.GONE);
				}
				// A first page shorter than 10 items means there is nothing more to page in, so
				// scroll loading stops; a full one turns it on again.
				if (list.getItems().size() < 10) {
					loadmore=false;
				} else {
					loadmore=true;
				}
				// Only lists of 3 to 9 items get the tall footer view, once.
				mListView.removeFooterView(bottomEmptyView);
				if(list.getItems().size()>2&&list.getItems().size()<10){
					mListView.addFooterView(bottomEmptyView);
				}
			    // The adapter is built from the first successful page with the same
			    // list.getItems() object, so later reloads only need notifyDataSetChanged; row
			    // actions report to handler2.
			    if (adapter == null) {
					adapter = new Fans_Gz_Adapter(getActivity(),list.getItems(),handler2);
					mListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			}
			
		}

	};
	/**
	 * Row actions report here: codes 200, 400 and 401 each toast the text in msg.obj and broadcast
	 * android.intent.action.refresh2, and other codes are ignored.
	 */
	private Handler handler2 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (getActivity() == null)
				return;
			switch(msg.what){
			case 200:
				 ToastTools.show(getActivity(),(String) msg.obj);
				 Intent intent2=new Intent("android.intent.action.refresh2");
				 getActivity().sendBroadcast(intent2);
				 break;
			case 400:
				ToastTools.show(getActivity(),(String) msg.obj);
				Intent intent3=new Intent("android.intent.action.refresh2");
				getActivity().sendBroadcast(intent3);
				 break;
			case 401:
				ToastTools.show(getActivity(),(String) msg.obj);
				Intent intent4=new Intent("android.intent.action.refresh2");
				getActivity().sendBroadcast(intent4);
				 break;
			}
		};
	};
	/**
	 * 加载数据
	 * 
	 */
	class loadData extends Thread{
		@Override
		public void run() {
			super.run();
			request.addParam("action", String.valueOf(action));
			// page is the current counter, which handler advances only after a full page arrives.
			request.addParam("page", String.valueOf(page));
			if(talkerId!=0){
				request.addParam("talkerId",String.valueOf(talkerId));
				}
			if(!"".equals(Token)){
			request.addParam("token",Token);
			}
		try {
			response = controller.execute(request, Fans_Bean_Result.class);
			loadedPage = response.data;
			// The page travels in loadedPage and only the code in the message; loading stays true
			// until handler clears it.
			handler.sendEmptyMessage(response.code);
		} catch (IOException e) {
			// No message reaches handler on a network failure, so the gate is released here and
			// the next scroll stop can retry.
			loading=false;
			e.printStackTrace();
		}
		}
	}
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Cleared before the activity check, so a result arriving after detach still releases
			// the gate.
			loading=false;
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case 200:
				if (loadedPage != null) {
					try{
					// Exactly 10 items advances page, e.g. a full page 2 makes the next request
					// ask for page 3; fewer than 10 stops loading, and more than 10 changes
					// neither.
					if(loadedPage.getItems().size()==10){
						page++;
					}else if(loadedPage.getItems().size()< 10){
						loadmore=false;
					}
					}catch(Exception e){}
					try{
					for (Fans_Bean i : loadedPage.getItems()) {
						list.getItems().add(i);
					}
					}catch(Exception e){}
					// adapter is non-null here because loadData only starts once the adapter
					// exists.
					adapter.notifyDataSetChanged();
				}
				break;
			case 400://没有数据
				ToastTools.show(getActivity(),"没有更多数据了");
				break;
			case 401://请登录
				ToastTools.show(getActivity(),"请登录之后在执行操作");
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(getActivity(),LoginRegisterActivity.class), 1);
				}
				break;
			}
		};
	};

}
