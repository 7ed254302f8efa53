package com.fendelix.inmama;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Request.Method;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.model.login.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	/** 屏幕高度(px) */
	public static int height;

	/** 等待本次自动登录结果的Handler；非空表示登录正在进行 */
	private List<Handler> loginHandlers = new ArrayList<Handler>();

	@Override
	public void onCreate() {
		super.onCreate();
		height = getResources().getDisplayMetrics().heightPixels;
		// 已登录过：重启后重新登录，让不带token的请求也带上会话cookie
		if (isLogin()) {
			executeLogin(new Handler());
		}
	}

	public boolean isLogin() {
		return getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("isLogin", false);
	}

	/**
	 * 用保存的帐号密码自动登录。handler收到 what=HTTP状态码，200时 obj=token(不为null)。
	 * 登录进行中再调用时不重复登录，等同一结果。
	 */
	public void executeLogin(Handler handler) {
		synchronized (loginHandlers) {
			loginHandlers.add(handler);
			if (loginHandlers.size() > 1) {
				return;
			}
		}
		new Thread() {
			public void run() {
				SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
				String password = sp.getString("password", "");
				String token = "";
				int code;
				if (password.equals("")) {
					code = 400;
				} else {
					Request request = new Request(Method.POST, "/login");
					request.addParam("userId", sp.getString("username", ""));
					request.addParam("password", password);
					request.addParam("getToken", "1");
					try {
						Response<UserInfo> response = Controller.getInstance().execute(request, UserInfo.class);
						code = response.code;
						if (code == 200 && response.data != null && response.data.getToken() != null) {
							token = response.data.getToken();
						}
					} catch (IOException e) {
						e.printStackTrace();
						code = Response.NETWORK_ERROR;
					}
				}
				if (code == 200) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("isLogin", true);
					editor.putString("token", token);
					editor.commit();
				}
				List<Handler> handlers;
				synchronized (loginHandlers) {
					handlers = new ArrayList<Handler>(loginHandlers);
					loginHandlers.clear();
				}
				for (Handler h : handlers) {
					h.obtainMessage(code, token).sendToTarget();
				}
			}
		}.start();
	}
}
