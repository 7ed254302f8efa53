/*
 * Shows one coterie's header (name, logo, joined state) and a pull-to-refresh list of its talks,
 * paged ten at a time. Every network call runs on a background thread: refresh uses the activity's
 * own run(), load-more uses loadData, and join or leave use joinThread or exitThread. Each thread
 * posts a response code to its own Handler, which updates the list, footer, button or dialog on
 * the main thread. The token comes from the "Login" prefs in onCreate or later through
 * mhandlerLogin, and requests carry it only when it is non-empty. run() reuses the request built
 * in initTools.
 */
package com.fendelix.inmama.model.content;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.dialog.CustomProgressDialog;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.manger.Coteries;
import com.fendelix.inmama.model.note.CoterieTalks;
import com.fendelix.inmama.model.note.Group_Note_Adapter_Topics;
import com.fendelix.inmama.model.note.Result;
import com.fendelix.inmama.model.talk.PostTalkActivity;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.ToastTools;
import com.fendelix.inmama.util.image.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 圈子的主页，显示圈子及其评论信息
 */
public class Group_Info_Content_List_Activity extends Activity implements
		View.OnClickListener, ZrcListView.OnItemClickListener, Runnable {
	
	private ImageView coterieImageView,coterieEditImageView;
	private TextView coterieNameTextView;
	private Button coterieButton;	
	/**
	 * The coterie passed in the "coteries" extra; initView, initTools and every thread dereference
	 * it, so the activity needs that extra.
	 */
	private Coteries coteries;
	
	private Controller controller;
	/**
	 * Shared first-page request, reused by every refresh; run() adds page 1 and the token to this
	 * same instance each time.
	 */
	private Request request;
	private Response<CoterieTalks> talks;
	private ZrcListView listview;
	private Group_Note_Adapter_Topics adapter;
	/**
	 * Next page for load-more to ask for; it starts at 2 because a refresh always fetches page 1.
	 * Example: a refresh returns 10 rows, so page is 2; load-more returns 10, so page becomes 3; a
	 * later page with 4 rows leaves it at 3 and stops paging.
	 */
	private int page = 2;
	/**
	 * Rows from the latest load-more; the loadData thread writes them and the 200 branch of
	 * handler reads them.
	 */
	private List<CoterieTalks> loadedPage;
	private List<CoterieTalks> list;// 显示数据列表
	/**
	 * True only while the last page held exactly 10 rows.
	 */
	private boolean hasMore = false;
	/**
	 * Set once the first automatic refresh has started, so initView, initTools and mhandlerLogin
	 * together start it only once.
	 */
	private boolean isFirst = false;
	/**
	 * Empty until a token is loaded from prefs or auto-login.
	 */
	private String Token = "";
	public MyApplication myapplication;	
	private CustomProgressDialog progressDialog = null;// 自定义欲加载对话框
	/**
	 * 自动登录结果的Handler
	 */
	private Handler mhandlerLogin = new Handler() {
		// Auto-login result: 200 carries the token in msg.obj; 400 opens the login screen (request
		// code 1) unless the app already counts as logged in.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 200:
				String token = (String) msg.obj;
				// An empty token leaves Token and the list unchanged.
				if (!token.equals("")) {
					Token = token;
					// isFirst ensures the first automatic refresh runs once, whether the token
					// came from prefs in initView or from this auto-login result.
					if (!isFirst) {
						listview.refresh();
						isFirst = true;
					}
				}
				break;
			case 400:
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(
							Group_Info_Content_List_Activity.this,
							LoginRegisterActivity.class), 1);
				}
				break;
			}
		}

	};
	/**
	 * 退出圈子的HandleMessage
	 */
	private Handler exitHandler = new Handler() {
		// Result of leaving the coterie; on 200 the button flips to not-joined and result code 200
		// tells the caller membership changed.
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 200:				
				changeCoterieButtonStatus(false);
				setResult(200);
				cancelDialog();
				break;
			case 400:
				cancelDialog();
				ToastTools.show(Group_Info_Content_List_Activity.this, "退出圈子失败");
				break;
			case 401:
				cancelDialog();
				ToastTools.show(Group_Info_Content_List_Activity.this, "请登录之后在执行操作");
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(Group_Info_Content_List_Activity.this,LoginRegisterActivity.class), 1);
				}
				break;
			}
		};
	};
	/**
	 * 加入圈子的HandleMessage
	 */
	private Handler joinHandler =new Handler(){
		// Mirror of exitHandler for joining; on 200 the button flips to joined.
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 200:	
				changeCoterieButtonStatus(true);
				setResult(200);
				cancelDialog();
				break;
			case 400:
				cancelDialog();
				ToastTools.show(Group_Info_Content_List_Activity.this, "加入圈子失败");
				break;
			case 401:
				cancelDialog();
				ToastTools.show(Group_Info_Content_List_Activity.this, "请登录之后在执行操作");
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(Group_Info_Content_List_Activity.this,LoginRegisterActivity.class), 1);
				}
				break;
			}
		};
	};

	/**
	 * 用户刷新按钮的Handle
	 */
	private Handler mHandler = new Handler() {
		// Outcome of a first-page refresh.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 200:				
				// The rows are put in here, on the main thread where load-more and item clicks
				// read the list; any other code keeps the rows shown.
				if (list != null) {
					list.clear();
				} else {
					list = new ArrayList<CoterieTalks>();
				}
				if (msg.obj != null) {
					for (CoterieTalks i : (List<CoterieTalks>) msg.obj) {
						list.add(i);
					}
				}
				// The first page has just replaced the list, so load-more continues from page 2.
				page = 2;
				// A page of exactly 10 rows is treated as full, so more may follow: 10 rows arm
				// the footer, 7 rows stop it.
				if (list.size() == 10) {
					hasMore = true;
					listview.startLoadMore();
				} else {
					listview.stopLoadMore();
					hasMore = false;
				}
				
				// The adapter is created once, bound to the same list instance, so the later clear
				// and add plus notifyDataSetChanged are enough to redraw it.
				if (adapter == null) {					
					adapter = new Group_Note_Adapter_Topics(
							Group_Info_Content_List_Activity.this, list, 1);
					listview.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				listview.setRefreshSuccess("");
				break;
			
			case 400:
				// Code 400 ends the refresh and paging but leaves the rows already shown.
				listview.setRefreshFail("");
				ToastTools.show(Group_Info_Content_List_Activity.this, "圈子不存在");
				hasMore=false;
				break;
			case 401:
				listview.setRefreshFail("");
				hasMore=false;
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(Group_Info_Content_List_Activity.this,LoginRegisterActivity.class), 1);
				}
				break;
			case Response.NETWORK_ERROR:
				// A network error: the refresh ends and the rows shown stay.
				listview.setRefreshFail("");
				ToastTools.show(Group_Info_Content_List_Activity.this, getString(R.string.common_network_error));
				break;
			}
		};
	};

	/**
	 * 用户加载更多按钮的Handle
	 */
	private Handler handler = new Handler() {
		// Outcome of a load-more request.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:				
				if (loadedPage != null) {
					if (loadedPage.size() == 10) {
						// Only a full page advances the page counter and keeps the footer armed.
						page++;
						listview.startLoadMore();
						hasMore = true;
					} else {
						listview.stopLoadMore();
						hasMore = false;
					}
					for (CoterieTalks i : loadedPage) {
						list.add(i);
					}
					adapter.notifyDataSetChanged();
				}else {
					listview.stopLoadMore();
					hasMore = false;
				}

				break;
			case 400:
				hasMore = false;
				listview.stopLoadMore();				
				ToastTools.show(Group_Info_Content_List_Activity.this, "没有更多数据了");
				break;
			case 401:
				hasMore = false;
				listview.stopLoadMore();
				ToastTools.show(Group_Info_Content_List_Activity.this, "请登录之后在执行操作");
				if (!myapplication.isLogin()) {
					startActivityForResult(new Intent(
							Group_Info_Content_List_Activity.this,
							LoginRegisterActivity.class), 1);
				}				
				break;
			case Response.NETWORK_ERROR:
				// A network error ends load-more; a refresh arms it again.
				hasMore = false;
				listview.stopLoadMore();
				ToastTools.show(Group_Info_Content_List_Activity.this, getString(R.string.common_network_error));
				break;
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// If the extra is absent, coteries stays null.
		if(getIntent().getExtras()!=null){
			if(getIntent().getExtras().containsKey("coteries")){
				coteries=(Coteries) getIntent().getSerializableExtra("coteries");
			}
			
		}		
		setContentView(R.layout.group_info_content_list);
		myapplication = (MyApplication) getApplication();
		// With no stored token, auto-login runs and reports to mhandlerLogin later; otherwise the
		// stored token is used straight away.
		SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
		if (sp.getString("token", "").equals("")) {
			myapplication.executeLogin(mhandlerLogin);
		} else {
			Token = sp.getString("token", "");
		}		
		// initView runs first: with a token it starts the first refresh and sets isFirst, and
		// initTools then skips its own fetch.
		initView();
		initTools();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		ImageLoader loader = new ImageLoader(this);
		coterieImageView = (ImageView) findViewById(R.id.group_info_logo);
		coterieButton=(Button) findViewById(R.id.group_info_join_button);
		coterieNameTextView=(TextView) findViewById(R.id.group_info_samll_title);
		coterieEditImageView=(ImageView) findViewById(R.id.group_info_edit_btn);
		TextView group_info_TitleName=(TextView) findViewById(R.id.group_info_TitleName);
		ImageButton group_info_TitleBtnLeft=(ImageButton) findViewById(R.id.group_info_TitleBtnLeft);
		group_info_TitleName.setText("圈子");		
		coterieNameTextView.setText(coteries.getCoterieName());
		changeCoterieButtonStatus(coteries.isNoticed());
		try {
			// Asks for a variant of the logo by replacing ".jpg" with "_0.jpg", e.g. "x/logo.jpg"
			// becomes "x/logo_0.jpg"; any exception, such as a null URL, is swallowed so the
			// header still shows.
			loader.DisplayImage(coteries.getImageUrl().replace(".jpg", "_0.jpg"), coterieImageView, false);
		} catch (Exception e) {			
		}
		group_info_TitleBtnLeft.setOnClickListener(this);
		coterieEditImageView.setOnClickListener(this);
		coterieButton.setOnClickListener(this);
		
		
		
		
		
		
		listview = (ZrcListView) findViewById(R.id.zListView_fragment_note);
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(getResources().getColor(R.color.fense));
		header.setCircleColor(getResources().getColor(R.color.fense));
		listview.setHeadable(header);
		// 设置加载更多的样式（可选）
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(getResources().getColor(R.color.fense));
		listview.setFootable(footer);

		// 刷新触发器
		listview.setOnRefreshStartListener(new ZrcListView.OnStartListener() {

			@Override
			public void onStart() {
				refresh();
			}

			private void refresh() {
				// Each refresh starts a fresh thread that runs the activity's run().
				new Thread(Group_Info_Content_List_Activity.this).start();
			}
		});
		// 加载更多触发器
		listview.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {

			@Override
			public void onStart() {
				loadMore();
			}

			private void loadMore() {
				new loadData().start();
			}
		});

		if (adapter != null) {
			listview.setAdapter(adapter);
		}
		listview.setOnItemClickListener(this);
		if (hasMore) {
			listview.startLoadMore();
		}
		// A stored token starts the first refresh here; isFirst stops a second automatic start.
		if (!Token.equals("")) {
			if (isFirst) {
				return;
			}
			listview.refresh();
			isFirst = true;
		}
		listview.setOnScrollStateListener(new ZrcListView.OnScrollStateListener() {

			@Override
			public void onChange(int state) {
				// The edit button hides while scrolling down and shows again on scrolling up or on
				// reaching an edge.
				if (state == DOWN) {
					if (coterieEditImageView.getVisibility() == View.VISIBLE) {
			             coterieEditImageView.setVisibility(View.GONE);
			        }
				} else if (state == UP) {
					if (View.GONE == coterieEditImageView.getVisibility()) {
			              coterieEditImageView.setVisibility(View.VISIBLE);
			        }
				} else if (state == EDGE) {
					if (View.GONE == coterieEditImageView.getVisibility()) {
			              coterieEditImageView.setVisibility(View.VISIBLE);
			        }
				}

			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 发帖(请求码10)成功后重新加载第一页，新帖显示在最上面
		if (requestCode == 10 && resultCode == RESULT_OK) {
			listview.refresh();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 加入/已加入按钮的状态的改变
	 */
	void changeCoterieButtonStatus(boolean isnoticed) {
		if (isnoticed) {
			// The tag keeps the joined state, which onClick reads back to choose between join and
			// leave.
			coterieButton.setTag(true);
			coterieButton.setBackgroundResource(R.drawable.btn_pressed_guanzhued);
			coterieButton.setTextColor(getResources().getColor(R.color.green6ebd52));
			coterieButton.setText("已加入");
		} else {
			coterieButton.setTag(false);			
			coterieButton.setBackgroundResource(R.drawable.btn_pressed);
			coterieButton.setTextColor(getResources().getColor(R.color.white));
			coterieButton.setText("未加入");
		}
	}

	/**
	 * 用下拉刷新按钮时被调用
	 */
	@Override
	public void run() {
		try {
			// A refresh always asks for page 1 and sends the current token when there is one.
			request.addParam("page", String.valueOf(1));
			if (!"".equals(Token)) {
				request.addParam("token", Token);
			}
			// Blocks on this background thread; an IOException is reported to mHandler as
			// NETWORK_ERROR.
			talks = controller.execute(request, CoterieTalks.class);

			// The rows travel with the message; the 200 branch of the handler puts them in the
			// list on the main thread. Rows are only added on code 200 with a non-null dataList.
			mHandler.obtainMessage(talks.code, talks.dataList).sendToTarget();
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(Response.NETWORK_ERROR);
		}
	}

	/**
	 * 初始化设置Controller、Request、list等参数
	 */
	private void initTools() {
		list = new ArrayList<CoterieTalks>();
		controller = Controller.getInstance();
		// GET /coterieTalks filtered by this coterie's id.
		request = new Request(Request.Method.GET, "/coterieTalks");
		request.addParam("coterieId", coteries.getCoterieId()+"");
		request.addParam("page", String.valueOf(1));
		// With a stored token initView has already started the first refresh.
		if (!isFirst) {
			// With no stored token, this first fetch goes out without a token; auto-login may
			// start another refresh later.
			new Thread(this).start();
		}
	}
	
	/**
	 * 显示自定义等待框
	 */
	private void showDialog() {
		// A new dialog is built on each call; it is cancelable, so the user can dismiss it before
		// the reply arrives.
		progressDialog = CustomProgressDialog.createDialog(this);
		progressDialog.setMessage("正在加载中");
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * 删除自定义欲加载对话框
	 */
	private void cancelDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 当用户点击任何一项时被调用
	 */
	@Override
	public void onItemClick(ZrcListView parent, View view, int position,
			long id) {
		try {
			Intent intent = new Intent(this, Group_Info_Content_Activity.class);
			// Opens the detail screen with the row's talk id passed through StringValues.valueOf;
			// an exception, such as a position outside the list, is swallowed and the click does
			// nothing.
			intent.putExtra("_id", StringValues.valueOf(String.valueOf(list
					.get(position).getTalkId())));
			intent.putExtra("_title", String.valueOf(coteries.getCoterieName()));
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_info_join_button:
			if(!myapplication.isLogin()){
				startActivityForResult(new Intent(Group_Info_Content_List_Activity.this,LoginRegisterActivity.class), 1);
				break;
			}
			// true means already joined, so the tap leaves the coterie; false means it joins.
			boolean isNoticed=(Boolean) v.getTag();
			showDialog();
			if(isNoticed){
				new exitThread().start();
			}else{
				new joinThread().start();
			}			
			break;
		case R.id.group_info_edit_btn:		
			if(!myapplication.isLogin()){
				startActivityForResult(new Intent(Group_Info_Content_List_Activity.this,LoginRegisterActivity.class), 1);
				break;
			}
			Intent intent=new Intent(this, PostTalkActivity.class);
			intent.putExtra("coteiresId", String.valueOf(coteries.getCoterieId()));
			// Request code 10 makes onActivityResult reload the first page after a successful
			// post.
			startActivityForResult(intent, 10);
			break;
		case R.id.group_info_TitleBtnLeft:
			finish();
			break;
		}
		
	}
	
	/**
	 * 退出线程
	 */
	class exitThread extends Thread{
		public void run() {
			super.run();
			// DELETE /coterieNotice leaves the coterie; an IOException is sent as 400, so the user
			// sees the failure toast.
			Request request=new Request(Request.Method.DELETE, "/coterieNotice");
			request.addParam("coterieId", coteries.getCoterieId()+"");
			if (!"".equals(Token)) {
				request.addParam("token", Token);
			}
			try {
				Response<Result> response = controller.execute(request,
						Result.class);
				exitHandler.sendEmptyMessage(response.code);
			} catch (IOException e) {
				e.printStackTrace();
				exitHandler.sendEmptyMessage(400);
			}
		}
	}
	/**
	 * 加入线程
	 */
	class joinThread extends Thread{
		public void run() {
			super.run();
			// POST /coterieNotice joins the coterie; an IOException is sent as 400.
			Request request=new Request(Request.Method.POST, "/coterieNotice");
			request.addParam("coterieId", coteries.getCoterieId()+"");
			if (!"".equals(Token)) {
				request.addParam("token", Token);
			}
			try {
				Response<Result> response = controller.execute(request,Result.class);
				joinHandler.sendEmptyMessage(response.code);
			} catch (IOException e) {
				e.printStackTrace();
				joinHandler.sendEmptyMessage(400);
			}
		}
	}
	
	/**
	 * 加载更多数据线程
	 */
	class loadData extends Thread {
		public void run() {
			super.run();

			// Its own request and response, so a refresh running at the same time neither
			// changes the page asked for nor the page applied.
			Request request = new Request(Request.Method.GET, "/coterieTalks");
			request.addParam("coterieId", coteries.getCoterieId()+"");
			request.addParam("action", String.valueOf(3));
			request.addParam("page", String.valueOf(page));

			if (!"".equals(Token)) {
				request.addParam("token", Token);
			}
			try {
				Response<CoterieTalks> talks = controller.execute(request, CoterieTalks.class);
				// loadedPage is set before the message is sent, so handler reads this page's rows.
				loadedPage = talks.dataList;
				handler.sendEmptyMessage(talks.code);
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(Response.NETWORK_ERROR);
			}
		}
	}
}
