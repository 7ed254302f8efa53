/*
 * Shows a pull-to-refresh, paged list of posts fetched from "/dynamicInfo", either the user's own
 * or others' depending on the state given to newInstance. The first page is fetched by run() and
 * later pages by loadMore(), each on its own background thread. Each thread stores the parsed
 * reply in the shared dynamics field and posts its code to a main-thread Handler, which updates
 * the list, the adapter and the list view's refresh and load-more state. The login token comes
 * from the "Login" preferences or from the application's login flow before the first refresh. A
 * registered broadcast receiver triggers a reload, and row actions the adapter reports through
 * handler2 become toasts plus a refresh broadcast.
 */
package com.fendelix.inmama.model.trends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.manger.BangSelectionActivity;
import com.fendelix.inmama.util.EmptyViewUtil;
import com.fendelix.inmama.util.SharedPreferences_Hint;
import com.fendelix.inmama.util.ToastTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * Implementing Runnable lets the fragment itself be the page-1 job handed to new Thread by
 * pull-to-refresh and by the receiver.
 */
public class Trends_Mine_Fragment extends Fragment implements Runnable,ZrcListView.OnItemClickListener,View.OnClickListener{

	private Trends_Fragment_Adapter adapter;
	private ZrcListView listView;
	private View view;
	
	private Controller controller;//连接类
	 
	/**
	 * Built once in onCreate and reused by every refresh and load-more; each run adds the token
	 * and page params again.
	 */
	private Request request; 
	
	/**
	 * Last parsed reply, written on a worker thread and read by the handler that receives its
	 * code.
	 */
	private Response<DynamicBean> dynamics;
	
	/**
	 * The adapter's backing list: cleared and refilled on refresh, appended to on load more.
	 */
	private List<DynamicBean> list;
	
	/**
	 * Empty means no token is known yet, and requests are then sent without a token param.
	 */
	private String Token = "";

	public MyApplication myapplication;
	
	/**
	 * Next page that loadMore asks for; a full refresh resets it to 2 and each full load-more page
	 * increments it.
	 */
	private int page = 2;
	
	private LinearLayout llEmpty;
	
	/**
	 * Set only through newInstance and sent as the "self" param in onCreate, so it must be set
	 * before onCreate runs; it defaults to 0.
	 */
	private int state = 0;
	
	public static Fragment newInstance(int state) {
		Trends_Mine_Fragment fm = new Trends_Mine_Fragment();
		fm.state = state;
		return fm;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		list = new ArrayList<DynamicBean>();
		
		controller = Controller.getInstance();//获得连接对象
		
		request = new Request(Request.Method.GET,"/dynamicInfo"); 
		request.addParam("talkerId", "");
		request.addParam("self", String.valueOf(state));//1为自己的动态，0为别人的动态
		myapplication = (MyApplication) getActivity().getApplication();
		SharedPreferences sp = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
        // With no stored token, login runs asynchronously and mhandlerLogin starts the first
        // refresh; otherwise onCreateView starts it.
        if (sp.getString("token", "").equals("")){
        	myapplication.executeLogin(mhandlerLogin);
		}else {
			Token = sp.getString("token", "");
		}
		
		//注册广播接收者
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.refresh.trends2");
		// receiver is a field initializer, so it already exists here; this registration is undone
		// in onDestroy.
		getActivity().registerReceiver(receiver, filter);
		
	}
	private Handler mhandlerLogin = new  Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:	//登陆一次成功
				
				String token = (String) msg.obj;
				// A successful login that returns an empty token leaves the list unloaded.
				if(!token.equals("")){
					Token = token;
					//页面第一次进来
					listView.refresh();
				}
				break;
			case 400:	//已经是登录状态
				defaultLogin();
				break;
			case 406:
				ToastTools.show(getActivity(), "超过登录次数");
				break;

