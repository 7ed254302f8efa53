/*
 * Hosts either the settings screen or the profile-editing screen under one title bar, picked by
 * the flag extra: 1 or no extra shows settings, 2 shows profile editing, and any other value
 * leaves the container empty. goToSetting and goToInfoEdit each reuse one cached fragment and
 * replace the content container with it, sliding in from the right when anim is true.
 */
package com.fendelix.inmama.model.usercenter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.model.usercenter.child_InfoEdit.Fm_Content_UserInfo;
import com.fendelix.inmama.model.usercenter.child_Setting.Fm_Content_Setting;

public class UserChildActivity extends FragmentActivity implements
		InterfaceUserHandler, View.OnClickListener {

	private Fm_Content_Setting Setting;
	private Fm_Content_UserInfo InfoEdit;

	private ImageButton leftBtn;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_register);
		leftBtn = (ImageButton) findViewById(R.id.ivTitleBtnLeft);
		leftBtn.setOnClickListener(this);
		leftBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.group_info_title_show_left_selector));
		title = (TextView) findViewById(R.id.ivTitleName);
		// goTo sets the title after the fragment transaction is committed; both of its calls pass
		// false, so the first screen appears without animation.
		goTo(getIntent().getIntExtra("flag", 1));
	}

	@Override
	public void goToSetting(boolean anim) {
		// The fragment is created once and kept, so switching back reuses the same instance.
		if (Setting == null) {
			Setting = new Fm_Content_Setting();
		}
		FragmentTransaction tran = getSupportFragmentManager()
				.beginTransaction();
		if (anim) {
			tran.setCustomAnimations(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
		tran.replace(R.id.login_register_content, Setting);
		tran.commit();
	}

	@Override
	public void goTo(int type) {
		if (type == 1) {
			goToSetting(false);
			title.setText("设置");
		} else if (type == 2) {
			goToInfoEdit(false);
			title.setText("修改资料");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTitleBtnLeft:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void goToInfoEdit(boolean anim) {
		if (InfoEdit == null) {
			InfoEdit = new Fm_Content_UserInfo();
		}
		FragmentTransaction tran = getSupportFragmentManager()
				.beginTransaction();
		if (anim) {
			tran.setCustomAnimations(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
		tran.replace(R.id.login_register_content, InfoEdit);
		tran.commit();
	}
}
