/*
 * Hosts the login and registration flow in one container, swapping one fragment at a time and
 * keeping the shared title bar in step. Fragments call back through LoginRegisterHandler to move
 * between login and register steps one to three, each step passing along the chosen type and the
 * verified phone number as arguments. A successful login or registration saves the credentials to
 * the "Login" preferences and ends with RESULT_OK; when registering, it waits until the group
 * manager screen returns.
 */
package com.fendelix.inmama.model.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.model.manger.Group_Note_Manager_Activity;

public class LoginRegisterActivity extends FragmentActivity implements
		LoginRegisterHandler {

	private TextView titleTextView;
	/**
	 * Public so Register3Fragment can hide it from its onCreateView.
	 */
	public ImageView rightButton;
	private Fragment loginFragment;
	private Fragment register1Fragment;
	private Fragment register2Fragment;
	/**
	 * Each fragment is created on first use and the same instance is reused on later visits.
	 */
	private Fragment register3Fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_register);

		findViewById(R.id.ivTitleBtnLeft).setVisibility(View.GONE);
		rightButton = (ImageView) findViewById(R.id.ivTitleBtnRighimg);
		rightButton.setVisibility(View.GONE);
		rightButton.setBackgroundResource(R.drawable.complete_button);

		titleTextView = (TextView) findViewById(R.id.ivTitleName);
		// The first display passes false so nothing slides in.
		goToLogin(false);
	}

	@Override
	public void goToLogin(boolean anim) {
		titleTextView.setText(R.string.login_register_title_login);
		if (loginFragment == null) {
			loginFragment = new LoginFragment();
		}
		rightButton.setVisibility(View.GONE);
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		if (anim) {
			tran.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		// replace removes whatever step was showing, and nothing is added to the back stack, so
		// Back leaves the activity rather than returning to an earlier step.
		tran.replace(R.id.login_register_content, loginFragment);
		tran.commit();
	}

	@Override
	public void goToRegister1() {
		titleTextView.setText(R.string.login_register_title_register);
		if (register1Fragment == null) {
			register1Fragment = new Register1Fragment();
		}
		rightButton.setVisibility(View.GONE);
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		tran.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		tran.replace(R.id.login_register_content, register1Fragment);
		tran.commit();
	}

	@Override
	public void goToRegister2(int type) {
		titleTextView.setText(R.string.login_register_title_register);
		if (register2Fragment == null) {
			register2Fragment = new Register2Fragment();
		}
		rightButton.setVisibility(View.GONE);
		Bundle args = new Bundle();
		args.putInt("type", type);
		// The arguments are rewritten on each visit so Register2Fragment reads the latest type in
		// its onCreate.
		register2Fragment.setArguments(args);
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		tran.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		tran.replace(R.id.login_register_content, register2Fragment);
		tran.commit();
	}

	@Override
	public void goToRegister3(int type, String phoneNumber) {
		titleTextView.setText(R.string.login_register_title_register);
		if (register3Fragment == null) {
			register3Fragment = new Register3Fragment();
		}
		// Shown here, though Register3Fragment.onCreateView hides it again once its view is built.
		rightButton.setVisibility(View.VISIBLE);
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("phone_number", phoneNumber);
		register3Fragment.setArguments(args);
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		tran.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		tran.replace(R.id.login_register_content, register3Fragment);
		tran.commit();
	}

	@Override
	public void loginSucceed(String username, String password,
			boolean isRegister, String token) {
		SharedPreferences sharedPreferences = getSharedPreferences("Login",
				Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putBoolean("isLogin", true);
		editor.putString("token", token);
		// commit writes synchronously, so the values are stored before this activity finishes or
		// starts the next one.
		editor.commit();
		// After registration the group manager opens first, with request code 1, and this activity
		// closes only when it returns.
		if (isRegister) {
			startActivityForResult(new Intent(this,
					Group_Note_Manager_Activity.class), 1);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the group manager, whatever its resultCode, still ends this flow with
		// RESULT_OK.
		if (requestCode == 1) {
			setResult(RESULT_OK);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
