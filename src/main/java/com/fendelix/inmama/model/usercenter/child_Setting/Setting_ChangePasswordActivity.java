/*
 * Change-password screen. It checks the three fields in order against the password saved in the
 * "Login" preferences, then sends a PUT to "/userpassword" with oldpwd and newpwd on a worker
 * thread via Controller. The response code becomes the message number for mHandler: 200 saves the
 * new password and relaunches the app, 400 and 401 show toasts, and any other code just closes the
 * progress dialog. The password field holds the saved old password during validation and the new
 * one once the request is built.
 */
package com.fendelix.inmama.model.usercenter.child_Setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.dialog.CustomProgressDialog;
import com.fendelix.inmama.util.ToastTools;
import com.fendelix.inmama.util.VerifyUtil;

import java.io.IOException;

public class Setting_ChangePasswordActivity extends Activity implements View.OnClickListener,Runnable {

	private ImageView back;
	private Button sendMessage;
	private EditText oldEdit,newEdit,newEditAgain;
	private Request request;
	private Controller controller;
	private String password;
	private CustomProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setting_change_password);
		initView();
		controller = Controller.getInstance();
		// Created once per screen; each valid submit adds its parameters to this same object.
		request = new Request(Request.Method.PUT, "/userpassword");
	}

	private void initView(){		
		back = (ImageView) findViewById(R.id.dialog_setting_changePassword_back_imageview);
		sendMessage = (Button) findViewById(R.id.dialog_setting_changePassword_Button);
		back.setOnClickListener(this);
		sendMessage.setOnClickListener(this);
		oldEdit = (EditText) findViewById(R.id.changePassword_ald_password);
		newEdit = (EditText) findViewById(R.id.changePassword_new_password);
		newEditAgain = (EditText) findViewById(R.id.changePassword_new_password_algin);
	}
	
	/**
	 * Relaunches with CLEAR_TOP but does not call finish() on this activity.
	 */
	private void restartApplication(){
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());  
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		startActivity(intent);  	
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Case numbers are the status codes passed through from run(); an IOException is also
			// reported as 400.
			case 200:
				cancelDialog();
				ToastTools.show(getBaseContext(), "修改密码成功");
				SharedPreferences sharedPreferences = getSharedPreferences("Login",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// By now password holds the new value assigned in onClick, so the new password is
				// what gets saved.
				editor.putString("password", password);//保存密码
				editor.commit();
				restartApplication();
				break;
			case 400:
				cancelDialog();
				ToastTools.show(getBaseContext(), "密码修改失败");
				break;
			case 401:
				cancelDialog();
				ToastTools.show(getBaseContext(), "未登录，无执行权限");
				break;
			default:
				cancelDialog();
				break;
			}
		};
	};
	
	@Override
	public void onClick(View v) {
		boolean valid = false;
		switch (v.getId()) {
		case R.id.dialog_setting_changePassword_back_imageview:
			finish();
			break;
		case R.id.dialog_setting_changePassword_Button:
			// Reads the saved password; it is empty if none was saved.
			password = getSharedPreferences("Login",Context.MODE_PRIVATE).getString("password", "");
			// Checks run in order and stop at the first failure: old not empty, old matches saved,
			// new not empty, repeat not empty, new equals repeat.
			if(VerifyUtil.verifyNotEmpty(this, oldEdit, "旧密码不能为空")){
				if(VerifyUtil.verifyEquals(this, oldEdit, password, "旧密码错误")){
					if(VerifyUtil.verifyNotEmpty(this, newEdit, "新密码不能为空")){
						if(VerifyUtil.verifyNotEmpty(this, newEditAgain, "请再次输入新密码")){
							if(VerifyUtil.verifyEquals(this, newEdit, newEditAgain, "两次密码不一致")){
								valid = true;
							}
						}
					}
				}
			}
			if(valid){
				// The saved value equals the typed old password here, because verifyEquals passed.
				request.addParam("oldpwd", password);
				// Reassigned before the thread starts so the handler's 200 case stores the new
				// password.
				password = newEdit.getText().toString();//新密码也需要保存
				request.addParam("newpwd", password);
				showDialog();
				new Thread(this).start();
			} 
			break;
		}

	}

	@Override
	public void run() {
		try {
			int code = controller.execute(request, null).code;
			// Any status, including unexpected ones, is forwarded; unknown codes reach the default
			// branch.
			mHandler.sendEmptyMessage(code);
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(400);
		}	
	}
	private void showDialog() {
		progressDialog = CustomProgressDialog.createDialog(this);
		progressDialog.setMessage("正在修改");
		// Only outside taps are blocked here, unlike the setCancelable(false) used in the settings
		// fragment.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	private void cancelDialog() {
		// Guarded because handler messages call this even if no dialog was created.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
