/*
 * Settings fragment. It builds a three-row list on a background thread (the second row shows the
 * cache size) and posts message 1 to mHandler, which binds the adapter on the UI thread. Row 0
 * opens the password change only when logged in. Row 1 opens a confirm dialog whose confirm button
 * deletes the cache directory on another thread and then sends message 2, which closes the
 * progress dialog and reruns run() to refresh the size. Logout resets the Controller, removes the
 * saved login keys and relaunches the app. cacheDir is written by getCacheDirSize and read by the
 * deletion thread.
 */
package com.fendelix.inmama.model.usercenter.child_Setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.dialog.Clean_Cache;
import com.fendelix.inmama.dialog.CustomProgressDialog;
import com.fendelix.inmama.util.image.AbstractFileCache;
import com.fendelix.inmama.util.image.FileCache;
import com.fendelix.inmama.util.image.FileHelper;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Fm_Content_Setting extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,Runnable{

	private ListView listView_Set;
	private View view;
	private Button btnLogout;
	private List<Content_Setting_Bean> list;
	private Clean_Cache dialog;
	private String cacheDir = "";
	private Content_Setting_Adapter adapter;
	private CustomProgressDialog progressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.content_setting, container, false);
		initView();
		findViews();
		// Started only after findViews, because message 1 needs listView_Set to be assigned.
		new Thread(this).start();
		return view;
	}

	private void findViews(){
		listView_Set =(ListView)view.findViewById(R.id.content_setting_listview);
	}
	
	private void initView(){
		((ImageButton) view.findViewById(R.id.ivTitleBtnLeft)).setOnClickListener(this);
		((TextView) view.findViewById(R.id.ivTitleBtnRigh)).setOnClickListener(this);
		MyApplication myApp = (MyApplication) getActivity().getApplication();
		btnLogout = (Button) view.findViewById(R.id.btn_loginOut);
		if (!myApp.isLogin()) {
			btnLogout.setVisibility(View.GONE);
		}
		view.findViewById(R.id.btn_loginOut).setOnClickListener(this);
		// Rechecks login 150 ms later and reveals the button if the state has become logged-in by
		// then; it never hides it again.
		view.postDelayed(new Runnable() {
			public void run() {
				if (myApp.isLogin()) {
					btnLogout.setVisibility(View.VISIBLE);
				}
			}
		}, 150);
		((TextView) view.findViewById(R.id.ivTitleName)).setText("设置");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_loginOut:
			// commit() writes synchronously, so the keys are gone before the app is relaunched.
			Controller.getInstance().clear();
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Login",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("password");
			editor.remove("isLogin");
			editor.remove("token");
			editor.commit();
			restartApplication();
			break;
		// These ids exist only in the dialog built by ShowCleanCache_Enter_Dialog, which also
		// assigns the dialog field used here.
		case R.id.dialog_clean_cache_cancel_btn:
			dialog.dismiss();
			break;
		case R.id.dialog_clean_cache_confirm_btn:
			// The progress dialog opens before the thread starts; only handler message 2 closes
			// it.
			showDialog();
			dialog.dismiss();
			new Thread() {
				public void run() {
					super.run();
					if (cacheDir != "") {
						FileHelper.deleteDirectory(cacheDir);
						// Message 2 both closes the progress dialog and rebuilds the list, so the
						// shown size is recomputed after deletion.
						mHandler.sendEmptyMessage(2);
					}
				};
			}.start();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// Positions follow the order rows are added in run(): 0 first row, 1 cache-size row, 2
		// third row.
		switch (position) {
		case 0:
			MyApplication myApp = (MyApplication) getActivity().getApplication();
			if (myApp.isLogin()) {
				intent.setClass(getActivity(), Setting_ChangePasswordActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), R.string.common_no_login,Toast.LENGTH_SHORT).show();
			}
			break;
		case 1:
			ShowCleanCache_Enter_Dialog();
			break;
		case 2:
			intent.setClass(getActivity(), Setting_AboutActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Starts the launcher activity with CLEAR_TOP, then finishes the hosting activity.
	 */
	private void restartApplication(){
		Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());  
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		startActivity(intent);  	
		getActivity().finish();
	}
	
	void ShowCleanCache_Enter_Dialog()
	{			
		View dialogView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_setting_clean_cache, null);
		Button Cancel = (Button) dialogView.findViewById(R.id.dialog_clean_cache_cancel_btn); 
		Button Enter = (Button) dialogView.findViewById(R.id.dialog_clean_cache_confirm_btn); 
		Cancel.setOnClickListener(this);
		Enter.setOnClickListener(this);
		dialog = new Clean_Cache(getActivity(), R.style.mystyle, dialogView);
		dialog.show();
		// Width is applied after show(); display width minus 100 px, e.g. 1080 → 980.
		WindowManager windowManager = getActivity().getWindowManager(); 
		Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = display.getWidth() - 100; //设置宽度
        dialog.getWindow().setAttributes(lp);
	}
	
	void Show_Advice_Dialog(){
		
		View dialogView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_setting_advice, null);
		Button Enter = (Button) dialogView.findViewById(R.id.dialog_setting_advice_Button); 
		Enter.setOnClickListener(this);		
		dialog = new Clean_Cache(getActivity(), R.style.mystyle, dialogView);
		dialog.show();
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = display.getWidth() - 100; //设置宽度
        dialog.getWindow().setAttributes(lp);
	}
	
	void Show_About_Dialog()
	{		
		View dialogView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_setting_about, null);
	    dialog = new Clean_Cache(getActivity(), R.style.mystyle, dialogView);
		dialog.show();
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = display.getWidth() - 100; //设置宽度
        dialog.getWindow().setAttributes(lp);
	}

	void Show_ChangePassword_Dialog()
	{
		View dialogView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_setting_change_password, null);
	    dialog = new Clean_Cache(getActivity(), R.style.mystyle, dialogView);
		dialog.show();
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = display.getWidth() - 100; //设置宽度
        dialog.getWindow().setAttributes(lp);
	}

	/**
	 * 获取缓存目录大小
	 * @return
	 */
	public String getCacheDirSize() {
		// Side effect: stores the directory path in cacheDir for the deletion thread.
		AbstractFileCache fileCache = new FileCache(getActivity());
		cacheDir = fileCache.getCacheDir();
		double result = 0;

		double size = FileHelper.getDirSize(new File(cacheDir));
		BigDecimal bg = new BigDecimal(size);
		// Rounded half-up to two decimals, then anything below 1 becomes 0; e.g. 3.14159 →
		// "3.14M", 0.456 → 0.46 → "0.0M".
		result = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		if (result < 1) {
			result = 0;
		}
		return result + "M";
	}
	
	/**
	 * Runs on a worker thread (from onCreateView and after each clear), so the directory scan
	 * stays off the UI thread; the list field is replaced each run.
	 */
	@Override
	public void run() {
		// 1.获得项目列表
		list = new ArrayList<Content_Setting_Bean>();
		
		list.add(new Content_Setting_Bean(getResources().getString(R.string.setting_Text_Set1), ""));
		list.add(new Content_Setting_Bean(getResources().getString(R.string.setting_Text_Set2), getCacheDirSize()));
		list.add(new Content_Setting_Bean(getResources().getString(R.string.setting_Text_Set4), ""));
		mHandler.sendEmptyMessage(1);
	}
	
	private void showDialog() {
		progressDialog = CustomProgressDialog.createDialog(getActivity());
		progressDialog.setMessage("正在清除");
		// Not cancelable, so it stays up until message 2 dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	// 数据处理
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A fresh adapter is built on every message 1, so each refresh shows the latest
				// list.
				adapter = new Content_Setting_Adapter(getActivity(), list);
				listView_Set.setOnItemClickListener(Fm_Content_Setting.this);
				listView_Set.setAdapter(adapter);
				break;

			case 2:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				new Thread(Fm_Content_Setting.this).start();
				break;
			}

		}
	};
	
}