			default:
				break;
			}
		}

	};
	private void defaultLogin(){
		myapplication.isLogin();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_group_info_fragment_mine_yes, container, false);
		
		llEmpty = (LinearLayout) view.findViewById(R.id.llEmpty);
		listView = (ZrcListView) view.findViewById(R.id.zListView2);
		// The hint overlay stays visible until it is tapped once; onClick then saves 2, and
		// getNum(2) == 2 hides it on later visits.
		viewHint = view.findViewById(R.id.hint_2);
		viewHint.setFocusable(true);
		viewHint.setFocusableInTouchMode(true);
		viewHint.requestFocus();
		viewHint.setOnClickListener(this);
		Shared = new SharedPreferences_Hint(getActivity());
		if (Shared.getNum(2) == 2) {
			viewHint.setVisibility(View.GONE);
		}
		
		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(getResources().getColor(R.color.fense));
		header.setCircleColor(getResources().getColor(R.color.fense));
		listView.setHeadable(header);
		
		SimpleFooter footer=new SimpleFooter(getActivity());
		footer.setCircleColor(getResources().getColor(R.color.fense));
		listView.setFootable(footer);
		
		//下拉监听
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
 
			private void refresh() {
				// Runs this fragment's run(), which always requests page 1.
				new Thread(Trends_Mine_Fragment.this).start();
			}
		});
		//加载更多监听
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				
				loadMore(); 
			}
		});
		// If the view is recreated while the fragment keeps its adapter, the adapter is reattached
		// so existing rows show without a new fetch.
		if (adapter != null) {
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
		
		// Auto-refreshes only when a token was found in onCreate; otherwise mhandlerLogin triggers
		// the refresh after login.
		if(!Token.equals("")){
			//页面第一次进来
			listView.refresh();
		}
		return view;
	}
	
	private void loadMore() {
		new Thread(){
			public void run() {
				try {
					//连接服务器获取数据
					if(!"".equals(Token)){
						request.addParam("token", Token);
					}
					request.addParam("page", String.valueOf(page));
					dynamics = controller.execute(request, DynamicBean.class);//请求数据，并解析json数据	
					// 200 is success; the local code 2 marks an IOException and falls through to
					// the default failure branch.
					mHandler.sendEmptyMessage(dynamics.code);//通知主线程
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}
			}
		}.start();
	}
	
	@Override
	public void run() {
		try {
			//连接服务器获取数据
			if(!"".equals(Token)){
				request.addParam("token", Token);
			}
			request.addParam("page", "1");
			dynamics = controller.execute(request, DynamicBean.class);//请求数据，并解析json数据	
			// The handler clears the list on the main thread before it appends page 1.
			handler.sendEmptyMessage(dynamics.code);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(2);
		}
	}
	
	
	
	private Handler handler = new  Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 200:
				//刷新成功
				if (dynamics.dataList != null) {
					list.clear();
					for (DynamicBean bean : dynamics.dataList) {
						list.add(bean);
					}
					if (list.size() == 0) {
						EmptyViewUtil.showEmptyMSG(getActivity(), llEmpty, R.string.empty_posts_comments_top_tip, R.drawable.icon_tx_empty);
					}else if (llEmpty.getVisibility() == View.VISIBLE) {
						llEmpty.setVisibility(View.GONE);
					}
					// Exactly 10 rows counts as a full page. For example, 10 rows set page to 2
					// and enable load more, while 7 rows stop load more.
					if (list.size() == 10) {
						page = 2;
						listView.startLoadMore();
					}else {
						listView.stopLoadMore();
					}
					if (adapter != null) {
						if (list != null) {
							adapter.notifyDataSetChanged();
						}else {
							adapter = new Trends_Fragment_Adapter(getActivity(), list,handler2);	
							listView.setAdapter(adapter);
						}
					} else {
						// The adapter is created on the first successful refresh and receives
						// handler2 for replies to row actions.
						adapter = new Trends_Fragment_Adapter(getActivity(), list,handler2);	
						listView.setAdapter(adapter);
					}
					listView.setOnItemClickListener(Trends_Mine_Fragment.this);
				}
				listView.setRefreshSuccess();
				
				break;
				
			case 400:
				listView.setRefreshFail("");
				break;
			// The server rejected the request; if the app reports no login, the login screen opens
			// with request code 1.
			case 401:
				listView.setRefreshFail("");
				boolean isLogin = myapplication.isLogin();
				if (!isLogin) {
					Intent intent = new Intent(getActivity(), LoginRegisterActivity.class);
					startActivityForResult(intent, 1);
				}
				break;
			default:
				listView.setRefreshFail("");
				break;
			}
		};
	};
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				if (dynamics.dataList != null) {
					
					for (DynamicBean bean : dynamics.dataList) {
						list.add(bean);
					}
					// Trace: page 2 returns 10 rows, so page becomes 3; the next call returns 4
					// rows, so loading stops and page stays 3.
					if (dynamics.dataList.size() == 10) {
						listView.startLoadMore();
						page++;
					}else{
						listView.stopLoadMore();
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			
				listView.setLoadMoreSuccess();
				
				break;
			
			// Failure codes stop further loading until a refresh that returns 10 rows enables it
			// again.
			case 400:
				listView.setLoadMoreSuccess();
				listView.stopLoadMore();
				break;
			case 401:
				listView.setLoadMoreSuccess();
				listView.stopLoadMore();
				boolean isLogin = myapplication.isLogin();
				if (!isLogin) {
					Intent intent = new Intent(getActivity(), LoginRegisterActivity.class);
					startActivityForResult(intent, 1);
				}
				break;
			default:
				listView.setLoadMoreSuccess();
				listView.stopLoadMore();
				break;
			}
		}
	}; 

	/**
	 * 删除广播接收者
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		getActivity().unregisterReceiver(receiver);
	}
	
	class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// 当收到广播时刷新页面
			new Thread(Trends_Mine_Fragment.this).start();
			// Resets paging so the next load-more after this reload asks for page 2.
			page = 2;
		}
		
	}
	private MyReceiver receiver = new MyReceiver();
	/**
	 * Given to the adapter; for codes 200, 400 and 401 it shows the returned message and
	 * broadcasts "refresh.trends". This fragment's own receiver listens for "refresh.trends2"
	 * instead.
	 */
	private Handler handler2 = new  Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
        	case 200:
        		if (msg.obj != null) {
            		ToastTools.show(getActivity(), (String)msg.obj);
            	}
            	// 发送一个广播，通知刷新页面
        		Intent intent = new Intent("android.intent.action.refresh.trends");
            	getActivity().sendBroadcast(intent);
        		break;
        	case 400:
        		if (msg.obj != null) {
            		ToastTools.show(getActivity(), (String)msg.obj);
            	}
        		// 发送一个广播，通知刷新页面
        		Intent intent2 = new Intent("android.intent.action.refresh.trends");
        		getActivity().sendBroadcast(intent2);
        		break;
        	case 401:
            	if (msg.obj != null) {
            		ToastTools.show(getActivity(), (String)msg.obj);
            	}
        		// 发送一个广播，通知刷新页面
        		Intent intent3 = new Intent("android.intent.action.refresh.trends");
        		getActivity().sendBroadcast(intent3);
                break;
            default:
                break;
            }
        };
    };
    
    private SharedPreferences_Hint Shared;//记录用户是否进来过此页面
    private View viewHint;
	@Override
	public void onItemClick(ZrcListView parent, View view, int position, long id) {
		
	}
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.hint_2:
			arg0.setVisibility(View.GONE);
			// Records the hint as seen so onCreateView hides it from now on.
			Shared.SaveNum(2);
			break;
		case R.id.ivTitleBtnRigh:
			SharedPreferences sp = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
			// Decides by the stored isLogin flag rather than by the token.
			boolean isLogin = sp.getBoolean("isLogin", false);
			if (!isLogin) {
				Intent intent = new Intent(getActivity(), LoginRegisterActivity.class);
				startActivityForResult(intent, 1);
			} else {
				Intent intent = new Intent(getActivity(), BangSelectionActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
}
